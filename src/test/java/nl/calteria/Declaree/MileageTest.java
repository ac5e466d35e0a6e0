/*
 * Tests mileage expenses through the chain of screens the app opens: Home's add dialog,
 * MileageActivity, DistanceActivity, SearchLocationActivity, the date picker, the rates list and
 * the route map. runForResult is the hinge: it takes the intent the caller just started for a
 * result, builds that activity, lets the test act on it, waits for it to finish and delivers its
 * result back to the caller, so screens nest as they would on a device. pick layers place searches
 * on top of it, and the remaining helpers click dialog buttons and picker cells and read stored
 * bills back from BillDAO. State shared across a test is the TestServer, Preferences and the local
 * database; tearDown waits for outstanding server requests. Expected distances are the sums of the
 * great-circle legs named in the comments.
 */
package nl.calteria.Declaree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.timessquare.CalendarCellView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import nl.calteria.Declaree.db.dao.BillDAO;
import nl.calteria.Declaree.db.dao.LocationDAO;
import nl.calteria.Declaree.model.data.User;
import nl.calteria.Declaree.model.data.bill.Bill;
import nl.calteria.Declaree.model.data.bill.Location;
import nl.calteria.Declaree.model.data.json.JsonConverter;
import nl.calteria.Declaree.service.SyncDataService;
import nl.calteria.Declaree.ui.activity.DatePickerActivity;
import nl.calteria.Declaree.ui.activity.DirectionsActivity;
import nl.calteria.Declaree.ui.activity.DistanceActivity;
import nl.calteria.Declaree.ui.activity.MainActivity;
import nl.calteria.Declaree.ui.activity.MileageActivity;
import nl.calteria.Declaree.ui.activity.SearchLocationActivity;
import nl.calteria.Declaree.ui.activity.SettingsListActivity;

import static nl.calteria.Declaree.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The geocoder is shadowed by ShadowPlacesGeocoder, so place searches and the current-location
 * name come from the test shadow rather than a real service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlacesGeocoder.class)
