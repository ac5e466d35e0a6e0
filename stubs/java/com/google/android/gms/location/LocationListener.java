// Stands in for LocationListener of Google Play services location (com.google.android.gms:play-services-location),
// whose old API is not served here.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
