/*
 * Lets the user pick a start, a destination and up to three via stops, fetches the route distance
 * for them, and returns the distance, unit, round-trip flag and ordered locations to the caller.
 * fillView fills the screen from intent extras. Each location pick opens SearchLocationActivity,
 * and the mode and index stored before that launch tell handleSearchResult where the picked
 * location belongs. Each route change calls doGetDistance, whose reply sets mCurrentDistance and
 * the route polyline. mCurrentDistance is shared by the round-trip switch, the distance field and
 * the save step, and both the switch and the reply apply the round-trip doubling to it.
 */
package nl.calteria.Declaree.ui.activity;

import android.app.ActionBar;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nl.calteria.Declaree.Preferences;
import nl.calteria.Declaree.R;
import nl.calteria.Declaree.model.client.GetDistanceResponse;
import nl.calteria.Declaree.model.client.HttpRequest;
import nl.calteria.Declaree.model.data.Settings;
import nl.calteria.Declaree.model.data.User;
import nl.calteria.Declaree.model.data.bill.Location;
import nl.calteria.Declaree.model.data.bill.Units;
import nl.calteria.Declaree.model.data.json.JsonConverter;
import nl.calteria.Declaree.ui.dialog.MessageDialog;
import nl.calteria.Declaree.ui.listeners.LeftSwipeDetectorTouchListener;
import nl.calteria.Declaree.utils.KeyboardUtils;
import nl.calteria.Declaree.utils.NetworkUtils;
import nl.calteria.Declaree.utils.SpanToast;
import nl.calteria.Declaree.utils.SpanUtils;
import nl.calteria.Declaree.utils.log.L;

public class DistanceActivity extends SyncHandleActivity implements View.OnClickListener {

    public static final int REQUEST_CODE = 3784;
    public static final String EXTRA_MODE = "extra_mode";
    public static final String EXTRA_LOCATION = "extra_location";
    /**
     * MODE_SIMPLE picks go with INDEX_FROM or INDEX_TO, while MODE_ADDITIONAL picks carry a via
     * row's position in the holder as their index.
     */
    public static final int MODE_SIMPLE = 1000;
    public static final int MODE_ADDITIONAL = 2000;
    public static final int INDEX_FROM = 1;
    public static final int INDEX_TO = 2;

    /**
     * Factor for kilometres to miles, so 10 km becomes about 6.21 miles, and dividing by it goes
     * back from miles to kilometres.
     */
    private final float KM_TO_MILES = 0.62137f;
    /**
     * Upper limit on via-destination rows, enforced by disabling the add button once the holder
     * has this many children.
     */
    private final int mMaxViewCount = 3;

    /**
     * Set by startSearchLocationActivity before the search screen opens and read by
     * handleSearchResult when it returns, so a picked location lands in the slot that was tapped.
     */
    private int mCurrentMode = 0;
    private int mCurrentViewIndex = 0;

    private int mCurrentUnit = 0;
    /**
     * Held in the unit given by mCurrentUnit; zero or less means no usable distance, and the
     * switch, the unit change and the save check all test for that.
     */
    private double mCurrentDistance = 0;

