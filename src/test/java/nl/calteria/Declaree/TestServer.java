package nl.calteria.Declaree;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import declaree.server.BackendServer;
import nl.calteria.Declaree.ui.activity.LoginActivity;
import nl.calteria.Declaree.ui.activity.MainActivity;

import static org.robolectric.Shadows.shadowOf;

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
     * Logs in as the tests' user through LoginActivity and returns the intent that starts
     * MainActivity.
     */
    public static Intent logIn() {
        start();
        Application app = RuntimeEnvironment.getApplication();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editUsername)).setText(USERNAME);
        ((EditText) login.findViewById(R.id.editPassword)).setText(PASSWORD);
        login.findViewById(R.id.btnLogin).performClick();
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
                && MainActivity.class.getName().equals(started[0].getComponent().getClassName()));
        return started[0];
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
