package nl.calteria.Declaree.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import nl.calteria.Declaree.Preferences;
import nl.calteria.Declaree.ui.activity.LoginActivity;

public final class IntentUtils {

    private IntentUtils() {
    }

    /**
     * Called on a 401 to force a new login: the stored credentials are marked expired, so the
     * launcher shows its form instead of going on to the main screen.
     */
    public static void restartApplication(Context context) {
        Preferences.notifyCredentialsExpired(context);
        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static void openBrowser(Context context, Uri uri) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
