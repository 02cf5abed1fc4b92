package wiki.sandy.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private HttpServer server;
    private MainActivity activity;
    private WebView view;
    private ShadowWebView web;
    private MainActivity.NativeBridge bridge;

    @Before
    public void serve() throws Exception {
        server = Portal.serve();
        setUpdateUrl("http://127.0.0.1:1/update.json");   // nothing answers there
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void setUpdateUrl(String url) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("wiki.sandy.app").applicationInfo.metaData
                .putString("update_url", url);
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = shadowOf(view);
        bridge = (MainActivity.NativeBridge) web.getJavascriptInterface("SandyNative");
    }

    @Test
    public void startOpensPortalWithBridge() {
        start();
        assertEquals("https://media-portal.example/", web.getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertTrue(view.getSettings().getUserAgentString().endsWith(" SandyStreamsAndroid"));
        assertFalse(bridge.isTvApp());
    }

    @Test
    public void newerUpdateIsOfferedThenInstalled() throws Exception {
        setUpdateUrl(Portal.base(server) + "update.json");
        start();
        Portal.loopUntil(() -> web.getLastEvaluatedJavascript() != null, 5000);
        assertEquals("window.onSandyUpdate && window.onSandyUpdate(\"1.8\",\"Faster start-up \\\"and\\\" fixes\")",
                web.getLastEvaluatedJavascript());
        assertEquals("{\"versionName\":\"1.8\",\"notes\":\"Faster start-up \\\"and\\\" fixes\"}",
                bridge.getPendingUpdate());

        bridge.installUpdate();
        Portal.loopUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://wiki.sandy.app.fileprovider/updates/update.apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(Files.readAllBytes(Portal.DIR.resolve("app.apk")),
                Files.readAllBytes(new File(activity.getCacheDir(), "updates/update.apk").toPath()));
    }

    @Test
    public void noUpdateWhenFeedIsNotNewerOrUnreachable() throws Exception {
        start();   // nothing answers
        MainActivity.NativeBridge unreachable = bridge;
        server.createContext("/old.json", ex -> {
            byte[] body = "{\"versionCode\":17,\"versionName\":\"1.7\",\"apkUrl\":\"app.apk\"}".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        setUpdateUrl(Portal.base(server) + "old.json");
        start();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", unreachable.getPendingUpdate());
        assertEquals("", bridge.getPendingUpdate());
        assertEquals(null, web.getLastEvaluatedJavascript());
    }
}