public class MileageTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        TestServer.finishRequests();
    }

    @Test
    public void tripBetweenTwoPlacesGetsTheServersDistanceAndTheChosenRate() throws Exception {
        MileageActivity mileage = newMileageFromHome();
        assertEquals("Car, per kilometre", text(mileage, R.id.txtMileageRate));

        // At the kilometre rate 0.19 used in these tests, 35.24 km gives 35.24 × 0.19 = 6.6956,
        // shown as 6.70.
        mileage.findViewById(R.id.distanceHolder).performClick();
        runForResult(mileage, DistanceActivity.class, distance -> {
            pick(distance, distance.findViewById(R.id.fromHolder), "Amsterdam", "Amsterdam");
            pick(distance, distance.findViewById(R.id.toHolder), "Utrecht", "Utrecht");
            // The great-circle distance between the two stations of test-data.json, 35 239 m.
            waitFor(() -> text(distance, R.id.editDistance).equals("35.24"));
            assertEquals("Amsterdam Centraal, Amsterdam", text(distance, R.id.txtFrom));
            shadowOf(distance).clickMenuItem(R.id.actionSave);
        });
        assertEquals("35.24 km", text(mileage, R.id.txtDistance));
        assertEquals("6.70", text(mileage, R.id.txtAmount));

        // Picking the second rate switches to miles: the same 35 239 m is 35.239 / 1.609344 ≈
        // 21.897 mi, shown as 21.90, and the amount is recomputed from that distance.
        mileage.findViewById(R.id.linMileageRate).performClick();
        runForResult(mileage, SettingsListActivity.class, rates -> {
            ListView list = rates.findViewById(R.id.list);
            assertEquals(2, list.getAdapter().getCount());
            shadowOf(list).performItemClick(1);
        });
        assertEquals("Car, per mile", text(mileage, R.id.txtMileageRate));
        assertEquals("21.90 mi", text(mileage, R.id.txtDistance));
        assertEquals("6.79", text(mileage, R.id.txtAmount));

        saveAs(mileage, "Trip to Utrecht");
        // The stored bill must carry the per-mile amount, not the 6.70 computed before the rate
        // changed.
        assertEquals(6.79, storedBills("Trip to Utrecht").get(0).getAmount(), 0);

        // The save starts the sync, which sends the trip; the server prices it at the rate too.
        Robolectric.buildService(SyncDataService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 0);
        // Once the answer is in, the app keeps the server's copy, under the server's id.
        waitFor(() -> storedBills("Trip to Utrecht").get(0).getId() > 0);
        long id = storedBills("Trip to Utrecht").get(0).getId();
        // expenses() is what the server holds; the loop keeps the entry whose id matches the
        // stored bill, so if none matches sent stays null and the next line fails.
        JSONArray expenses = TestServer.start().expenses();
        JSONObject sent = null;
        for (int i = 0; i < expenses.length(); i++) {
            sent = expenses.getJSONObject(i).getLong("id") == id ? expenses.getJSONObject(i) : sent;
        }
        assertEquals("Trip to Utrecht", sent.getString("description"));
        assertEquals(2, sent.getJSONObject("mileage_rate").getInt("id"));
        assertEquals(21.897, sent.getDouble("distance"), 0.001);
        assertEquals(6.79, sent.getDouble("amount"), 0.005);
        // Index 1 of locations is the destination of this two-stop trip, sent with its address and
        // coordinates.
        JSONObject to = sent.getJSONArray("locations").getJSONObject(1);
        assertEquals("Utrecht Centraal, Utrecht", to.getString("address"));
        assertEquals(52.0894, to.getDouble("latitude"), 1e-6);
    }

    @Test
    public void twoDatesGiveTwoExpenses() throws Exception {
        MileageActivity mileage = newMileageFromHome();
        typeTrip(mileage);
        assertEquals("2.28", text(mileage, R.id.txtAmount));

        // Choosing day 2 when today is the 1st, and day 1 otherwise, always gives a second date in
        // the same month that differs from today.
        Calendar today = Calendar.getInstance();
        Calendar other = (Calendar) today.clone();
        other.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);
        mileage.findViewById(R.id.txtDate).performClick();
        runForResult(mileage, DatePickerActivity.class, picker -> {
            waitFor(() -> picker.findViewById(R.id.pickerView).getVisibility() == View.VISIBLE);
            clickDay(picker.findViewById(R.id.pickerView), other);
            shadowOf(picker).clickMenuItem(R.id.actionSave);
            // Saving the picker with two dates asks for confirmation in a MessageDialog, which
            // must be accepted before the picker finishes.
            clickDialogButton(picker, AlertDialog.BUTTON_POSITIVE);
        });
        assertEquals("Multiple", text(mileage, R.id.txtDate));

        saveAs(mileage, "Two day visit");
        List<Bill> bills = storedBills("Two day visit");
        // Each picked date becomes its own bill with the full 12 × 0.19 = 2.28 amount, so the set
        // of days must equal exactly today and the other day.
        assertEquals(2, bills.size());
        Set<Integer> days = new HashSet<>();
        for (Bill bill : bills) {
            assertEquals(2.28, bill.getAmount(), 0.001);
            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(bill.getExpenseDate());
            days.add(date.get(Calendar.DAY_OF_MONTH));
        }
        assertEquals(Set.of(today.get(Calendar.DAY_OF_MONTH), other.get(Calendar.DAY_OF_MONTH)), days);
    }

    @Test
    public void distanceBelowHalfIsRefusedAndTheBillStays() throws Exception {
        TestServer.logIn();
        // The bill is built from JSON with a 12 km distance at rate 0.19 and two typed addresses
        // without coordinates, then stored so the screen reopens an existing expense.
        Bill stored = JsonConverter.newBill("{\"id\":" + Bill.createLocalId() + ",\"type\":1,\"description\":\"Short hop\","
                + "\"distance\":12,\"unit\":0,\"amount\":2.28,\"sync_status\":0,\"report_id\":-10,"
                + "\"mileage_rate\":{\"id\":1,\"name\":\"Car, per kilometre\",\"unit\":0,\"rate\":0.19},"
                + "\"locations\":[{\"order\":1,\"address\":\"Home office\"},{\"order\":2,\"address\":\"Client site\"}]}");
        BillDAO.save(stored);
        // As BillListActivity opens a mileage expense.
        Intent open = new Intent(app, MileageActivity.class).putExtra("EXTRAS_MODE", 1)
                .putExtra("EXTRAS_BILL", JsonConverter.newBillWithReport(stored).toString());
        MileageActivity mileage = Robolectric.buildActivity(MileageActivity.class, open).setup().get();
        // The reopened expense starts read-only, so actionEdit is needed before the distance row
        // can be changed.
        shadowOf(mileage).clickMenuItem(R.id.actionEdit);

        mileage.findViewById(R.id.distanceHolder).performClick();
        runForResult(mileage, DistanceActivity.class, distance -> {
            assertEquals("Client site", text(distance, R.id.txtTo));
            assertEquals("12.00", text(distance, R.id.editDistance));
            ((TextView) distance.findViewById(R.id.editDistance)).setText("0.3");
            shadowOf(distance).clickMenuItem(R.id.actionSave);
        });
        assertEquals("0.30 km", text(mileage, R.id.txtDistance));

        // Saving 0.30 km raises a refusal dialog; its positive button is clicked, and the dialog's
        // title is checked after the click.
        shadowOf(mileage).clickMenuItem(R.id.actionSave);
        AlertDialog refused = clickDialogButton(mileage, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Distance too short", shadowOf(refused).getTitle().toString());
        // settle makes sure any save queued on the AsyncTask executor has run before the stored
        // distance is checked, so an unchanged 12 proves nothing was written.
        settle();
        assertFalse(mileage.isFinishing());
        Bill kept = BillDAO.getBillById(stored.getId());
        assertNotNull(kept);
        assertEquals(12, kept.getDistance(), 0.001);

        // The delete confirmation's OK does delete.
        mileage.findViewById(R.id.txtRemoveExpense).performClick();
        // Deleting finishes asynchronously, so the test waits for finishing and then expects
        // result code 1013 and the bill gone from the database.
        clickDialogButton(mileage, AlertDialog.BUTTON_POSITIVE);
        waitFor(mileage::isFinishing);
        assertEquals(1013, shadowOf(mileage).getResultCode());
        assertNull(BillDAO.getBillById(stored.getId()));
    }

    @Test
    public void roundTripFromTheCurrentLocationViaAStopIsDrawnOnTheMap() throws Exception {
        // A fix at Rotterdam Centraal, which the device geocoder names; Utrecht is in the history.
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        // The last known fix is set before the mileage screen exists so the search can offer it as
        // the current location.
        fix.setLatitude(51.9249);
        fix.setLongitude(4.469);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        MileageActivity mileage = newMileageFromHome();
        // Utrecht is saved to the location history with coordinates, so picking it without typing
        // finds it in the history list.
        Location earlier = new Location();
        earlier.setAddress("Utrecht Centraal, Utrecht");
        earlier.setLatitude(52.0894);
        earlier.setLongitude(5.1101);
        LocationDAO.saveOrUpdate(earlier);

        mileage.findViewById(R.id.distanceHolder).performClick();
        runForResult(mileage, DistanceActivity.class, distance -> {
            distance.findViewById(R.id.fromHolder).performClick();
            runForResult(distance, SearchLocationActivity.class, search -> {
                waitFor(() -> text(search, R.id.txtLocationDescription).equals("Current location"));
                assertEquals("Rotterdam Centraal", text(search, R.id.txtCustomLocation));
                search.findViewById(R.id.holderLocation).performClick();
            });
            distance.findViewById(R.id.btnAddDestination).performClick();
            ViewGroup vias = distance.findViewById(R.id.holderAdditinalDestination);
            pick(distance, vias.getChildAt(0), null, "Utrecht");
            pick(distance, distance.findViewById(R.id.toHolder), "Amsterdam", "Amsterdam");
            // Rotterdam - Utrecht 47 541 m, Utrecht - Amsterdam 35 239 m.
            waitFor(() -> text(distance, R.id.editDistance).equals("82.78"));
            ((Switch) distance.findViewById(R.id.switchRoundTrip)).setChecked(true);
            assertEquals("165.56", text(distance, R.id.editDistance));

            distance.findViewById(R.id.btnViewRoute).performClick();
            Intent route = shadowOf(distance).getNextStartedActivity();
            DirectionsActivity map = Robolectric.buildActivity(DirectionsActivity.class, route).setup().get();
            GoogleMap googleMap = ((MapFragment) map.getFragmentManager().findFragmentById(R.id.map)).getMap();
            List<LatLng> line = googleMap.getPolylines().get(0).getPoints();
            // The line holds the three stops in route order, Rotterdam, Utrecht, Amsterdam; the
            // camera bounds span from Rotterdam's longitude 4.469 in the southwest to Amsterdam's
            // latitude 52.3791 in the northeast.
            assertEquals(3, line.size());
            assertEquals(51.9249, line.get(0).latitude, 1e-5);
            assertEquals(5.1101, line.get(1).longitude, 1e-5);
            assertEquals(52.3791, line.get(2).latitude, 1e-5);
            CameraUpdate camera = googleMap.getCameraUpdate();
            assertEquals(52.3791, camera.bounds.northeast.latitude, 1e-5);
            assertEquals(4.469, camera.bounds.southwest.longitude, 1e-5);

            shadowOf(distance).clickMenuItem(R.id.actionSave);
        });
        assertEquals("165.56 km", text(mileage, R.id.txtDistance));

        saveAs(mileage, "Round trip via Utrecht");
        Bill bill = storedBills("Round trip via Utrecht").get(0);
        assertTrue(bill.isRoundtrip());
        List<Location> stops = bill.getLocationList();
        assertEquals(3, stops.size());
        assertEquals("Rotterdam Centraal", stops.get(0).getAddress());
        assertEquals("Utrecht Centraal, Utrecht", stops.get(1).getAddress());
        // The via stop and the destination are stored with orders 2 and 3 after the origin.
        assertEquals(2, stops.get(1).getOrder());
        assertEquals(3, stops.get(2).getOrder());
    }

    @Test
    public void viaRowLeftAfterTwoDeletesTakesThePickedPlace() {
        MileageActivity mileage = newMileageFromHome();
        mileage.findViewById(R.id.distanceHolder).performClick();
        runForResult(mileage, DistanceActivity.class, distance -> {
            ViewGroup vias = distance.findViewById(R.id.holderAdditinalDestination);
            // Three via rows are added and the first is deleted twice, leaving one row that must
            // still accept a pick after the rows above it are gone.
            for (int i = 0; i < 3; i++) {
                distance.findViewById(R.id.btnAddDestination).performClick();
            }
            vias.getChildAt(0).findViewById(R.id.btnDelete).performClick();
            vias.getChildAt(0).findViewById(R.id.btnDelete).performClick();
            pick(distance, vias.getChildAt(0), "Utrecht", "Utrecht");
            assertEquals("Utrecht Centraal, Utrecht", ((TextView) vias.getChildAt(0).findViewById(R.id.txtLocationName)).getText().toString());
            // Leaving through home discards the distance screen; only the row's own label is under
            // test.
            shadowOf(distance).clickMenuItem(android.R.id.home);
        });
    }

    @Test
    public void tripOfAUserWithoutMileageRatesKeepsItsDistance() {
        TestServer.logIn();
        User user = Preferences.getUser(app);
        // With the stored user's rates emptied, the screen has no rate to price with.
        user.getMileageRates().clear();
        Preferences.updateUser(app, user);
        // As Home opens a new mileage expense.
        Intent add = new Intent(app, MileageActivity.class).putExtra("EXTRAS_MODE", 3);
        MileageActivity mileage = Robolectric.buildActivity(MileageActivity.class, add).setup().get();
        typeTrip(mileage);
        assertEquals("12.00 km", text(mileage, R.id.txtDistance));
        // Without a rate the typed 12 km is kept and the amount stays 0.00.
        assertEquals("0.00", text(mileage, R.id.txtAmount));
    }

    @Test
    public void routeAskedForBeforeARotationIsDrawnOnTheTurnedScreen() {
        ArrayList<Location> stops = new ArrayList<>();
        for (String address : List.of("Amsterdam Centraal, Amsterdam", "Utrecht Centraal, Utrecht")) {
            Location stop = new Location();
            stop.setAddress(address);
            stops.add(stop);
        }
        // As DistanceActivity opens the route of a reopened trip.
        Intent route = new Intent(app, DirectionsActivity.class).putParcelableArrayListExtra(DirectionsActivity.EXTRA_LOCATIONS, stops);
        ActivityController<DirectionsActivity> screen;
        // The server answers once the screen has turned.
        synchronized (TestServer.start()) {
            screen = Robolectric.buildActivity(DirectionsActivity.class, route).setup();
            screen.recreate();
        }
        DirectionsActivity map = screen.get();
        GoogleMap googleMap = ((MapFragment) map.getFragmentManager().findFragmentById(R.id.map)).getMap();
        // The recreated screen must draw the route it did not ask for itself, and after idling no
        // ProgressDialog fragment may remain.
        waitFor(() -> !googleMap.getPolylines().isEmpty());
        ShadowLooper.idleMainLooper();
        assertNull(map.getFragmentManager().findFragmentByTag("ProgressDialog"));
    }

    @Test
    public void viaStopsKeepTheirRowsOrderAndOneLeftAfterADeleteIsStillAStopWhenTheRouteIsReopened() {
        MileageActivity mileage = newMileageFromHome();
        mileage.findViewById(R.id.distanceHolder).performClick();
        runForResult(mileage, DistanceActivity.class, distance -> {
            pickRouteWithTwoStops(distance);
            // Amsterdam - Utrecht 35 239 m, Utrecht - Rotterdam 47 541 m, Rotterdam - Den Haag 19 900 m.
            waitFor(() -> text(distance, R.id.editDistance).equals("102.68"));
            ((ViewGroup) distance.findViewById(R.id.holderAdditinalDestination)).getChildAt(0).findViewById(R.id.btnDelete).performClick();
            // Amsterdam - Rotterdam 58 451 m, Rotterdam - Den Haag 19 900 m.
            waitFor(() -> text(distance, R.id.editDistance).equals("78.35"));
            shadowOf(distance).clickMenuItem(R.id.actionSave);
        });

        mileage.findViewById(R.id.distanceHolder).performClick();
        runForResult(mileage, DistanceActivity.class, distance -> {
            ViewGroup vias = distance.findViewById(R.id.holderAdditinalDestination);
            // Reopening the distance screen must rebuild one via row for Rotterdam and keep Den
            // Haag as the destination.
            assertEquals(1, vias.getChildCount());
            assertEquals("Rotterdam Centraal, Rotterdam", ((TextView) vias.getChildAt(0).findViewById(R.id.txtLocationName)).getText().toString());
            assertEquals("Den Haag Centraal, Den Haag", text(distance, R.id.txtTo));
            shadowOf(distance).clickMenuItem(android.R.id.home);
        });
    }

    /** Logs in, and on Home picks "Mileage expense" in the "Add expense" dialog. */
    private MileageActivity newMileageFromHome() {
        Intent main = TestServer.logIn();
        MainActivity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        home.findViewById(R.id.btnAddBill).performClick();
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Position 2 of the add dialog must be the mileage entry; clicking it starts
        // MileageActivity, which is then built from that intent.
        assertEquals("Mileage expense", choice.getListView().getAdapter().getItem(2).toString());
        shadowOf(choice).clickOnItem(2);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MileageActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(MileageActivity.class, started).setup().get();
    }

    /** Enters a trip of 12 between two typed places: custom ones, so no route is asked for and the distance is typed. */
    private static void typeTrip(MileageActivity mileage) {
        mileage.findViewById(R.id.distanceHolder).performClick();
        runForResult(mileage, DistanceActivity.class, distance -> {
            // A null text makes pick take the typed text itself as a custom location, so no
            // coordinates exist and the distance is typed.
            pick(distance, distance.findViewById(R.id.fromHolder), "Home office", null);
            pick(distance, distance.findViewById(R.id.toHolder), "Client site", null);
            ((TextView) distance.findViewById(R.id.editDistance)).setText("12");
            shadowOf(distance).clickMenuItem(R.id.actionSave);
        });
    }

    /** Picks Amsterdam, in two new via rows Rotterdam for the second and then Utrecht for the first, and Den Haag. */
    private static void pickRouteWithTwoStops(DistanceActivity distance) {
        ViewGroup vias = distance.findViewById(R.id.holderAdditinalDestination);
        pick(distance, distance.findViewById(R.id.fromHolder), "Amsterdam", "Amsterdam");
        distance.findViewById(R.id.btnAddDestination).performClick();
        distance.findViewById(R.id.btnAddDestination).performClick();
        // The second via row is filled before the first, so saving must follow the rows' order and
        // not the order in which places were picked.
        pick(distance, vias.getChildAt(1), "Rotterdam", "Rotterdam");
        pick(distance, vias.getChildAt(0), "Utrecht", "Utrecht");
        pick(distance, distance.findViewById(R.id.toHolder), "Den Haag", "Den Haag");
    }

    /** Starts what the caller just started for a result, lets body act on it, and returns its result. */
    private static <T extends Activity> void runForResult(Activity caller, Class<T> type, Consumer<T> body) {
        // Fails if the caller started something else; the result code and intent the started
        // activity set are delivered back to the caller.
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(type.getName(), request.intent.getComponent().getClassName());
        T started = Robolectric.buildActivity(type, request.intent).setup().get();
        body.accept(started);
        // Finishing may follow asynchronous work inside the body, so it is polled rather than
        // asserted at once.
        waitFor(started::isFinishing);
        shadowOf(caller).receiveResult(request.intent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
    }

    /**
     * Opens the search from the row, types there if asked to, and picks the listed place whose
     * address has the text: a typed text waits for the autocomplete's places (still without
     * coordinates, unlike those of the history); without a text, the typed text itself is taken
     * as a custom location.
     */
    private static void pick(Activity distance, View row, String typed, String text) {
        row.performClick();
        runForResult(distance, SearchLocationActivity.class, search -> {
            if (typed != null) {
                ((AutoCompleteTextView) search.getActionBar().getCustomView()).setText(typed);
                // Advancing the main looper by 150 ms runs work the typing posted with a delay, so
                // the autocomplete can start its search.
                ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
            }
            if (text == null) {
                search.findViewById(R.id.holderLocation).performClick();
                return;
            }
            ListView list = search.findViewById(R.id.listLocations);
            // The list fills asynchronously, so the position is polled and looked up again for the
            // click.
            waitFor(() -> position(list, text, typed != null) >= 0);
            shadowOf(list).performItemClick(position(list, text, typed != null));
        });
    }

    private static int position(ListView list, String text, boolean searched) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Location place = (Location) list.getAdapter().getItem(i);
            // After a typed search only places with latitude 0 match, which picks the
            // autocomplete's uncoordinated entries over history entries with the same address.
            if (place.getAddress().contains(text) && (!searched || place.getLatitude() == 0)) {
                return i;
            }
        }
        return -1;
    }

    /** Clicks the picker's cell of that day (its tag, a package-private descriptor, holds the date). */
    private static void clickDay(View view, Calendar day) {
        // Walks the view tree depth first and clicks only the cell whose date matches; other views
        // are recursed into only when they are groups.
        if (view instanceof CalendarCellView && view.getTag() != null) {
            try {
                Method getDate = view.getTag().getClass().getMethod("getDate");
                // The descriptor's class is package-private, so the reflective call needs access
                // enabled.
                getDate.setAccessible(true);
                // %tF formats both values as year-month-day, so the time of day of the Calendar
                // does not affect the match.
                if (String.format("%tF", getDate.invoke(view.getTag())).equals(String.format("%tF", day))) {
                    view.performClick();
                }
            } catch (ReflectiveOperationException e) {
                // A reflection failure becomes an AssertionError so the test fails instead of
                // silently clicking nothing.
                throw new AssertionError(e);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clickDay(((ViewGroup) view).getChildAt(i), day);
            }
        }
    }

    private static AlertDialog clickDialogButton(Activity activity, int button) {
        // Idling first lets a pending fragment transaction commit, so the MessageDialog fragment
        // can be found; idling after runs the work the click posts.
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("MessageDialog");
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        alert.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return alert;
    }

    private static void saveAs(MileageActivity mileage, String description) {
        ((TextView) mileage.findViewById(R.id.inputDescription)).setText(description);
        shadowOf(mileage).clickMenuItem(R.id.actionSave);
        // A successful save finishes the screen at once with result code 6060.
        assertTrue(mileage.isFinishing());
        assertEquals(6060, shadowOf(mileage).getResultCode());
    }

    private static List<Bill> storedBills(String description) {
        // description.equals tolerates bills whose description is null; every stored bill with
        // exactly this description is returned, in BillDAO's order.
        return BillDAO.getAll().stream().filter(bill -> description.equals(bill.getDescription())).collect(Collectors.toList());
    }

    /** AsyncTasks run one after another: once a task queued now has run, the earlier ones have too. */
    private static void settle() throws Exception {
        FutureTask<Void> last = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(last);
        // The 15-second limit turns a stuck task into a failure; idling afterwards runs callbacks
        // the finished tasks posted to the main looper.
        last.get(15, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
