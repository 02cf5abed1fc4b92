package wiki.sandy.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helpers: stubs/portal served on 127.0.0.1, and the main looper driven until a condition. */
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

    /** Moves the fake clock in 10 ms steps, letting other threads run, until done or maxMs passed. */
    static void loopUntil(BooleanSupplier done, long maxMs) throws InterruptedException {
        for (long t = 0; !done.getAsBoolean(); t += 10) {
            assertTrue("timed out", t < maxMs);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }
}
