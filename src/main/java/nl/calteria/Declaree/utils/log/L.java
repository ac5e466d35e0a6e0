package nl.calteria.Declaree.utils.log;

import android.util.Log;

/**
 * Logging under one tag. The application sets LOG_TAG to its flavor at start.
 */
public class L {

    public static String LOG_TAG = "declaree";

    public static void d(String msg) {
        Log.d(LOG_TAG, msg);
    }

    public static void v(String msg) {
        Log.v(LOG_TAG, msg);
    }

    public static void i(String msg) {
        Log.i(LOG_TAG, msg);
    }

    public static void w(String msg) {
        Log.w(LOG_TAG, msg);
    }

    public static void e(String msg) {
        Log.e(LOG_TAG, msg);
    }
}
