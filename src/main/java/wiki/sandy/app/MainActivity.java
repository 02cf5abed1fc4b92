package wiki.sandy.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * Wraps the web app in a full-screen WebView. Exposes SandyNative so the web
 * app can hand playback to the native ExoPlayer (PlayerActivity), which
 * reports the final position back via onSandyPlayerClosed.
 */
public class MainActivity extends Activity {

    private static final String APP_URL = "https://media-portal.example/";
    private static final int REQ_PLAYER = 1001;

    private WebView web;

    // Update check; result is kept for the web page to query.
    private Updater updater;
    private String pendingUpdateJson = null;
    private String pendingUpdateUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        web = new WebView(this);
        setContentView(web);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);   // allow autoplay
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        // Mixed http/https content in compatibility mode.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Identify this wrapper to the web app.
        s.setUserAgentString(s.getUserAgentString() + " SandyStreamsAndroid");

        web.setWebViewClient(new WebViewClient());      // stay inside the app
        web.setWebChromeClient(new WebChromeClient());
        web.setBackgroundColor(Color.BLACK);

        // Bridge for native playback + update install.
        web.addJavascriptInterface(new NativeBridge(), "SandyNative");

        // Hide the nav/system bars; a swipe from an edge reveals them transiently.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // A restored state brings back the WebView's previous history in place of a fresh APP_URL
        // load.
        if (savedInstanceState != null) {
            web.restoreState(savedInstanceState);
        } else {
            web.loadUrl(APP_URL);
        }

        // Non-blocking update check; result is queued for the web page.
        updater = new Updater(this);
        updater.checkForUpdate((versionName, apkUrl, notes) -> {
            // The URL is stored before the JSON is built, so installUpdate still works if building
            // fails and the page sees "{}".
            pendingUpdateUrl = apkUrl;
            try {
                JSONObject j = new JSONObject();
                j.put("versionName", versionName);
                j.put("notes", notes);
                pendingUpdateJson = j.toString();
            } catch (Exception e) {
                pendingUpdateJson = "{}";
            }
            // Push it to the page too.
            if (web != null) {
                // JSONObject.quote makes versionName and notes into quoted, escaped string
                // literals before they go into script. The post puts evaluateJavascript on the
                // WebView's thread, whatever thread this callback runs on.
                String js = "window.onSandyUpdate && window.onSandyUpdate("
                        + JSONObject.quote(versionName) + "," + JSONObject.quote(notes) + ")";
                web.post(() -> web.evaluateJavascript(js, null));
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && web != null) {
            // Back is always consumed here, and the page decides what happens. The callback gets
            // the JSON-encoded result, so only a literal true keeps the app in front. false, a
            // missing handler or undefined sends the task to the background and leaves the
            // activity alive.
            web.evaluateJavascript(
                    "(window.onTvBack ? window.onTvBack() : false)",
                    value -> { if (!"true".equals(value)) moveTaskToBack(true); });
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_PLAYER && data != null && web != null) {
            // The player reports milliseconds, and the page gets whole seconds rounded down, so
            // 95999 ms becomes 95. A missing extra counts as 0.
            long posSec = data.getLongExtra("position", 0L) / 1000;
            long durSec = data.getLongExtra("duration", 0L) / 1000;
            boolean failed = data.getBooleanExtra("failed", false);
            String js = "window.onSandyPlayerClosed && window.onSandyPlayerClosed("
                    + posSec + "," + durSec + "," + failed + ")";
            web.post(() -> web.evaluateJavascript(js, null));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        web.saveState(outState);
    }

    /** True when the WebView's current page is served from the APP_URL origin. Call on the UI thread. */
    private boolean isAppPage() {
        String current = web != null ? web.getUrl() : null;
        if (current == null) return false;
        Uri page = Uri.parse(current);
        Uri app = Uri.parse(APP_URL);
        return app.getScheme().equalsIgnoreCase(String.valueOf(page.getScheme()))
                && app.getHost().equalsIgnoreCase(String.valueOf(page.getHost()))
                && app.getPort() == page.getPort();
    }

    @Override
    protected void onPause() { super.onPause(); if (web != null) web.onPause(); }

    @Override
    protected void onResume() { super.onResume(); if (web != null) web.onResume(); }

    /** Methods callable from the web page as window.SandyNative.*  */
    public class NativeBridge {
        @JavascriptInterface
        public boolean isTvApp() { return false; }

        @JavascriptInterface
        public void play(final String url, final String title, final int resumeSec) {
            runOnUiThread(() -> {
                // JavascriptInterface methods are called off the UI thread, so the work is posted
                // with runOnUiThread; isAppPage needs the UI thread to read the WebView URL. Only
                // a page served from the APP_URL origin can start the player.
                if (!isAppPage()) return;
                Intent i = new Intent(MainActivity.this, PlayerActivity.class);
                i.putExtra("url", url);
                i.putExtra("title", title);
                // The 1000L widens the multiply to long, so a large resumeSec does not overflow
                // int.
                i.putExtra("startMs", resumeSec * 1000L);
                startActivityForResult(i, REQ_PLAYER);
            });
        }

        /** JSON {"versionName","notes"} if an update is waiting, else "". */
        @JavascriptInterface
        public String getPendingUpdate() {
            // This returns "" until the update callback has run.
            return pendingUpdateJson == null ? "" : pendingUpdateJson;
        }

        /** Start downloading the pending update. */
        @JavascriptInterface
        public void installUpdate() {
            runOnUiThread(() -> {
                if (!isAppPage()) return;
                if (pendingUpdateUrl != null && updater != null) {
                    updater.download(pendingUpdateUrl);
                }
            });
        }
    }
}
