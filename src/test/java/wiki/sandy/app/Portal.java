package wiki.sandy.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: stubs/portal served on 127.0.0.1, the player intent that the page makes, test decoders,
 * and the main looper driven until a condition.
 */
final class Portal {
    static final Path DIR = Paths.get("stubs/portal");

    private Portal() {}

    /** Serves stubs/portal's files (404 for any other path); base() gives its address. */
    static HttpServer serve() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            Path file = DIR.resolve(ex.getRequestURI().getPath().substring(1));
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String base(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    static void setUpdateUrl(String url) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("wiki.sandy.app").applicationInfo.metaData
                .putString("update_url", url);
    }

    /** The view that the activity set with setContentView. */
    static View contentView(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The intent that the page's SandyNative.play(url, "Title", resumeSec) makes MainActivity start. */
    static Intent playIntent(String url, int resumeSec) {
        setUpdateUrl("http://127.0.0.1:1/update.json");   // nothing answers there
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = (WebView) contentView(main);
        ((MainActivity.NativeBridge) shadowOf(web).getJavascriptInterface("SandyNative"))
                .play(url, "Title", resumeSec);
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /** Pass-through H.264 and AAC decoders, so that ExoPlayer sees the sample's tracks as supported. */
    static void registerDecoders() {
        CodecProfileLevel avc = new CodecProfileLevel();
        avc.profile = CodecProfileLevel.AVCProfileBaseline;
        avc.level = CodecProfileLevel.AVCLevel52;
        for (String mime : new String[] {"video/avc", "audio/mp4a-latm"}) {
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, mime);
            CodecCapabilitiesBuilder caps = CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format);
            if (mime.equals("video/avc")) {
                caps.setProfileLevels(new CodecProfileLevel[] {avc})
                        .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible});
            }
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test." + mime)
                    .setCapabilities(caps.build()).build());
            ShadowMediaCodec.addDecoder("test." + mime,
                    new ShadowMediaCodec.CodecConfig(150_000, 150_000, (in, out) -> out.put(in)));
        }
    }

    /** Moves the fake clock in 10 ms steps, letting other threads run, until done or maxMs passed. */
    static void loopUntil(BooleanSupplier done, long maxMs) throws InterruptedException {
        for (long t = 0; !done.getAsBoolean(); t += 10) {
            assertTrue("timed out", t < maxMs);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }
}
