/*
 * Drives the login flow end to end under Robolectric against the shared TestServer: a form login,
 * form and credential errors, single sign-on through a deep link, and what Home does when the
 * server rejects the token or cannot be reached. Each test builds activities by hand and catches
 * the next activity the app starts with waitForStarted, because starting an activity only records
 * an intent under Robolectric. Credentials and the user are read back through Preferences to check
 * what the login left behind. setUp starts the server before each test, and tearDown lets its
 * outstanding requests finish so one test's requests do not spill into the next.
 */
package nl.calteria.Declaree;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import nl.calteria.Declaree.model.data.Credentials;
import nl.calteria.Declaree.model.data.User;
import nl.calteria.Declaree.ui.activity.LoginActivity;
import nl.calteria.Declaree.ui.activity.MainActivity;
import nl.calteria.Declaree.ui.fragment.ContactFragment;
import nl.calteria.Declaree.ui.fragment.SettingsFragment;

import static nl.calteria.Declaree.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestServer.start();
    }

    @After
    public void tearDown() throws Exception {
        TestServer.finishRequests();
    }

    /**
     * The drawer has three entries, and the test clicks positions 1 and 2 in turn; idling the main
     * looper after each click lets the posted fragment transaction commit before contentFrame is
     * checked.
     */
    @Test
    public void loginReachesTheMainScreenWithItsDrawer() {
        logIn(TestServer.USERNAME, TestServer.PASSWORD);
        Intent next = waitForStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(Preferences.getCredentials(app).getToken().startsWith("Bearer "));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListView drawer = main.findViewById(R.id.leftDrawer);
        assertEquals(3, drawer.getAdapter().getCount());
        assertEquals("Home", main.getTitle().toString());
        drawer.performItemClick(null, 1, drawer.getAdapter().getItemId(1));
        ShadowLooper.idleMainLooper();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.contentFrame) instanceof ContactFragment);
        drawer.performItemClick(null, 2, drawer.getAdapter().getItemId(2));
        ShadowLooper.idleMainLooper();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.contentFrame) instanceof SettingsFragment);
    }

    @Test
    public void formErrorsStopTheLogin() {
        // The two empty-field cases fail before any request is made, so the field error is already
        // set when logIn returns and no waiting is needed.
        LoginActivity activity = logIn("", "");
        assertNotNull(((EditText) activity.findViewById(R.id.editUsername)).getError());

        activity = logIn(TestServer.USERNAME, "");
        assertNotNull(((EditText) activity.findViewById(R.id.editPassword)).getError());

        activity = logIn(TestServer.USERNAME, "wrong password");
        // The wrong-password answer arrives asynchronously, so the test polls for the toast before
        // comparing its text; the activity must stay open and no credentials may be stored.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The e-mail or password is incorrect", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertTrue(Preferences.getCredentials(app).isEmpty());

        // Resetting the toasts first means the no-network assertion cannot pass on the earlier
        // wrong-password toast.
        ShadowToast.reset();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        logIn(TestServer.USERNAME, TestServer.PASSWORD);
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ssoRedirectLogsIn() {
        // Clicking btnSSO switches the form to single sign-on, so the text typed into the username
        // field ends up in the host of the address the browser intent opens instead of being sent
        // as a login.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        controller.get().findViewById(R.id.btnSSO).performClick();
        ((EditText) controller.get().findViewById(R.id.editUsername)).setText("acme");
        controller.get().findViewById(R.id.btnLogin).performClick();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals("https://acme.expense-app.example/application/sso?noredirect=1&scheme=1",
                browser.getData().toString());

        // newIntent hands the sso deep link, with its token, to the already running login screen,
        // as a browser redirect would.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("declaree://sso?token=sso-token-1")));
        assertEquals(MainActivity.class.getName(), waitForStarted().getComponent().getClassName());
        assertEquals(TestServer.USERNAME, Preferences.getUser(app).getUsername());
    }

    @Test
    public void ssoRedirectThatStartsTheLoginScreenLogsIn() {
        // Here the deep link is the intent that creates the login screen, so the token has to be
        // handled on the first start, not only in newIntent.
        Robolectric.buildActivity(LoginActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("declaree://sso?token=sso-token-1"))).setup();
        assertEquals(MainActivity.class.getName(), waitForStarted().getComponent().getClassName());
        assertEquals(TestServer.USERNAME, Preferences.getUser(app).getUsername());
    }

    @Test
    public void unauthorizedAnswerLeadsBackToTheLoginForm() {
        logIn(TestServer.USERNAME, TestServer.PASSWORD);
        waitForStarted();
        // A token in the expected Bearer form replaces the valid one, so the next Home start runs
        // with credentials the server answers as unauthorized.
        Credentials revoked = new Credentials();
        revoked.setToken("Bearer revoked");
        Preferences.setup(app, revoked);

        Robolectric.buildActivity(MainActivity.class).setup();
        Intent restart = waitForStarted();
        assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
        assertFalse(Preferences.getCredentials(app).isValid());

        // The restarted login screen must show the form and start nothing further, so it does not
        // forward straight to Home with the invalidated credentials.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, restart).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnLogin).getVisibility());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void connectionProblemOnHomesStartKeepsTheUserLoggedIn() throws Exception {
        logIn(TestServer.USERNAME, TestServer.PASSWORD);
        waitForStarted();
        ProxySelector direct = ProxySelector.getDefault();
        // Binding to port 0 and closing the socket yields a local port with nothing listening, so
        // every connection through the proxy below is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // The backend is reached through a proxy that is down, so the connection is refused.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closed.getLocalPort())));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // The requests are finished inside the try so that they all go through the failing proxy
        // before the default selector is restored in finally.
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            TestServer.finishRequests();
        } finally {
            ProxySelector.setDefault(direct);
        }
        // A refused connection must show no toast, start no activity and keep the credentials
        // valid, unlike the unauthorized answer above.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(Preferences.getCredentials(app).isValid());
    }

    @Test
    public void expiredOrganizationBlocksAddingOnHome() {
        logIn(TestServer.USERNAME, TestServer.PASSWORD);
        waitForStarted();
        // The expired flag is written into the stored user, which Home reads when it is built
        // below.
        User user = Preferences.getUser(app);
        user.setExpired(true);
        Preferences.setup(app, user);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Your account has expired", ((TextView) main.findViewById(R.id.txtCommentTitle)).getText().toString());
        assertFalse(main.findViewById(R.id.btnAddBill).isEnabled());
    }

    /**
     * Builds a fresh login screen on each call, fills both fields and clicks login without
     * waiting, returning the activity so callers can inspect field errors or whether it is
     * finishing.
     */
    private LoginActivity logIn(String username, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editUsername)).setText(username);
        ((EditText) activity.findViewById(R.id.editPassword)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
        return activity;
    }

    /**
     * A one-element array carries the intent out of the lambda, since a lambda cannot assign a
     * local; getNextStartedActivity consumes the intent it returns, so it is polled until
     * something has been started.
     */
    private Intent waitForStarted() {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }
}
