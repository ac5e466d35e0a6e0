// Stand-in for the maps web calls (directions, place autocomplete) of the expense backend
// stand-in, used by the tests and the start. It answers from the table of places in the data
// file: great-circle distances, bounds and an encoded polyline through the named places.
package declaree.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class MapsApi {
    private static final double EARTH_RADIUS_M = 6_371_000;

    private final JSONArray places;

    MapsApi(JSONArray places) {
        this.places = places;
    }

    /** origin, destination and optional waypoints separated by "|"; one route, one leg per hop. */
    JSONObject directions(Map<String, String> query) throws JSONException {
        String origin = query.get("origin"), destination = query.get("destination"), via = query.get("waypoints");
        if (origin == null || destination == null) return status("INVALID_REQUEST", "routes");
        List<String> names = new ArrayList<>();
        names.add(origin);
        if (via != null && !via.isEmpty()) names.addAll(List.of(via.split("\\|")));
        names.add(destination);
        List<JSONObject> points = new ArrayList<>();
        for (String name : names) {
            JSONObject place = find(name);
            if (place == null) return status("NOT_FOUND", "routes");
            points.add(place);
        }
        JSONArray legs = new JSONArray();
        double north = -90, south = 90, east = -180, west = 180;
        for (int i = 0; i < points.size(); i++) {
            double lat = points.get(i).getDouble("latitude"), lng = points.get(i).getDouble("longitude");
            north = Math.max(north, lat);
            south = Math.min(south, lat);
            east = Math.max(east, lng);
            west = Math.min(west, lng);
            if (i == 0) continue;
            JSONObject from = points.get(i - 1), to = points.get(i);
            // Each leg's distance is the straight great-circle distance between the two places,
            // whereas the Google Directions service whose reply this mimics reports the distance
            // along the roads travelled, so stub legs are never longer than real ones.
            long metres = Math.round(haversine(from.getDouble("latitude"), from.getDouble("longitude"), lat, lng));
            legs.put(new JSONObject()
                    .put("distance", new JSONObject().put("value", metres)
                            .put("text", String.format(Locale.ROOT, "%.1f km", metres / 1000.0)))
                    .put("start_address", label(from)).put("end_address", label(to))
                    .put("start_location", latLng(from.getDouble("latitude"), from.getDouble("longitude")))
                    .put("end_location", latLng(lat, lng)));
        }
        // The overview polyline only joins the named places with straight steps, unlike Google
        // Directions, whose overview polyline follows the road geometry between them.
        JSONObject route = new JSONObject()
                .put("legs", legs)
                .put("bounds", new JSONObject().put("northeast", latLng(north, east)).put("southwest", latLng(south, west)))
                .put("overview_polyline", new JSONObject().put("points", encodePolyline(points)));
        return new JSONObject().put("status", "OK").put("routes", new JSONArray().put(route));
    }

    /** Places whose name or city contains the input, case-insensitively. */
    JSONObject autocomplete(Map<String, String> query) throws JSONException {
        String input = query.getOrDefault("input", "").trim().toLowerCase(Locale.ROOT);
        JSONArray predictions = new JSONArray();
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            if (place.optString("name").toLowerCase(Locale.ROOT).contains(input)
                    || place.optString("city").toLowerCase(Locale.ROOT).contains(input)) {
                predictions.put(new JSONObject().put("description", label(place)));
            }
        }
        return new JSONObject().put("status", "OK").put("predictions", predictions);
    }

    /** The place named exactly, else the place with the longest name the query contains. */
    private JSONObject find(String query) throws JSONException {
        String q = query.trim().toLowerCase(Locale.ROOT);
        JSONObject best = null;
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            String name = place.optString("name").trim().toLowerCase(Locale.ROOT);
            if (name.isEmpty()) continue;
            if (name.equals(q)) return place;
            if (q.contains(name) && (best == null || name.length() > best.optString("name").trim().length())) best = place;
        }
        return best;
    }

    private static String label(JSONObject place) {
        return place.optString("name") + ", " + place.optString("city");
    }

    private static JSONObject status(String status, String listKey) throws JSONException {
        return new JSONObject().put("status", status).put(listKey, new JSONArray());
    }

    private static JSONObject latLng(double lat, double lng) throws JSONException {
        return new JSONObject().put("lat", lat).put("lng", lng);
    }

    static double haversine(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** Google's encoded polyline: per point the deltas of lat and lng in 1e-5 degrees. */
    static String encodePolyline(List<JSONObject> points) throws JSONException {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (JSONObject p : points) {
            long lat = Math.round(p.getDouble("latitude") * 1e5), lng = Math.round(p.getDouble("longitude") * 1e5);
            encodeValue(out, lat - lastLat);
            encodeValue(out, lng - lastLng);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(StringBuilder out, long value) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }
}
