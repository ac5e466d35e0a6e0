// Stands in for LocationClient of Google Play services location (com.google.android.gms:play-services-location),
// whose old API is not served here. It answers from the device's own LocationManager: the last
// known fix of the GPS and network providers, and their updates.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationClient {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final LocationManager mLocationManager;
    private final GooglePlayServicesClient.ConnectionCallbacks mConnectionCallbacks;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<LocationListener, android.location.LocationListener> mListeners =
            new HashMap<LocationListener, android.location.LocationListener>();
    private boolean mConnected;

    private final Runnable mConnectCallback = new Runnable() {
        @Override
        public void run() {
            mConnected = true;
            mConnectionCallbacks.onConnected(null);
        }
    };

    // Connecting never fails here, so the failure listener is never called.
    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
            GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mConnectionCallbacks = connectionCallbacks;
    }

    // Connects on the main looper's next turn, then calls onConnected.
    public void connect() {
        mHandler.removeCallbacks(mConnectCallback);
        mHandler.post(mConnectCallback);
    }

    public void disconnect() {
        mHandler.removeCallbacks(mConnectCallback);
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    // The newer of the GPS and network providers' last known fixes, or null when neither has one.
    public Location getLastLocation() {
        Location best = null;
        for (String provider : PROVIDERS) {
            Location location = mLocationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    // Registers with every provider of GPS and network that the device has, and forwards each fix
    // to the listener on the main looper.
    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        android.location.LocationListener forwarder = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        removeLocationUpdates(listener);
        mListeners.put(listener, forwarder);
        List<String> deviceProviders = mLocationManager.getAllProviders();
        for (String provider : PROVIDERS) {
            if (deviceProviders.contains(provider)) {
                mLocationManager.requestLocationUpdates(provider, 0, 0, forwarder, Looper.getMainLooper());
            }
        }
    }

    public void removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener forwarder = mListeners.remove(listener);
        if (forwarder != null) {
            mLocationManager.removeUpdates(forwarder);
        }
    }
}
