/*
 * Reads the app's own version name from the package manager.
 */
package nl.calteria.Declaree.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import nl.calteria.Declaree.utils.log.L;

public final class ApplicationUtils {

    private ApplicationUtils() {
    }

    public static String getVersionName(Context context) {
        try {
            // On NameNotFoundException the error is logged and an empty string is returned, so
            // callers never get an exception.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            L.e(e.toString());
            return "";
        }
    }
}
