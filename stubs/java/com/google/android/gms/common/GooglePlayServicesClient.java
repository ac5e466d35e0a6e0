// Stands in for GooglePlayServicesClient of Google Play services (com.google.android.gms:play-services-base),
// whose old API is not served here. Only the callback interfaces this app implements.
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
