/*
 * Starts a BackendServer on port 0, which picks a free port, and points the app's scheme, host,
 * maps host and crash-report URI at it through system properties. main then runs only the launcher
 * test through JUnitCore and exits with 0 on success or 1 on failure. The login words reach the
 * test through a system property. launcher may log in and follow the activity that opens next. It
 * then prints the visible texts and the latest toast, and draws the decor view into a PNG.
 */
package nl.calteria.Declaree;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import declaree.server.BackendServer;
import nl.calteria.Declaree.ui.activity.LoginActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the stand-in backend with its shipped data file and the launcher under
 * Robolectric, prints the texts on the screen and writes target/start.png. Given an e-mail and a
 * password, it logs in first and shows the screen that follows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * The arguments are joined with spaces and launcher splits them again, so only exactly two
     * words log in; any other input shows the login screen as it is.
     */
    public static void main(String[] args) {
        // The test below runs in Robolectric's own class loader, so the login goes by a property.
        System.setProperty("start.login", String.join(" ", args));
        // The actual port is read back with server.port(), and the hosts are built from it.
        BackendServer server = BackendServer.start(new File("stubs/server/declaree-data.json"), 0);
        String host = "127.0.0.1:" + server.port();
        System.setProperty("declaree.scheme", "http");
        System.setProperty("declaree.host", host);
        System.setProperty("declaree.maps.host", host);
        System.setProperty("declaree.acra.uri", "http://" + host + "/acra/acra.php");
        // Request.method runs the launcher test alone. Each failure's stack trace goes to standard
        // error before the server stops.
        Result result = new JUnitCore().run(Request.method(Start.class, "launcher"));
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launcher() throws Exception {
        // With no intent given, the login screen starts the way the launcher would open it.
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String[] login = System.getProperty("start.login", "").split(" ");
        if (login.length == 2) {
            ((EditText) activity.findViewById(R.id.editUsername)).setText(login[0]);
            ((EditText) activity.findViewById(R.id.editPassword)).setText(login[1]);
            activity.findViewById(R.id.btnLogin).performClick();
            // Polls for up to 15 seconds. Each round runs the main looper's posted work, then
            // sleeps 20 ms so background calls can finish. The loop stops once an activity start
            // has been recorded.
            long end = System.currentTimeMillis() + 15000;
            android.content.Intent next = null;
            while (next == null && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            // If no activity started in time, the login screen is printed and drawn as it stands.
            if (next != null) {
                // Builds whichever activity the login started, looking up its class by the name in
                // the intent.
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
            }
        }
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " - " + activity.getTitle());
        printTexts(root);
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        // The bitmap takes the decor view's size. NATIVE graphics mode makes draw render real
        // pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The PNG is written at full quality under target, which has to exist already.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    private static void printTexts(View view) {
        // Hidden views are skipped along with their whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty TextView shows its hint instead. Input fields are printed with a "[field] "
            // prefix.
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                System.out.println((view instanceof EditText ? "[field] " : "") + text);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
