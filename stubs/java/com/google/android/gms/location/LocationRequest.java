// Stands in for LocationRequest of Google Play services location (com.google.android.gms:play-services-location),
// whose old API is not served here. Only the members this app uses: it holds the priority.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    // 102 is balanced power accuracy, the priority of a new request.
    private int mPriority = 102;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public int getPriority() {
        return mPriority;
    }
}