    private Location mLocationFrom;
    private Location mLocationTo;
    /**
     * Kept in the same order as the via rows that hold a location, because getLocationsToCalculate
     * and handleSaveClick send them to the server and caller in this order.
     */
    private List<Location> mViaLocationList = new ArrayList<Location>();
    /**
     * Route geometry from the last successful distance reply; while it is null, the route view is
     * given the raw locations instead.
     */
    private String mDirectionsPolyline = null;
    private LatLng mNortheast = null, mSouthwest = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_distance);

        // Order matters: initView sets the default unit from settings before fillView reads the
        // intent's unit on top of it.
        initActionBar();
        initView();
        fillView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Must match the request code used in startSearchLocationActivity.
        if (requestCode == SearchLocationActivity.REQUEST_CODE)
            if (resultCode == RESULT_OK && data != null)
                handleSearchResult(data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        // Returns the result of onPrepareOptionsMenu, so the menu is shown as long as that call
        // returns true.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = true;
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Going up closes the screen without setResult, so the caller receives no data.
                finish();
                break;
            case R.id.actionSave:
                handleSaveClick();
                break;
            default:
                result = super.onOptionsItemSelected(menuItem);
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fromHolder:
                startSearchLocationActivity(MODE_SIMPLE, INDEX_FROM);
                break;
            case R.id.toHolder:
                startSearchLocationActivity(MODE_SIMPLE, INDEX_TO);
                break;
            case R.id.btnAddDestination:
                handleAddDestinationClick(v);
                break;
            case R.id.btnViewRoute:
                onBtnViewRouteClick();
                break;
            default:
                break;
        }
    }

    private void initView() {
        Intent intent = getIntent();
        // The intent's mode defaults to view mode when the extra is absent, and only add mode
        // wires up the route button.
        int mode = intent.getIntExtra(EXTRA_MODE, BaseExpenseActivity.MODE_VIEW);
        // the route button is only offered in mode 3
        if (mode == BaseExpenseActivity.MODE_ADD) {
            View btnViewRoute = findViewById(R.id.btnViewRoute);
            btnViewRoute.setOnClickListener(this);
            // Starts disabled and is enabled later by displayDistance or fillView once a positive
            // distance or a complete route exists.
            btnViewRoute.setEnabled(false);
            btnViewRoute.setVisibility(View.VISIBLE);
        }

        KeyboardUtils.hideKeyboard(this);
        User user = Preferences.getUser(this);
        Settings settings = user.getSettings();
        // fillView runs after this and overwrites the unit with "extra_unit" when the intent has
        // one, so the intent value wins over the settings default.
        mCurrentUnit = settings.getDefaultMileageUnit();
        findViewById(R.id.btnAddDestination).setOnClickListener(this);
        findViewById(R.id.fromHolder).setOnClickListener(this);
        findViewById(R.id.toHolder).setOnClickListener(this);

        Switch switcher = (Switch) findViewById(R.id.switchRoundTrip);
        switcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // With no distance, doubling or halving would change nothing, so the shown value
                // is left alone.
                if (mCurrentDistance <= 0)
                    return;

                if (checked)
                    mCurrentDistance = mCurrentDistance * 2;
                else
                    mCurrentDistance = mCurrentDistance / 2.0d;
                displayDistance(mCurrentDistance);
            }
        });

        initUnitsView();

        final EditText editDistance = (EditText) findViewById(R.id.editDistance);
        // When settings fix the mileage distance, the field cannot be typed in, and only the
        // server reply or the intent sets the value.
        editDistance.setEnabled(!settings.isMileageDistanceFixed());
        editDistance.addTextChangedListener(new TextWatcher() {

            // Parses with the device locale, matching displayDistance's DecimalFormat, so a shown
            // value such as "1.234,50" in a comma-decimal locale parses back to 1234.5.
            NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Also runs after displayDistance calls setText, so mCurrentDistance is replaced
                // by the two-decimal value on screen, for example 7.767 becomes 7.77.
                String sDistance = s.toString();
                // An emptied field keeps the previous distance rather than resetting it to zero.
                if (sDistance.length() == 0)
                    return;
                try {
                    mCurrentDistance = numberFormat.parse(sDistance).doubleValue();
                } catch (ParseException e) {
                    L.v(e.toString());
                }
            }
        });
        editDistance.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false lets the EditText handle the touch as usual, so focus is only
                // made possible in touch mode once the user taps it.
                editDistance.setFocusableInTouchMode(true);
                return false;
            }
        });
    }

    private void fillView() {
        final Intent intent = getIntent();
        List<Location> locations = intent.getParcelableArrayListExtra("extra_locations");
        mCurrentUnit = intent.getIntExtra("extra_unit", mCurrentUnit);
        updateUnitView(Units.valueOf(mCurrentUnit).getUnitName());
        if (locations != null && !locations.isEmpty()) {
            boolean isRoundTrip = intent.getBooleanExtra("extra_roundtrip", false);
            Switch roundTripSwitch = (Switch) findViewById(R.id.switchRoundTrip);
            roundTripSwitch.setChecked(isRoundTrip);

            // Taken as stored and not doubled here, because the round-trip switch above was set
            // before mCurrentDistance got its value and so its listener saw the old value.
            mCurrentDistance = intent.getDoubleExtra("extra_distance", 0);
            displayDistance(mCurrentDistance);

            if (locations.size() > 1) {
                int count = locations.size();
                List<Location> viaLocations = new ArrayList<Location>();
                for (Location location : locations) {
                    // Order 1 marks the start and the highest order, equal to the list size, marks
                    // the destination. With four locations, orders 2 and 3 become via stops.
                    if (location.getOrder() == 1) {
                        mLocationFrom = location;
                        final TextView txtFrom = (TextView) findViewById(R.id.txtFrom);
                        txtFrom.setText(mLocationFrom.getAddressToDisplay());
                    } else if (location.getOrder() == count) {
                        mLocationTo = location;
                        final TextView txtTo = (TextView) findViewById(R.id.txtTo);
                        txtTo.setText(mLocationTo.getAddressToDisplay());
                    } else {
                        viaLocations.add(location);
                    }
                }

                if (viaLocations != null && !viaLocations.isEmpty()) {
                    final LinearLayout holderViaDestination = (LinearLayout) findViewById(R.id.holderAdditinalDestination);
                    for (Location viaLocation : viaLocations) {
                        View view = getLayoutInflater().inflate(R.layout.view_via_destination, null);
                        // Called before addView, so each row's tag is its position: 0, 1, 2 in
                        // load order.
                        initViaDestinationView(holderViaDestination, view);
                        final TextView txtLocation = (TextView) view.findViewById(R.id.txtLocationName);
                        txtLocation.setText(viaLocation.getAddressToDisplay());
                        // The Location is stored on the text view, while the row view itself holds
                        // its Integer position. The delete and search handlers read these two
                        // different tags.
                        txtLocation.setTag(viaLocation);
                        holderViaDestination.addView(view);
                    }
                    // As after adding rows by hand, a full holder disables the add button.
                    if (holderViaDestination.getChildCount() == mMaxViewCount)
                        findViewById(R.id.btnAddDestination).setEnabled(false);
                    mViaLocationList.addAll(viaLocations);
                }
            } else {
                // With a single location, only the start is filled and the destination stays empty
                // until the user picks one.
                mLocationFrom = locations.get(0);
                final TextView txtFrom = (TextView) findViewById(R.id.txtFrom);
                txtFrom.setText(mLocationFrom.getAddressToDisplay());
            }

            // The route button is enabled only when the start and the destination have coordinates
            // other than (0, 0). Any via stop at (0, 0) returns early and leaves the button as
            // displayDistance set it.
            if (mLocationFrom != null && mLocationTo != null &&
                    (mLocationFrom.getLatitude() != 0 || mLocationFrom.getLongitude() != 0) &&
                    (mLocationTo.getLatitude() != 0 || mLocationTo.getLongitude() != 0) && mViaLocationList != null) {
                for (Location location : mViaLocationList) {
                    if (location.getLatitude() == 0 && location.getLongitude() == 0)
                        return;
                }
                findViewById(R.id.btnViewRoute).setEnabled(true);
            }
        } else {
            findViewById(R.id.btnViewRoute).setEnabled(false);
        }
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(SpanUtils.createSizeSpan(this, R.string.distance, R.dimen.text_big));
    }

    private void initUnitsView() {
        Units[] units = Units.values();
        Units currentUnit;
        // An index of 0 or one past the array falls back to the first unit, and only indexes 1 up
        // to length minus 1 are looked up directly.
        if (mCurrentUnit < units.length && mCurrentUnit > 0)
            currentUnit = units[mCurrentUnit];
        else
            currentUnit = units[0];
        updateUnitView(currentUnit.getUnitName());
    }

    private void changeDistanceValue(Units unit) {
        int newUnit = unit.getIndex();
        if (mCurrentUnit != newUnit) {
            // Converts the stored distance into the new unit before switching, for example 10
            // miles divided by 0.62137 gives about 16.09 km.
            if (newUnit == Units.Index.kilometres) {
                mCurrentDistance = mCurrentDistance / KM_TO_MILES;
                mCurrentUnit = Units.Index.kilometres;
            } else if (unit.getIndex() == Units.Index.miles) {
                mCurrentDistance = mCurrentDistance * KM_TO_MILES;
                mCurrentUnit = Units.Index.miles;
            }
            // A zero distance is not redrawn, so the field keeps whatever text it had.
            if (mCurrentDistance <= 0)
                return;
            displayDistance(mCurrentDistance);
        }
    }

    private void displayDistance(double distance) {
        // The route button follows the distance: zero or less disables it, so a custom location,
        // which sends 0 here, also disables it.
        if (distance > 0)
            findViewById(R.id.btnViewRoute).setEnabled(true);
        else
            findViewById(R.id.btnViewRoute).setEnabled(false);
        EditText editDistance = (EditText) findViewById(R.id.editDistance);
        // Always two decimals with grouping, for example 1234.5 shows as 1,234.50 in an English
        // locale.
        DecimalFormat df = new DecimalFormat("#,##0.00");
        editDistance.setText(df.format(distance));
    }

    private void updateUnitView(String sUnit) {
        TextView txtUnit = (TextView) findViewById(R.id.txtUnit);
        txtUnit.setText(sUnit);
    }

    private void handleAddDestinationClick(View btnAddDestination) {
        View view = getLayoutInflater().inflate(R.layout.view_via_destination, null);
        final LinearLayout holderViaDestination = (LinearLayout) findViewById(R.id.holderAdditinalDestination);
        initViaDestinationView(holderViaDestination, view);
        holderViaDestination.addView(view);
        // Compares the child count after adding, so the third row turns the button off.
        if (holderViaDestination.getChildCount() == mMaxViewCount)
            btnAddDestination.setEnabled(false);
    }

    private void initViaDestinationView(final LinearLayout holderViaDestination, final View viaDestination) {
        // The child count before adding is the position this row will take.
        final int viewIndex = holderViaDestination.getChildCount();
        // The touch listener is given this activity as its argument.
        viaDestination.setOnTouchListener(new LeftSwipeDetectorTouchListener(this));
        viaDestination.setTag(viewIndex);
        // Reads the row's current tag at click time rather than viewIndex, so renumbering after
        // deletes sends the right position.
        viaDestination.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSearchLocationActivity(MODE_ADDITIONAL, (Integer) view.getTag());
            }
        });
        View btnDelete = viaDestination.findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shifts the tags of later rows down by one so they keep matching their positions.
                // Deleting row 0 of three retags rows 1 and 2 as 0 and 1. The row's position is
                // read now, as earlier deletes may have moved it since it was added.
                for (int i = holderViaDestination.indexOfChild(viaDestination) + 1; i < holderViaDestination.getChildCount(); i++)
                    holderViaDestination.getChildAt(i).setTag(i - 1);
                view.setVisibility(View.GONE);
                holderViaDestination.removeView(viaDestination);
                // Removing a row always leaves room for another, so the add button is enabled
                // again.
                findViewById(R.id.btnAddDestination).setEnabled(true);
                final TextView txtLocation = (TextView) viaDestination.findViewById(R.id.txtLocationName);
                Location loc = (Location) txtLocation.getTag();
                mViaLocationList.remove(loc);
                // The distance is fetched again without the deleted stop.
                doGetDistance();
            }
        });
    }

    private void handleSearchResult(final Intent data) {
        Location location = data.getParcelableExtra(EXTRA_LOCATION);
        if (location != null) {
            if (mCurrentMode == MODE_ADDITIONAL) {
                final LinearLayout holderLocation = (LinearLayout) findViewById(R.id.holderAdditinalDestination);
                // mCurrentViewIndex is the row's position tag as set by its click handler.
                final View view = holderLocation.getChildAt(mCurrentViewIndex);
                final TextView textLocation = (TextView) view.findViewById(R.id.txtLocationName);

                Location wasLocation = (Location) textLocation.getTag();
                // Picking again for a filled row replaces its old location in the list instead of
                // adding a second one.
                if (wasLocation != null)
                    mViaLocationList.remove(wasLocation);

                textLocation.setTag(location);
                textLocation.setText(location.getAddressToDisplay());

                // Row 0 is the first via stop after the start, so it gets order 2. handleSaveClick
                // assigns the final orders again on save.
                location.setOrder(mCurrentViewIndex + 2);
                // The list keeps the rows' order: the location goes after those of the rows above.
                int listIndex = 0;
                // Only rows above that already hold a location take a list slot. With rows 0 and 2
                // filled and row 1 picked, listIndex is 1.
                for (int i = 0; i < mCurrentViewIndex; i++) {
                    if (holderLocation.getChildAt(i).findViewById(R.id.txtLocationName).getTag() != null)
                        listIndex++;
                }
                mViaLocationList.add(listIndex, location);
            } else {
                if (mCurrentViewIndex == INDEX_FROM) {
                    final TextView textFrom = (TextView) findViewById(R.id.txtFrom);
                    textFrom.setText(location.getAddressToDisplay());
                    mLocationFrom = location;
                } else {
                    final TextView textTo = (TextView) findViewById(R.id.txtTo);
                    textTo.setText(location.getAddressToDisplay());
                    mLocationTo = location;
                }
            }
            // Every accepted pick, of any kind, triggers a new distance fetch.
            doGetDistance();
        }
    }

    private void doGetDistance() {
        // Offline, the old distance stays and only a toast is shown.
        if (NetworkUtils.isOn(this)) {
            List<Location> locations = getLocationsToCalculate();
            for (Location location : locations) {
                // A custom location cannot be routed, so the distance is set to 0.00 and no
                // request is sent.
                if (location.isCustomLocation()) {
                    displayDistance(0);
                    return;
                }
            }

            // One location or none gives no route, so nothing is requested.
            if (locations.size() > 1) {
                HttpRequest.make(this).getDistance(locations, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        GetDistanceResponse response = JsonConverter.newGetDistanceResponse(result);
                        // The reply gives metres. For example, 12500 m becomes 12.5 km, which is
                        // about 7.77 miles in miles mode and about 15.53 when the round-trip
                        // switch is on.
                        if (response.distance >= 0) {
                            mCurrentDistance = response.distance / 1000.0;
                            if (mCurrentUnit == Units.Index.miles)
                                mCurrentDistance = mCurrentDistance * KM_TO_MILES;
                            Switch roundTripSwitch = (Switch) findViewById(R.id.switchRoundTrip);
                            if (roundTripSwitch.isChecked())
                                mCurrentDistance = mCurrentDistance * 2;
                            displayDistance(mCurrentDistance);

                            mDirectionsPolyline = response.polyline;
                            mNortheast = response.northeast;
                            mSouthwest = response.southwest;
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        L.v("error - " + error.toString());
                    }
                });
            }
        } else {
            SpanToast.showText(this, R.string.no_internet);
        }
    }

    /**
     * Builds start, via stops, then destination, skipping any end that is not picked yet, so the
     * list can have fewer than two entries.
     */
    private List<Location> getLocationsToCalculate() {
        List<Location> locationList = new ArrayList<Location>();
        if (mLocationFrom != null)
            locationList.add(mLocationFrom);
        if (mViaLocationList != null && !mViaLocationList.isEmpty())
            locationList.addAll(mViaLocationList);
        if (mLocationTo != null)
            locationList.add(mLocationTo);
        return locationList;
    }

    private void handleSaveClick() {
        // Validation checks the text views. A non-empty start or destination text comes from a
        // picked location, so mLocationFrom and mLocationTo are set past this point.
        if (!isFieldsValid())
            return;
        Switch roundTripSwitcher = (Switch) findViewById(R.id.switchRoundTrip);

        ArrayList<Location> locations = new ArrayList<Location>();

        // The start gets order 1, the via stops 2 onwards in list order, and the destination the
        // via count plus 2, for example 4 with two via stops. This matches fillView's rule that the
        // highest order is the destination.
        mLocationFrom.setOrder(1);
        locations.add(mLocationFrom);
        for (Location viaLocation : mViaLocationList) {
            viaLocation.setOrder(locations.size() + 1);
            locations.add(viaLocation);
        }
        mLocationTo.setOrder(locations.size() + 1);
        locations.add(mLocationTo);
        // Locations without a query get their address as the query.
        for (Location location : locations) {
            if (location.getQuery() == null || location.getQuery().isEmpty()) {
                location.setQuery(location.getAddress());
            }
        }

        Intent data = new Intent();
        // These extra keys are the ones fillView reads, so passing this result back in as the
        // intent brings the screen back to the same state.
        data.putExtra("extra_distance", mCurrentDistance);
        data.putExtra("extra_unit", mCurrentUnit);
        data.putExtra("extra_roundtrip", roundTripSwitcher.isChecked());
        data.putParcelableArrayListExtra("extra_locations", locations);
        setResult(RESULT_OK, data);
        finish();
    }

    private boolean isFieldsValid() {
        final TextView txtFrom = (TextView) findViewById(R.id.txtFrom);
        // The checks run in a fixed order: start, destination, each via row, then the distance,
        // and the first failure decides which dialog is shown.
        if (txtFrom.getText().toString().isEmpty()) {
            showMessageDialog(getString(R.string.missing_locations), getString(R.string.missing_locations_dialog_message));
            return false;
        }

        final TextView txtTo = (TextView) findViewById(R.id.txtTo);
        if (txtTo.getText().toString().isEmpty()) {
            showMessageDialog(getString(R.string.missing_locations), getString(R.string.missing_locations_dialog_message));
            return false;
        }

        final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.holderAdditinalDestination);
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            final View view = linearLayout.getChildAt(i);
            final TextView txtLocation = (TextView) view.findViewById(R.id.txtLocationName);
            if (txtLocation.getText().toString().isEmpty()) {
                showMessageDialog(getString(R.string.missing_locations), getString(R.string.missing_locations_dialog_message));
                return false;
            }
        }

        // Only a positive distance is checked here, whatever the dialog text says about a minimum.
        if (mCurrentDistance <= 0) {
            showMessageDialog(getString(R.string.distance_too_short), getString(R.string.distance_should_be_0_5_at_least));
            return false;
        }

        return true;
    }

    private void showMessageDialog(String title, String message) {
        DialogFragment dialog = new MessageDialog.Builder()
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok))
                .build();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(dialog, "MessageDialog");
        // Allowing state loss keeps the commit from throwing if the activity state was already
        // saved when validation fails.
        ft.commitAllowingStateLoss();
    }

    private void startSearchLocationActivity(int mode, int index) {
        // Hides the keyboard before the search screen opens, then stores mode and index for
        // handleSearchResult to read.
        KeyboardUtils.hideKeyboard(this, findViewById(R.id.editDistance));
        mCurrentMode = mode;
        mCurrentViewIndex = index;
        Intent intent = new Intent(this, SearchLocationActivity.class);
        startActivityForResult(intent, SearchLocationActivity.REQUEST_CODE);
    }

    private void onBtnViewRouteClick() {
        final Intent intent = new Intent(this, DirectionsActivity.class);
        if (mDirectionsPolyline != null) {
            intent.putExtra(DirectionsActivity.EXTRA_POLYLINE, mDirectionsPolyline);
            intent.putExtra(DirectionsActivity.EXTRA_NORTHEAST, mNortheast);
            intent.putExtra(DirectionsActivity.EXTRA_SOUTHWEST, mSouthwest);
        } else {
            // The cast works because getLocationsToCalculate builds an ArrayList.
            intent.putParcelableArrayListExtra(DirectionsActivity.EXTRA_LOCATIONS, (ArrayList<Location>) getLocationsToCalculate());
        }
        startActivity(intent);
    }
}
