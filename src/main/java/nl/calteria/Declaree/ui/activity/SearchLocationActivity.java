/*
 * Lets the user pick a location and returns it to the calling activity. The user can take the
 * current GPS position turned into a street address, the text typed in the action-bar search field
 * as a custom location, or an entry from the list. The list starts with saved locations and is
 * replaced by server search results as the user types. In onStart a connected LocationClient
 * supplies a fix, and GetGeocoderAddressTask reverse-geocodes it into mCurrentLocation, which
 * fills the top holder. Typing switches the holder to the typed text and schedules a delayed
 * server search whose parsed results refill the list. Every choice passes through
 * handleChooseLocation and then handleResult, which saves the location and finishes with it as the
 * result.
 */
package nl.calteria.Declaree.ui.activity;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.io.IOException;
import java.util.List;

import nl.calteria.Declaree.R;
import nl.calteria.Declaree.adapter.LocationAdapter;
import nl.calteria.Declaree.db.dao.LocationDAO;
import nl.calteria.Declaree.model.client.HttpRequest;
import nl.calteria.Declaree.model.data.bill.Location;
import nl.calteria.Declaree.model.data.json.JsonConverter;
import nl.calteria.Declaree.ui.CustomSearchViewHelper;
import nl.calteria.Declaree.ui.dialog.MessageDialog;
import nl.calteria.Declaree.ui.dialog.ProgressDialog;
import nl.calteria.Declaree.utils.LocationUtils;
import nl.calteria.Declaree.utils.NetworkUtils;
import nl.calteria.Declaree.utils.SpanToast;
import nl.calteria.Declaree.utils.SpanUtils;
import nl.calteria.Declaree.utils.log.L;

/**
 * The activity registers itself as the listener for LocationClient connection, failure and
 * location callbacks, for MessageDialog buttons and for clicks on the location holder.
 */
