/*
 * Drives the compensation screens end to end under Robolectric against TestServer. Each test logs
 * in through LoginActivity, works CompensationActivity through its views, menu and dialogs, then
 * runs the sync and reads the claim back from the server. The UUID description ties the server's
 * copy to the claim the test made. The helpers wait for activity starts, pick list rows by text
 * and drain queued service starts, so call order matters: an intent consumed by next or nextSync
 * is gone for later checks.
 */
package nl.calteria.Declaree;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;
import java.util.function.Consumer;

import nl.calteria.Declaree.db.dao.BillDAO;
import nl.calteria.Declaree.model.data.User;
import nl.calteria.Declaree.model.data.bill.CompensationType;
import nl.calteria.Declaree.service.SyncDataService;
import nl.calteria.Declaree.ui.activity.BillListActivity;
import nl.calteria.Declaree.ui.activity.CompensationActivity;
import nl.calteria.Declaree.ui.activity.LoginActivity;
import nl.calteria.Declaree.ui.activity.MainActivity;
import nl.calteria.Declaree.ui.activity.SettingsListActivity;

import static nl.calteria.Declaree.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The compensation expense: a type from its list, units times rate, VAT from the single-VAT
 * dialog, save and sync, and view, edit and delete from the expense list.
 */
@RunWith(RobolectricTestRunner.class)
public class CompensationTest {
    /**
     * Robolectric's application, used to build intents and to read the activity and service starts
     * it queued.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance per test, so each test's claim can be told apart from any other
     * on the server and in the expense list.
     */
    private final String description = "Claim " + UUID.randomUUID();

    @Before
    public void setUp() {
        // onServer calls TestServer.start() as well, to read the expenses.
        TestServer.start();
    }

    @After
    public void tearDown() throws Exception {
        TestServer.finishRequests();
    }

