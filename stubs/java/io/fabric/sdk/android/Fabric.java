// Stand-in for the Fabric kit loader, which is not served: it only remembers that it was set up.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    private static boolean initialized;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void with(Context context, Crashlytics kit) {
        initialized = true;
    }
}
