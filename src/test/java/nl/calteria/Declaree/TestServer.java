package nl.calteria.Declaree;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import declaree.server.BackendServer;
import nl.calteria.Declaree.service.SyncDataService;
import nl.calteria.Declaree.ui.activity.LoginActivity;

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
     * Logs the tests' user in through the login form and waits for the start of MainActivity.
     *
     * @return the intent that starts MainActivity
     */
    public static Intent logIn() {
        start();
        Application app = RuntimeEnvironment.getApplication();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editUsername)).setText(USERNAME);
        ((EditText) activity.findViewById(R.id.editPassword)).setText(PASSWORD);
        activity.findViewById(R.id.btnLogin).performClick();
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Runs the next SyncDataService start the app asked for (Robolectric runs no started service)
     * and waits for the one state it broadcasts.
     */
    public static SyncDataService.State runSync() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent sync;
        do {
            sync = app.getNextStartedService();
        } while (sync != null && !SyncDataService.class.getName().equals(sync.getComponent().getClassName()));
        if (sync == null) {
            throw new AssertionError("the app started no sync");
        }
        int before = app.getBroadcastIntents().size();
        Robolectric.buildService(SyncDataService.class, sync).create().startCommand(0, 0);
        List<Intent> states = new ArrayList<>();
        waitFor(() -> {
            states.clear();
            List<Intent> sent = app.getBroadcastIntents();
            for (int i = before; i < sent.size(); i++) {
                if (SyncDataService.ACTION_SYNC_STATE_UPDATED.equals(sent.get(i).getAction())) {
                    states.add(sent.get(i));
                }
            }
            return !states.isEmpty();
        });
        if (states.size() > 1) {
            throw new AssertionError("the sync told its end " + states.size() + " times");
        }
        return (SyncDataService.State) states.get(0).getSerializableExtra("state");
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
