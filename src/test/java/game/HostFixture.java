/*
 * Test support: an HTTP server on a free local port that serves byte arrays by path, a helper that
 * points the global SDK config at it, and a zip builder. It also offers a wait that drives the
 * main looper, and an activity whose class loader the test chooses. The files map can be changed
 * while the server runs, and the next request sees the change.
 */
package game;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import game.config.SdkConfig;
import game.global.GlobalConfig;
import tech.renlefen.mgp.engine.hub.real.unity.activity.SudUnityPlayerActivity;

/**
 * The parts that a host app, its core server and a device play in the tests and the example.
 */
public class HostFixture {

    /**
     * Concurrent because the server thread reads it while the test thread writes to it.
     */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final HttpServer server;

    /** Serves {@link #files} by path on 127.0.0.1; any other path is a 404. */
    public HostFixture() throws IOException {
        // Port 0 takes any free port, and url() reads back the one chosen; a backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A length of -1 sends no body, so a request for "/missing.zip" gets a bare 404.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Points the SDK config at this server's path for every ABI. */
    public void configure(String path, String version) {
        SdkConfig.CoreConfig core = new SdkConfig.CoreConfig();
        // The same URL serves every ABI, so the download works whatever ABI the environment
        // reports.
        core.urlArmeabiV7a = core.urlArm64V8a = core.urlX86 = core.urlX86_64 = url(path);
        core.version = version;
        core.key = "core-key";
        // Replaces the whole config on each call, so calling again with "2.0.0" changes only the
        // version the tests compare against.
        GlobalConfig.sdkConfig = new SdkConfig();
        GlobalConfig.sdkConfig.runtime = new SdkConfig.RuntimeConfig();
        GlobalConfig.sdkConfig.runtime.core = core;
    }

    /** A zip of the given entries: name, content, name, content... */
    public static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Reads name and content pairs; an odd count throws ArrayIndexOutOfBoundsException on
            // the last name.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /** Runs the main looper until done, for at most ten seconds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of idling plus a 10 ms sleep come to about ten seconds. Idling runs tasks
        // posted to the main looper, which would not run while the test thread only slept.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The condition is read once more, so a late success still passes and a timeout fails with
        // "timed out".
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The player activity with the class loader that a device gives it. */
    public static class DevicePlayerActivity extends SudUnityPlayerActivity {
        public static ClassLoader loader;

        @Override
        public ClassLoader getClassLoader() {
            // Null until a test sets loader.
            return loader;
        }
    }
}
