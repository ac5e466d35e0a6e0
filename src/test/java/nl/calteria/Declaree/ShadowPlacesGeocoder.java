package nl.calteria.Declaree;

import android.location.Address;
import android.location.Geocoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Host support, not app code: the device's geocoder has no backend under Robolectric (its blocking
 * calls wait for a location service that never answers). This one answers from the places of the
 * tests' data file, the table the stand-in maps server routes through: by name, the place whose
 * name the text contains; by point, the nearest place. Each address has the place's name as its
 * line, its city as the locality and its coordinates.
 */
@Implements(Geocoder.class)
public class ShadowPlacesGeocoder {

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        List<Address> found = new ArrayList<>();
        for (JSONObject place : places()) {
            if (locationName.toLowerCase(Locale.ROOT).contains(place.optString("name").toLowerCase(Locale.ROOT))) {
                found.add(address(place));
            }
        }
        return found.subList(0, Math.min(maxResults, found.size()));
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        JSONObject nearest = null;
        double best = Double.MAX_VALUE;
        for (JSONObject place : places()) {
            double d = Math.hypot(place.optDouble("latitude") - latitude, place.optDouble("longitude") - longitude);
            if (d < best) {
                best = d;
                nearest = place;
            }
        }
        List<Address> found = new ArrayList<>();
        if (nearest != null && maxResults > 0) {
            found.add(address(nearest));
        }
        return found;
    }

    private static Address address(JSONObject place) {
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, place.optString("name"));
        address.setLocality(place.optString("city"));
        address.setLatitude(place.optDouble("latitude"));
        address.setLongitude(place.optDouble("longitude"));
        return address;
    }

    private static List<JSONObject> places() throws IOException {
        try (InputStream in = ShadowPlacesGeocoder.class.getResourceAsStream("/test-data.json")) {
            JSONArray array = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("places");
            List<JSONObject> places = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                places.add(array.getJSONObject(i));
            }
            return places;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
