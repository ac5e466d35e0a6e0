// Stands in for ConnectionResult of Google Play services (com.google.android.gms:play-services-base),
// whose old API is not served here. Only the members this app uses.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;
}