    /**
     * Picks Daily allowance instead of the default Consulting hours. Its fixed rate of 35 and no
     * VAT give 3 x 35 = 105, and the server must store amount 105, number 3 and charge 35, with
     * type 2 and compensation type 2.
     */
    @Test
    public void threeUnitsAtThePickedTypesRateSaveThatTotalAndReachTheServer() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class, logIn()).setup().get();
        home.findViewById(R.id.btnAddBill).performClick();
        AlertDialog addDialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(addDialog).clickOnItem(position(addDialog.getListView().getAdapter(), "Compensation"));
        Intent start = next();
        assertEquals(CompensationActivity.class.getName(), start.getComponent().getClassName());
        // 3 is the add mode; startAdd builds the same intent directly.
        assertEquals(3, start.getIntExtra("EXTRAS_MODE", 0));
        CompensationActivity add = Robolectric.buildActivity(CompensationActivity.class, start).setup().get();
        assertEquals("Consulting hours", text(add, R.id.txtCompensation));

        add.findViewById(R.id.linCompensation).performClick();
        IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
        // The type list is started for result with request code 3999, and receiveResult hands its
        // answer back under that intent.
        assertEquals(3999, pick.requestCode);
        assertEquals(SettingsListActivity.MODE_COMPENSATION_TYPE, pick.intent.getIntExtra(SettingsListActivity.EXTRA_MODE, 0));
        SettingsListActivity types = Robolectric.buildActivity(SettingsListActivity.class, pick.intent).setup().get();
        ListView list = types.findViewById(R.id.list);
        shadowOf(list).performItemClick(position(list.getAdapter(), "Daily allowance"));
        // Robolectric does not pass results between activities by itself, so the list's result is
        // delivered by hand.
        shadowOf(add).receiveResult(pick.intent, shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());

        assertEquals("Daily allowance", text(add, R.id.txtCompensation));
        assertEquals("Days", text(add, R.id.txtUnitTitle));
        assertEquals("€ 35.00", text(add, R.id.editRate));
        // The picked type fixes its rate and carries no VAT, so the rate field is disabled and the
        // VAT row gone.
        assertFalse(add.findViewById(R.id.editRate).isEnabled());
        assertEquals(View.GONE, add.findViewById(R.id.holderVat).getVisibility());
        setText(add, R.id.editHours, "3");
        assertEquals("€ 105.00", text(add, R.id.editAmount));
        setText(add, R.id.inputDescription, description);
        save(add);
        assertEquals(BillListActivity.RESULT_SAVED, shadowOf(add).getResultCode());

        JSONObject stored = runSyncAndFind(description);
        assertEquals(105.0, stored.getDouble("amount"), 0.001);
        assertEquals(3, stored.getDouble("number"), 0.001);
        assertEquals(35, stored.getDouble("charge"), 0.001);
        assertEquals(2, stored.getInt("type"));
        assertEquals(2, stored.getJSONObject("compensation_type").getLong("id"));
        assertEquals("Allowances", stored.getJSONObject("category").getString("name"));
    }

    @Test
    public void unitsOutsideTheTypesLimitsAreRefusedWithItsMessage() {
        logIn();
        CompensationActivity add = startAdd();
        setText(add, R.id.inputDescription, description);
        // Consulting hours: at least 0.5, at most 12, in steps of 0.5.
        String[][] refused = {{"13", "Hours should be 12.0 or less"}, {"0.25", "Hours should be 0.5 or more"},
                {"1.25", "Hours should be a multiple of 0.5"}, {"0", "Hours should be more than 0"}};
        for (String[] units : refused) {
            setText(add, R.id.editHours, units[0]);
            save(add);
            assertEquals(units[1], ShadowToast.getTextOfLatestToast().toString());
            assertFalse(add.isFinishing());
        }
        // nextSync drains the queued service starts, so null here means none of the refused saves
        // asked for a sync.
        assertNull(nextSync());

        setText(add, R.id.editHours, "12");
        save(add);
        assertTrue(add.isFinishing());
        assertNotNull(nextSync());
    }

    /**
     * With Consulting hours at 45 and 21% VAT, three hours give 135 and VAT 28.35. Switching to 9%
     * gives 12.15 and a total of 147.15, and editing to four hours gives 180, 16.20 and 196.20
     * while the server keeps the same VAT line. Then the claim is deleted.
     */
    @Test
    public void aVatFromTheDialogIsKeptThroughViewEditAndDelete() throws Exception {
        logIn();
        CompensationActivity add = startAdd();
        setText(add, R.id.editHours, "3");
        // With three hours entered the type's own VAT shows: 21% of 3 x 45 = 28.35.
        assertEquals("€ 28.35", text(add, R.id.txtVat));
        add.findViewById(R.id.holderVat).performClick();
        // The picker is a dialog fragment, so idling the looper lets its transaction run and the
        // dialog exist.
        ShadowLooper.idleMainLooper();
        AlertDialog vats = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(vats).clickOnItem(position(vats.getListView().getAdapter(), "9%"));
        // Picking a VAT while one is already applied asks for confirmation first.
        AlertDialog override = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to override the existing VAT?", shadowOf(override).getMessage().toString());
        override.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("VAT (9%)", text(add, R.id.txtVatTitle));
        assertEquals("€ 12.15", text(add, R.id.txtVat));
        assertEquals("€ 147.15", text(add, R.id.editAmount));
        setText(add, R.id.inputDescription, description);
        save(add);
        JSONObject vatLine = runSyncAndFind(description).getJSONArray("bill_vats").getJSONObject(0);
        assertEquals(9, vatLine.getJSONObject("vat").getInt("percentage"));

        // The controller is kept so the same list can later receive the edit's result.
        ActivityController<BillListActivity> expenses = Robolectric.buildActivity(BillListActivity.class).setup();
        IntentForResult open = openFromList(expenses.get(), "147.15");
        // 789 is the request code the list opens a claim with; the result is later fed back under
        // this intent.
        assertEquals(789, open.requestCode);
        CompensationActivity view = Robolectric.buildActivity(CompensationActivity.class, open.intent).setup().get();
        assertEquals(description, text(view, R.id.inputDescription));
        assertEquals("3", text(view, R.id.editHours));
        // The claim opens in view mode, so its fields stay read-only until actionEdit.
        assertFalse(view.findViewById(R.id.editHours).isEnabled());
        assertEquals("€ 147.15", text(view, R.id.editAmount));
        assertEquals("VAT (9%)", text(view, R.id.txtVatTitle));
        assertEquals("€ 12.15", text(view, R.id.txtVat));

        shadowOf(view).clickMenuItem(R.id.actionEdit);
        setText(view, R.id.editHours, "4");
        assertEquals("€ 16.20", text(view, R.id.txtVat));
        assertEquals("€ 196.20", text(view, R.id.editAmount));
        save(view);
        JSONObject edited = runSyncAndFind(description);
        assertEquals(196.2, edited.getDouble("amount"), 0.001);
        assertEquals(4, edited.getDouble("number"), 0.001);
        assertEquals(9, edited.getJSONArray("bill_vats").getJSONObject(0).getJSONObject("vat").getInt("percentage"));
        // Matching ids show the edit updated the existing VAT line instead of adding a new one.
        assertEquals("the edit keeps the VAT line", vatLine.getLong("id"), edited.getJSONArray("bill_vats").getJSONObject(0).getLong("id"));

        // Feeding RESULT_SAVED back makes the list show the edited amount, which openFromList
        // waits for.
        shadowOf(expenses.get()).receiveResult(open.intent, BillListActivity.RESULT_SAVED, null);
        // The amount is written 196.2, not 196.20, because the row text holds it as a JSON number.
        open = openFromList(expenses.get(), "196.2");
        CompensationActivity delete = Robolectric.buildActivity(CompensationActivity.class, open.intent).setup().get();
        assertEquals("€ 196.20", text(delete, R.id.editAmount));
        shadowOf(delete).clickMenuItem(R.id.actionEdit);
        // Removing goes through edit mode and then a confirmation dialog.
        delete.findViewById(R.id.txtRemoveExpense).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete finishes the screen later, so the test waits instead of checking at once.
        waitFor(delete::isFinishing);
        assertEquals(BillListActivity.RESULT_DELETE, shadowOf(delete).getResultCode());
        // The claim must be gone both from the server and from the local database.
        assertNull(onServer(description));
        assertNull(BillDAO.getBillById(edited.getLong("id")));
    }

    /**
     * With the units fixed, the amount is the rate of 45 plus its 21% VAT of 9.45, with no units
     * entered.
     */
    @Test
    public void aTypeWithFixedUnitsAddsItsVatToTheRate() {
        logIn();
        changeConsultingHours(type -> type.setNumberFixed(true));
        CompensationActivity add = startAdd();
        assertEquals("€ 9.45", text(add, R.id.txtVat));
        assertEquals("€ 54.45", text(add, R.id.editAmount));
    }

    /**
     * Without VAT the amount is units times the typed rate: 3 x 50 = 150.
     */
    @Test
    public void aRateEditedWhileUnitsAreEnteredGivesTheirProduct() {
        logIn();
        changeConsultingHours(type -> type.setVat(null));
        CompensationActivity add = startAdd();
        setText(add, R.id.editHours, "3");
        EditText rate = add.findViewById(R.id.editRate);
        // Focus moves to the rate before typing and away after it; once the field is left, the
        // test expects it shown formatted as € 50.00.
        rate.requestFocus();
        rate.setText("50");
        add.findViewById(R.id.inputDescription).requestFocus();
        assertEquals("€ 50.00", text(add, R.id.editRate));
        assertEquals("€ 150.00", text(add, R.id.editAmount));
    }

    /**
     * The system recreates the picker fragment without newInstance, so the fragment falls back to
     * the user's stored VAT list; the pick must still reach the new activity.
     */
    @Test
    public void theVatPickerShownWhileTheScreenIsRecreatedStillPicks() {
        logIn();
        ActivityController<CompensationActivity> screen = Robolectric.buildActivity(CompensationActivity.class,
                new Intent(app, CompensationActivity.class).putExtra("EXTRAS_MODE", 3)).setup();
        screen.get().findViewById(R.id.holderVat).performClick();
        ShadowLooper.idleMainLooper();
        // recreate returns the new activity, and the assertion must read that instance.
        CompensationActivity add = screen.recreate().get();
        AlertDialog vats = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(vats).clickOnItem(position(vats.getListView().getAdapter(), "9%"));
        assertEquals("VAT (9%)", text(add, R.id.txtVatTitle));
    }

    /** Changes the stored user's "Consulting hours" type; the screens started afterwards read it. */
    private void changeConsultingHours(Consumer<CompensationType> change) {
        User user = Preferences.getUser(app);
        // Every type named Consulting hours is changed, then setup stores the user again.
        for (CompensationType type : user.getCompensationTypes()) {
            if (type.getName().equals("Consulting hours")) change.accept(type);
        }
        Preferences.setup(app, user);
    }

    /**
     * Fills the form with the test server's account and returns the start that the login queued,
     * which must be MainActivity. Tests that only need to be logged in ignore it.
     */
    private Intent logIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        setText(login, R.id.editUsername, TestServer.USERNAME);
        setText(login, R.id.editPassword, TestServer.PASSWORD);
        login.findViewById(R.id.btnLogin).performClick();
        Intent main = next();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return main;
    }

    /** Home's "Compensation" item starts the screen with this intent (see the first test). */
    private CompensationActivity startAdd() {
        Intent intent = new Intent(app, CompensationActivity.class).putExtra("EXTRAS_MODE", 3);
        return Robolectric.buildActivity(CompensationActivity.class, intent).setup().get();
    }

    private void save(CompensationActivity activity) {
        // Idling runs pending main-thread work first, so the options menu exists before its save
        // item is looked up and clicked.
        ShadowLooper.idleMainLooper();
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.actionSave));
        shadowOf(activity).clickMenuItem(R.id.actionSave);
    }

    /** Waits for the list to show the claim with this amount and taps its row. */
    private IntentForResult openFromList(BillListActivity list, String amount) {
        ListView rows = list.findViewById(R.id.listView);
        // Rows print as JSON text, so the quoted description with its trailing comma picks this
        // claim's row.
        String row = "\"description\":\"" + description + "\",";
        // The trailing comma makes the amount match exactly: 196.2 does not match a row holding
        // 196.25.
        waitFor(() -> position(rows.getAdapter(), row) >= 0
                && String.valueOf(rows.getAdapter().getItem(position(rows.getAdapter(), row))).contains("\"amount\":" + amount + ","));
        shadowOf(rows).performItemClick(position(rows.getAdapter(), row));
        IntentForResult open = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(CompensationActivity.class.getName(), open.intent.getComponent().getClassName());
        // 1 is the view mode the list opens claims in.
        assertEquals(1, open.intent.getIntExtra("EXTRAS_MODE", 0));
        return open;
    }

    /** The next SyncDataService start the app asked for, or null. */
    private Intent nextSync() {
        Intent service;
        // Other services started in the meantime are skipped and consumed; the result is null when
        // the queue empties without a sync.
        do {
            service = shadowOf(app).getNextStartedService();
        } while (service != null && !SyncDataService.class.getName().equals(service.getComponent().getClassName()));
        return service;
    }

    /**
     * Runs the sync the save started until it reports success, and returns the claim as the
     * server stored it.
     */
    private JSONObject runSyncAndFind(String text) throws Exception {
        // Any state other than UPLOAD_SUCCESS fails the test before the server is read.
        assertEquals(SyncDataService.State.UPLOAD_SUCCESS, TestServer.runSync());
        JSONObject stored = onServer(text);
        assertNotNull(stored);
        return stored;
    }

    /**
     * Scans the list for an exact description and returns null when no expense has it, which the
     * delete check relies on.
     */
    private static JSONObject onServer(String description) throws Exception {
        JSONArray expenses = TestServer.start().expenses();
        for (int i = 0; i < expenses.length(); i++) {
            if (description.equals(expenses.getJSONObject(i).optString("description"))) {
                return expenses.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Index of the first item whose string form contains text, so the first of several matches
     * wins; -1 when none do.
     */
    private static int position(ListAdapter adapter, String text) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (String.valueOf(adapter.getItem(i)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    private Intent next() {
        // A one-slot array is used because the lambda cannot assign a local; each poll consumes a
        // queued start.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * EditText is a TextView, so this reads inputs and labels alike.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void setText(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
