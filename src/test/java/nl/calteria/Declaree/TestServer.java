package nl.calteria.Declaree;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import declaree.server.BackendServer;

/**
 * Starts the stand-in backend once, with the tests' own organization, and points the app at it.
 */
public final class TestServer {
    public static final String USERNAME = "tester@example.com";
    public static final String PASSWORD = "secret-pass";

    private static BackendServer server;

    private TestServer() {
    }

    public static synchronized BackendServer start() {
        if (server == null) {
            server = BackendServer.start(TestServer.class.getResourceAsStream("/test-data.json"), 0);
            String host = "127.0.0.1:" + server.port();
            System.setProperty("declaree.scheme", "http");
            System.setProperty("declaree.host", host);
            System.setProperty("declaree.maps.host", host);
        }
        return server;
    }

    /**
     * Runs the main looper, where Volley delivers its answers, until the condition holds.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
