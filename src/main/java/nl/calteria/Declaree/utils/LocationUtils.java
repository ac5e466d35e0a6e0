/*
 * Asks the location service whether the GPS and network providers are enabled, and
 * reverse-geocodes a point with the device's Geocoder.
 */
package nl.calteria.Declaree.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;

import java.io.IOException;
import java.util.List;

import nl.calteria.Declaree.utils.log.L;

public final class LocationUtils {

    private LocationUtils() {
    }

    /**
     * Only tells whether the provider is enabled, not whether a fix is available.
     */
    public static boolean isGpsOn(Context context) {
        return getManager(context).isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isNetworkGPSOn(Context context) {
        return getManager(context).isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * The first address the device's geocoder finds at the point, or null.
     */
    public static Address decodeAddress(double latitude, double longitude, Context context) {
        try {
            // Asks for at most one result. An IOException from a failed lookup is logged and gives
            // null, as an empty result does.
            List<Address> addresses = new Geocoder(context).getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0);
            }
        } catch (IOException e) {
            L.e(e.toString());
        }
        return null;
    }

    /**
     * The service is looked up on each call; nothing is cached.
     */
    private static LocationManager getManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
