/*
 * Shows a driving route on a map. If the intent carries an encoded polyline, decodePoly turns it
 * into points and it is drawn at once, with the camera fitted to the given corners. Otherwise the
 * intent's locations are sent through HttpRequest.getDistance, and the polyline in the answer goes
 * through the same drawPolyline path. A progress dialog covers the request, and mDestroyed keeps a
 * late answer from touching a finished screen.
 */
package nl.calteria.Declaree.ui.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import nl.calteria.Declaree.R;
import nl.calteria.Declaree.model.client.GetDistanceResponse;
import nl.calteria.Declaree.model.client.HttpRequest;
import nl.calteria.Declaree.model.data.bill.Location;
import nl.calteria.Declaree.model.data.json.JsonConverter;
import nl.calteria.Declaree.ui.dialog.ProgressDialog;
import nl.calteria.Declaree.utils.NetworkUtils;
import nl.calteria.Declaree.utils.SpanToast;
import nl.calteria.Declaree.utils.SpanUtils;
import nl.calteria.Declaree.utils.log.L;

public class DirectionsActivity extends SyncHandleActivity {

    /**
     * Intent keys: either EXTRA_POLYLINE with optional EXTRA_NORTHEAST and EXTRA_SOUTHWEST LatLng
     * corners, or EXTRA_LOCATIONS as a parcelable list of Location.
     */
    public static String EXTRA_LOCATIONS = "extra_locations";
    public static String EXTRA_POLYLINE = "extra_polyline";
    public static String EXTRA_NORTHEAST = "extra_northeast";
    public static String EXTRA_SOUTHWEST = "extra_southwest";

    private boolean mDestroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ac_directions);

        initActionBar();
        initView();
    }

    @Override
    protected void onDestroy() {
        // A route answer that arrives later belongs to no screen; a recreated one asks again.
        mDestroyed = true;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        setTitle(SpanUtils.createSizeSpan(this, R.string.driver_directions, R.dimen.text_big));
    }

    private void initView() {
        GoogleMap googleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
        googleMap.getUiSettings().setRotateGesturesEnabled(false);

        // A non-empty polyline takes priority, and the locations extra is then ignored.
        String polyline = getIntent().getStringExtra(EXTRA_POLYLINE);
        if (polyline != null && !polyline.isEmpty()) {
            LatLng northeast = getIntent().getParcelableExtra(EXTRA_NORTHEAST);
            LatLng southwest = getIntent().getParcelableExtra(EXTRA_SOUTHWEST);

            drawPolyline(googleMap, polyline, northeast, southwest);
        } else {
            handleExtraLocations();
        }
    }

    /**
     * Draws the decoded points, then moves the camera. With both corners it fits their bounds,
     * with one it centres on that point at zoom 15, and with neither it leaves the camera as it
     * is.
     */
    private void drawPolyline(GoogleMap googleMap, String polyline, LatLng northeast, LatLng southwest) {
        googleMap.addPolyline(new PolylineOptions().addAll(decodePoly(polyline)));

        if (northeast != null && southwest != null) {
            // Passing the screen size lets the bounds update be used before the map view has its
            // own size. Padding is 16 dp, for example 32 px at density 2.
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;
            float padding = 16 * displayMetrics.density;
            LatLngBounds latLngBounds = new LatLngBounds(southwest, northeast);

            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, width, height, (int) padding));
        } else if (northeast != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(northeast, 15));
        } else if (southwest != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(southwest, 15));
        }
    }

    private void handleExtraLocations() {
        List<Location> locationsList = getIntent().getParcelableArrayListExtra(EXTRA_LOCATIONS);
        if (locationsList == null || locationsList.isEmpty()) {
            return;
        }

        for (Location location : locationsList) {
            if (location.isCustomLocation()) {
                // No route is requested when any location is a custom one
                return;
            }
        }

        // Checked before any dialog appears, so when offline only a toast is shown.
        if (!NetworkUtils.isOn(this)) {
            SpanToast.showText(this, R.string.no_internet);
            return;
        }

        // A single location leads to no request and no route.
        if (locationsList.size() > 1) {
            // A dialog restored with the screen after a rotation is taken over, as this request
            // replaces the one that showed it.
            ProgressDialog restored = (ProgressDialog) getFragmentManager().findFragmentByTag("ProgressDialog");
            final ProgressDialog progressDialog = restored != null ? restored : new ProgressDialog();
            if (restored == null) {
                progressDialog.show(getFragmentManager(), "ProgressDialog");
            }

            // getDistance takes the ends out of the list it is given, so it gets a copy: the
            // intent's list is read again when the screen is recreated.
            HttpRequest.make(this).getDistance(new ArrayList<Location>(locationsList), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Dropped after onDestroy, since the map and dialog it would touch belong to
                    // the finished screen.
                    if (mDestroyed) {
                        return;
                    }
                    GetDistanceResponse getDistanceResponse = JsonConverter.newGetDistanceResponse(response);
                    // With no polyline in the answer nothing is drawn, but the dialog is still
                    // dismissed.
                    if (getDistanceResponse.polyline != null) {
                        GoogleMap googleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
                        drawPolyline(googleMap,
                                getDistanceResponse.polyline,
                                getDistanceResponse.northeast,
                                getDistanceResponse.southwest);
                    }
                    // dismissAllowingStateLoss avoids an exception when the answer arrives after
                    // the state was saved.
                    progressDialog.dismissAllowingStateLoss();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (mDestroyed) {
                        return;
                    }
                    progressDialog.dismissAllowingStateLoss();
                    L.v("error - " + error.toString());
                }
            });
        }
    }

    // Decodes an encoded polyline string into a list of points
    private static List<LatLng> decodePoly(String encoded) {

        // Each coordinate is stored as a signed difference from the previous point, in units of
        // 1e-5 degrees; a null string gives an empty list.
        List<LatLng> poly = new ArrayList<LatLng>();
        if (encoded != null) {
            int index = 0;
            int len = encoded.length();
            int lat = 0;
            int lng = 0;
            // Each pass reads one latitude delta and then one longitude delta, so a well-formed
            // string holds them in pairs.
            while (index < len) {
                int b;
                int shift = 0;
                int result = 0;

                do {
                    // Each character, less 63, holds 5 value bits, lowest first, and 0x20 set
                    // means another character follows. Example: chunks 0x21 then 0x01 give 1 | (1
                    // << 5) = 33.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // The lowest bit is the sign, and odd values are negative. Example: result 3 gives
                // ~1 = -2, and result 4 gives 2.
                int dlat = (result & 1) != 0 ? ~(result >> 1) : result >> 1;
                lat += dlat;

                shift = 0;
                result = 0;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                int dlng = (result & 1) != 0 ? ~(result >> 1) : result >> 1;
                lng += dlng;

                // Running sums divided by 1e5 give degrees, for example 3850000 becomes 38.5.
                LatLng p = new LatLng((((double) lat / 1E5)), (((double) lng / 1E5)));
                poly.add(p);
            }
        }
        return poly;
    }
}
