package wiki.sandy.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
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
        Portal.setUpdateUrl("http://127.0.0.1:1/update.json");   // nothing answers there
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private ActivityController<MainActivity> start() {
        return attach(Robolectric.buildActivity(MainActivity.class).setup());
    }

    private ActivityController<MainActivity> attach(ActivityController<MainActivity> controller) {
        activity = controller.get();
        view = (WebView) Portal.contentView(activity);
        web = shadowOf(view);
        bridge = (MainActivity.NativeBridge) web.getJavascriptInterface("SandyNative");
        return controller;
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
        Portal.setUpdateUrl(Portal.base(server) + "update.json");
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
        Portal.setUpdateUrl(Portal.base(server) + "old.json");
        start();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", unreachable.getPendingUpdate());
        assertEquals("", bridge.getPendingUpdate());
        assertNull(web.getLastEvaluatedJavascript());
    }

    @Test
    public void recreatedActivityRestoresWebViewState() {
        ActivityController<MainActivity> controller = start();
        web.pushEntryToHistory("https://media-portal.example/watch/7");   // the page navigated
        attach(controller.recreate());
        assertEquals("https://media-portal.example/watch/7", web.getLastLoadedUrl());
    }

    @Test
    public void playStartsPlayerOnlyFromAppOrigin() {
        start();
        bridge.play("http://127.0.0.1/a.mp4", "Title", 95);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PlayerActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("http://127.0.0.1/a.mp4", started.intent.getStringExtra("url"));
        assertEquals("Title", started.intent.getStringExtra("title"));
        assertEquals(95000L, started.intent.getLongExtra("startMs", -1));

        bridge.play("http://127.0.0.1/a.mp4", "Title", 3_000_000);
        assertEquals(3_000_000_000L,
                shadowOf(activity).getNextStartedActivityForResult().intent.getLongExtra("startMs", -1));

        view.loadUrl("https://other.example/");
        bridge.play("http://127.0.0.1/a.mp4", "Title", 95);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void playerResultReachesPage() {
        start();
        bridge.play("http://127.0.0.1/a.mp4", "Title", 0);
        Intent request = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("position", 95999L).putExtra("duration", 120000L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.onSandyPlayerClosed && window.onSandyPlayerClosed(95,120,false)",
                web.getLastEvaluatedJavascript());

        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.onSandyPlayerClosed && window.onSandyPlayerClosed(0,0,false)",
                web.getLastEvaluatedJavascript());
    }

    @Test
    public void backAsksPageWhichMayKeepAppInFront() {
        start();
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("(window.onTvBack ? window.onTvBack() : false)", web.getLastEvaluatedJavascript());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"true\"");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