public class SearchLocationActivity extends SyncHandleActivity implements GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener, MessageDialog.MessageDialogListener, LocationListener,
        View.OnClickListener {

    public static final String EXTRA_MODE = "extra_mode";
    public static final String EXTRA_VIEW_INDEX = "extra_view_index";

    public static final int REQUEST_CODE = 9933;
    /**
     * Passed to the Google Play services error dialog as its request code.
     */
    private final int REQUEST_CODE_GOOGLE_PLAY_SERVICE_ERROR = 8558;
    /**
     * mHandler and mSearchCallBack delay the server search while the user types; any pending
     * callback is removed in onDestroy.
     */
    private Handler mHandler;
    private Runnable mSearchCallBack;
    private LocationAdapter mLocationAdapter;
    /**
     * The running reverse-geocode task is kept so a newer fix can cancel it before starting
     * another.
     */
    private GetGeocoderAddressTask mGetAddressTask = null;
    private CustomSearchViewHelper mSearchViewHelper;
    private LocationClient mLocationClient = null;
    private LocationRequest mLocationRequest = null;
    /**
     * Latest text in the search field. It is read by the delayed search, by the custom-location
     * holder and when the holder is clicked.
     */
    private String mQuery = null;
    /**
     * Limits the no-internet toast to once per offline stretch of typing; it is reset whenever a
     * search is scheduled while online.
     */
    private boolean mIsToastShown = false;
    /**
     * True while the holder shows typed text, so a late geocoder result does not overwrite it.
     */
    private boolean isCustomLocationDisplayed = false;
    /**
     * Set only by a successful reverse geocode; while null, tapping the holder in current-location
     * mode does nothing.
     */
    private Location mCurrentLocation = null;
    /**
     * Raw platform fix, also sent with each search request; it may be null before any fix arrives.
     */
    private android.location.Location mGPSLocation = null;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_search_location);
        initView();
        initActionBar();
    }

    @Override
    protected void onStart () {
        super.onStart();
        // When Play services are missing, the client is never connected, so the current location
        // stays empty.
        if (isPlayServicesAvailable(this)) {
            // With both providers off, the user is offered the system settings instead of
            // connecting. onStart runs again when the activity becomes visible after settings, so
            // the check repeats then.
            if (!LocationUtils.isGpsOn(this) && !LocationUtils.isNetworkGPSOn(this)) {
                DialogFragment dialogFragment = new MessageDialog.Builder().setTitle(getString(R.string.current_location))
                        .setMessage(getString(R.string.gps_turned_off)).setPositiveButton(getString(R.string.settings))
                        .setNegativeButton(getString(R.string.Cancel)).build();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(dialogFragment, "MessageDialog");
                // commitAllowingStateLoss does not throw if the activity state has already been
                // saved.
                transaction.commitAllowingStateLoss();
            } else {
                mLocationClient.connect();
            }
        }
    }

    @Override
    protected void onStop () {
        // onLocationChanged may already have disconnected the client, so both steps are skipped in
        // that case.
        if (mLocationClient != null && mLocationClient.isConnected()) {
            mLocationClient.removeLocationUpdates(this);
            mLocationClient.disconnect();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy () {
        // Drops a pending delayed search so it cannot fire after the activity is destroyed.
        mHandler.removeCallbacks(mSearchCallBack);
        super.onDestroy();
    }

    @Override
    public void onBackPressed () {
        // Back first closes an open search field and leaves the activity only on a second press.
        if (mSearchViewHelper.isViewShown()) {
            mSearchViewHelper.hideSearchView();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        MenuItem item = menu.findItem(R.id.menu_search);
        // The helper receives the menu item so it can show and hide the search view.
        mSearchViewHelper.setMenuItemSearch(item);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            if (mSearchViewHelper.isViewShown()) {
                mSearchViewHelper.hideSearchView();
            } else {
                finish();
            }
        } else if (id == R.id.menu_search) {
            handleMenuSearchClick();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onClick (View view) {
        if (view.getId() == R.id.holderLocation) {
            onHolderLocationClick();
        }
    }

    /**
     * Failures are ignored, and the holder keeps showing nothing for the current location.
     */
    @Override
    public void onConnectionFailed (ConnectionResult result) {
    }

    @Override
    public void onConnected (Bundle connectionHint) {
        L.v("Location client connected");
        // getLastLocation can return null; GetGeocoderAddressTask then returns null and nothing is
        // shown.
        mGPSLocation = mLocationClient.getLastLocation();
        doGetGeocoderLocation(mGPSLocation);
        // Also asks for high-accuracy updates so a fresher fix can replace the cached one.
        mLocationClient.requestLocationUpdates(mLocationRequest, this);
    }

    @Override
    public void onDisconnected () {
    }

    @Override
    public void onLocationChanged (android.location.Location location) {
        // The first fresh fix is reverse-geocoded, and then updates are removed and the client is
        // disconnected, so each connection delivers at most one update here.
        mGPSLocation = location;
        doGetGeocoderLocation(mGPSLocation);
        if (mLocationClient.isConnected()) {
            mLocationClient.removeLocationUpdates(this);
            mLocationClient.disconnect();
        }
    }

    @Override
    public void onPositiveButtonClick (MessageDialog dialogFragment) {
        // Opens the system location settings; the next onStart repeats the provider check.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }

    @Override
    public void onNegativeButtonClick (MessageDialog dialogFragment) {
        dialogFragment.dismissAllowingStateLoss();
    }

    private void initView () {
        // Order matters: mLocationClient must exist before onStart connects it, and
        // initAutoCompleteView must create mSearchViewHelper before initActionBar and
        // onCreateOptionsMenu use it.
        findViewById(R.id.holderLocation).setOnClickListener(this);
        initLocationRequest();
        mLocationClient = new LocationClient(this, this, this);
        initLocationList();
        // Created on the main thread, so the search runnable runs there.
        mHandler = new Handler();
        mSearchCallBack = new Runnable() {

            @Override
            public void run () {
                doSearchLocation();
            }
        };
        initAutoCompleteView();
    }

    private void initLocationRequest () {
        // Create the LocationRequest object
        mLocationRequest = LocationRequest.create();
        // Use high accuracy
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private void initActionBar () {
        ActionBar actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Set title
        setTitle(SpanUtils.createSizeSpan(this, R.string.search, R.dimen.text_big));
        // Show the search field as custom view
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.WRAP_CONTENT);
        // The auto-complete view built in initAutoCompleteView becomes the action bar's custom
        // view.
        actionBar.setCustomView(mSearchViewHelper.getAutoComplete(), layoutParams);
    }

    private void initAutoCompleteView () {
        // add text change listener to auto complete view
        View view = getLayoutInflater().inflate(R.layout.view_autocomplete_text_view, null);
        AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) view.findViewById(R.id.autoCompleteTextView);
        autoCompleteTextView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged (CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged (Editable s) {
                // Clearing the text switches back to the current location. Otherwise each change
                // cancels the pending search and reposts it, so typing "abc" quickly sends one
                // request for "abc" 150 ms after the last key.
                mQuery = s.toString();
                if (mQuery.length() == 0) {
                    isCustomLocationDisplayed = false;
                    displayCurrentLocation();
                } else {
                    displayCustomLocation();
                    if (NetworkUtils.isOn(SearchLocationActivity.this)) {
                        mIsToastShown = false;
                        mHandler.removeCallbacks(mSearchCallBack);
                        mHandler.postDelayed(mSearchCallBack, 150);
                    } else if (!mIsToastShown) {
                        mIsToastShown = true;
                        SpanToast.showText(SearchLocationActivity.this, R.string.no_internet);
                    }
                }
            }
        });
        mSearchViewHelper = new CustomSearchViewHelper(this, autoCompleteTextView);
    }

    /**
     * Stamps the choice and picks one of three paths. If both coordinates are exactly 0, the
     * address is non-empty and the location is not custom, the address is geocoded in the
     * background. If both coordinates are non-zero or the location is custom, it succeeds at once.
     * Anything else fails: for example, latitude 0 with longitude 4.9 and not custom shows the
     * error toast.
     */
    private void handleChooseLocation (final Location location, final boolean isCustomLocation) {
        location.setDate(System.currentTimeMillis());
        location.setQuery(location.toString());
        location.setCustomLocation(isCustomLocation);
        if (location.getLatitude() == 0 && location.getLongitude() == 0 && location.getAddress() != null
                && location.getAddress().length() > 0 && !isCustomLocation) {
            if (!NetworkUtils.isOn(this)) {
                SpanToast.showText(this, R.string.no_internet);
            } else {
                // Fetch location
                new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected void onPreExecute () {
                        // Show progress
                        ProgressDialog progressDialog = new ProgressDialog();
                        // Not cancelable, so the user cannot act on the screen until geocoding
                        // finishes.
                        progressDialog.setCancelable(false);
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.add(progressDialog, "ProgressDialog");
                        transaction.commitAllowingStateLoss();
                    }

                    @Override
                    protected Boolean doInBackground (Void... params) {
                        Geocoder geocoder = new Geocoder(SearchLocationActivity.this);
                        try {
                            // At most one match is requested, and its coordinates are written into
                            // the chosen location itself.
                            List<Address> results = geocoder.getFromLocationName(location.getAddress(), 1);
                            if (results != null && !results.isEmpty()) {
                                Address geoAddress = results.get(0);
                                if (geoAddress != null) {
                                    location.setLatitude(geoAddress.getLatitude());
                                    location.setLongitude(geoAddress.getLongitude());
                                    return true;
                                }
                            }
                        } catch (IOException e) {
                            // A geocoder IOException is only logged; false leads to the problem
                            // toast in handleResult.
                            L.v(e.toString());
                        }
                        return false;
                    }

                    @Override
                    protected void onPostExecute (Boolean isSuccess) {
                        // Looked up by tag, because the instance added in onPreExecute was a local
                        // variable.
                        ProgressDialog progressDialog = (ProgressDialog) getFragmentManager().findFragmentByTag(
                                "ProgressDialog");
                        if (progressDialog != null) {
                            progressDialog.dismissAllowingStateLoss();
                        }
                        handleResult(location, isSuccess);
                    }
                }.execute();
            }
        } else if (location.getLatitude() != 0 && location.getLongitude() != 0 || isCustomLocation) {
            // Custom locations are accepted without coordinates.
            handleResult(location, true);
        } else {
            handleResult(location, false);
        }
    }

    /**
     * On success the location is saved, returned under "extra_location" and the activity closes;
     * on failure the activity stays open with a toast.
     */
    private void handleResult (Location location, boolean isSuccess) {
        if (isSuccess) {
            LocationDAO.saveOrUpdate(location);
            Intent intent = new Intent();
            intent.putExtra("extra_location", location);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            SpanToast.showText(this, R.string.problem_occurred);
        }
    }

    /**
     * The list first shows saved locations sorted by date. If there are none, mLocationAdapter
     * stays null and displayData creates it later.
     */
    private void initLocationList () {
        // List location
        final ListView listLocation = (ListView) findViewById(R.id.listLocations);
        listLocation.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
                // The item comes from whatever the adapter currently holds, saved or searched, and
                // is never treated as custom.
                Location location = (Location) parent.getAdapter().getItem(position);
                handleChooseLocation(location, false);
            }
        });
        // Load from database asynchronously
        new AsyncTask<Void, Void, List<Location>>() {

            @Override
            protected List<Location> doInBackground (Void... params) {
                // Database read runs off the main thread.
                return LocationDAO.getAllSortedByDate();
            }

            @Override
            protected void onPostExecute (List<Location> result) {
                if (result != null && !result.isEmpty()) {
                    mLocationAdapter = new LocationAdapter(SearchLocationActivity.this, result);
                    listLocation.setAdapter(mLocationAdapter);
                }
            }
        }.execute();
    }

    private void handleMenuSearchClick () {
        mSearchViewHelper.showSearchView();
    }

    /**
     * Runs with mQuery and mGPSLocation as they are when the delayed callback fires.
     */
    private void doSearchLocation () {
        // Do search location request
        HttpRequest.make(this).searchLocation(mQuery, mGPSLocation, new Response.Listener<String>() {

            @Override
            public void onResponse (String response) {
                // mQuery is read when the response arrives, so it can be newer than the text that
                // was searched.
                handleResponse(response, mQuery);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse (VolleyError error) {
                // Network errors leave the list as it was.
                SpanToast.showText(SearchLocationActivity.this, R.string.cant_connect_to_serve);
            }
        });
    }

    /**
     * Parsing runs in the background; a null or empty response or an empty parse result leaves the
     * list unchanged.
     */
    private void handleResponse (final String response, final String query) {
        if (response != null && !response.isEmpty()) {
            new AsyncTask<Void, Void, List<Location>>() {

                @Override
                protected List<Location> doInBackground (Void... params) {
                    return JsonConverter.newLocations(response, query);
                }

                @Override
                protected void onPostExecute (List<Location> result) {
                    if (result != null && !result.isEmpty()) {
                        displayData(result);
                    }

                }
            }.execute();
        }
    }

    /**
     * Search results replace the saved list in the existing adapter, or a new adapter is created
     * when none was set.
     */
    private void displayData (List<Location> result) {
        ListView listLocations = (ListView) findViewById(R.id.listLocations);
        if (mLocationAdapter == null) {
            mLocationAdapter = new LocationAdapter(this, result);
            listLocations.setAdapter(mLocationAdapter);
        } else {
            mLocationAdapter.update(result);
        }
    }

    /**
     * Any code other than SUCCESS returns false. For errors the user can resolve, the Play
     * services dialog is shown with REQUEST_CODE_GOOGLE_PLAY_SERVICE_ERROR; otherwise the problem
     * is only logged.
     */
    private boolean isPlayServicesAvailable (Context context) {
        boolean isSuccess = true;
        // Check that Google Play services is available
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // If Google Play services is not available
        if (resultCode != ConnectionResult.SUCCESS) {
            isSuccess = false;
            // If the error can be resolved by the user
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // Get the error dialog from Google Play services
                Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        REQUEST_CODE_GOOGLE_PLAY_SERVICE_ERROR);
                errorDialog.show();
            } else {
                L.v("This device doesn't support Play Services.");
            }
        }
        return isSuccess;
    }

    private void displayCurrentLocation () {
        // Called both when the search text is cleared and when a geocode finishes; it writes only
        // when no custom text is shown and a current location exists.
        if (!isCustomLocationDisplayed && mCurrentLocation != null) {
            // display current location
            TextView txtCurrentLocation = (TextView) findViewById(R.id.txtCustomLocation);
            txtCurrentLocation.setText(mCurrentLocation.getAddress());
            TextView txtLocationDescription = (TextView) findViewById(R.id.txtLocationDescription);
            txtLocationDescription.setText(getString(R.string.current_location));
        }
    }

    private void displayCustomLocation () {
        // Setting the flag first blocks displayCurrentLocation until the text is cleared again.
        isCustomLocationDisplayed = true;
        // display custom location
        TextView txtCustomLocation = (TextView) findViewById(R.id.txtCustomLocation);
        txtCustomLocation.setText(mQuery);
        TextView txtLocationDescription = (TextView) findViewById(R.id.txtLocationDescription);
        txtLocationDescription.setText(getString(R.string.custom_location));
    }

    private void doGetGeocoderLocation (android.location.Location location) {
        // cancel(true) interrupts the older task, and a cancelled AsyncTask does not run
        // onPostExecute, so its result is not displayed.
        if (mGetAddressTask != null) {
            mGetAddressTask.cancel(true);
            mGetAddressTask = null;
        }
        // Offline, no lookup starts and mCurrentLocation keeps its previous value.
        if (!NetworkUtils.isOn(this)) {
            SpanToast.showText(this, R.string.no_internet);
        } else {
            mGetAddressTask = new GetGeocoderAddressTask();
            mGetAddressTask.execute(location);
        }
    }

    private void onHolderLocationClick () {
        if (isCustomLocationDisplayed) {
            Location customLocation = new Location();
            customLocation.setAddress(mQuery);
            handleChooseLocation(customLocation, true);
        } else {
            if (mCurrentLocation != null) {
                handleChooseLocation(mCurrentLocation, false);
            }
        }
    }

    /**
     * Reverse-geocodes a platform fix into the app's Location, stores it in mCurrentLocation and
     * refreshes the holder on the main thread.
     */
    private class GetGeocoderAddressTask extends AsyncTask<android.location.Location, Void, Location> {

        @Override
        protected Location doInBackground (android.location.Location... locations) {
            // Only the first argument is used, and it is null when no last fix existed.
            android.location.Location lastLocation = locations[0];
            if (lastLocation != null) {
                double latitude = lastLocation.getLatitude();
                double longitude = lastLocation.getLongitude();
                Address geoAddress = LocationUtils.decodeAddress(latitude, longitude, SearchLocationActivity.this);
                if (geoAddress != null) {
                    mCurrentLocation = new Location();
                    StringBuilder streetBuilder = new StringBuilder();
                    // getMaxAddressLineIndex() returns the last valid index
                    for (int i = 0; i <= geoAddress.getMaxAddressLineIndex(); i++) {
                        if (i == 0) {
                            streetBuilder.append(geoAddress.getAddressLine(i));
                        } else {
                            streetBuilder.append(", ").append(geoAddress.getAddressLine(i));
                        }
                    }
                    mCurrentLocation.setAddress(streetBuilder.toString());
                    mCurrentLocation.setCity(geoAddress.getLocality());
                    // Coordinates come from the geocoder's Address, not directly from the raw fix.
                    mCurrentLocation.setLatitude(geoAddress.getLatitude());
                    mCurrentLocation.setLongitude(geoAddress.getLongitude());
                    mCurrentLocation.setQuery(streetBuilder.toString());
                    // The field is assigned on the background thread; onPostExecute then reads it
                    // through displayCurrentLocation.
                    return mCurrentLocation;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute (Location location) {
            // A null result leaves the holder unchanged.
            if (location != null) {
                displayCurrentLocation();
            }
        }
    }

}
