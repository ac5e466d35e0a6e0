package nl.calteria.Declaree;

import android.content.Intent;
import android.widget.EditText;

import com.android.volley.RequestQueue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import declaree.server.BackendServer;
import nl.calteria.Declaree.model.client.HttpRequest;
import nl.calteria.Declaree.service.SyncDataService;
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
    private static final List<Throwable> crashes = new ArrayList<>();

    private TestServer() {
    }

    public static synchronized BackendServer start() {
        // ACRA, set up by the application, would end the whole test JVM on an uncaught exception of
        // a background thread; the tests keep it and fail in finishRequests instead.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            e.printStackTrace();
            crashes.add(e);
        });
        if (server == null) {
            server = BackendServer.start(TestServer.class.getResourceAsStream("/test-data.json"), 0);
            String host = "127.0.0.1:" + server.port();
            System.setProperty("declaree.scheme", "http");
            System.setProperty("declaree.host", host);
            System.setProperty("declaree.maps.host", host);
            System.setProperty("declaree.acra.uri", "http://" + host + "/acra/acra.php");
        }
        return server;
    }

    /**
     * Logs the tests' user in through LoginActivity and returns the intent that starts MainActivity.
     */
    public static Intent logIn() {
        start();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editUsername)).setText(USERNAME);
        ((EditText) login.findViewById(R.id.editPassword)).setText(PASSWORD);
        login.findViewById(R.id.btnLogin).performClick();
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && MainActivity.class.getName().equals(started[0].getComponent().getClassName()));
        return started[0];
    }

    /**
     * Waits until the app's backend queue has no open request. Robolectric drops the main looper's
     * messages after a test, and a request whose answer was not delivered would hold back every
     * later request to the same address; so each test that talks to the server ends with this.
     */
    public static void finishRequests() throws Exception {
        Field queue = HttpRequest.class.getDeclaredField("sslProtectedQueue");
        Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
        queue.setAccessible(true);
        current.setAccessible(true);
        if (queue.get(null) != null) {
            Set<?> requests = (Set<?>) current.get(queue.get(null));
            waitFor(() -> {
                synchronized (requests) {
                    return requests.isEmpty();
                }
            });
        }
        if (!crashes.isEmpty()) {
            throw new AssertionError("a background thread crashed", crashes.remove(0));
        }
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
