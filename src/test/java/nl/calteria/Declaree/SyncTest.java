/*
 * Each test starts the shared TestServer and saves the device's active NetworkInfo, so network can
 * take the network away and later put the same one back. Reports and expenses are stored through
 * the DAOs the way the app's screens store them. A sync is started by a network change or by
 * Home's pause and resume. TestServer.runSync gives back the state the sync ended in. Results are
 * checked both in the server's JSON lists and in the local database. In these tests a new record
 * has sync status 0, and after upload a bill has status 1 and a report status 2.
 */
package nl.calteria.Declaree;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.UUID;

import declaree.server.BackendServer;
import nl.calteria.Declaree.db.dao.BillDAO;
import nl.calteria.Declaree.db.dao.DeclareeDao;
import nl.calteria.Declaree.db.dao.PathDAO;
import nl.calteria.Declaree.db.dao.ReportDAO;
import nl.calteria.Declaree.model.data.Report;
import nl.calteria.Declaree.model.data.User;
import nl.calteria.Declaree.model.data.bill.Bill;
import nl.calteria.Declaree.model.data.bill.Category;
import nl.calteria.Declaree.service.SyncDataService.State;
import nl.calteria.Declaree.ui.activity.MainActivity;

import static nl.calteria.Declaree.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sync of local reports, photos and expenses with its error dialogs, the sync when the network
 * comes back, and the first data load after a login.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * The Robolectric application; its shadow holds the services that were started and receives
     * the connectivity broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each test instance gets a random suffix, so find picks this test's records out of the
     * server's shared lists.
     */
    private final String name = "Sync " + UUID.randomUUID();
    private BackendServer server;
    /**
     * Saved in setUp, because network(true) restores this object after network(false) cleared it.
     */
    private NetworkInfo network;

    @Before
    public void setUp() {
        server = TestServer.start();
        network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    @After
    public void tearDown() throws Exception {
        TestServer.finishRequests();
    }

    @Test
    public void reportMadeOfflineWithAnExpenseAndAPhotoReachesTheServerWhenTheNetworkComesBack() throws Exception {
        Intent home = TestServer.logIn();
        // The network goes off before Home starts, so nothing created while offline can begin a
        // sync.
        network(false);
        Robolectric.buildActivity(MainActivity.class, home).setup();
        Report report = newReport(name);
        File photo = photo();
        Bill bill = newExpense(name + " lunch", report, photo.getPath());
        assertNull("offline, nothing may start a sync", shadowOf(app).getNextStartedService());

        network(true);
        // Turning the network back on starts the sync, and runSync returns the state it ended in.
        assertEquals(State.UPLOAD_SUCCESS, TestServer.runSync());

        JSONObject sentReport = find(server.reports(), "name", name);
        JSONObject sentExpense = find(server.expenses(), "description", name + " lunch");
        // The report and the expense must point at each other by their server ids.
        assertEquals(sentReport.getLong("id"), sentExpense.getLong("report_id"));
        assertEquals(sentExpense.getLong("id"), sentReport.getJSONArray("bills").getLong(0));
        assertEquals(photo.getName(), sentExpense.getJSONArray("resources").getJSONObject(0).getString("name"));
        // The photo's stored path is removed once the photo is uploaded.
        assertTrue(PathDAO.getByBillId(bill.getId()).isEmpty());
        // Both are found under their server ids and marked as synced: the bill with status 1, the
        // report with status 2.
        assertEquals(1, BillDAO.getBillById(sentExpense.getLong("id")).getSyncStatus());
        assertEquals(2, ReportDAO.getReportById(sentReport.getLong("id")).getSyncStatus());
    }

    @Test
    public void slowPhotoUploadIsSentOnceAndARefusedOneIsTold() throws Exception {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, TestServer.logIn()).setup();
        // The first runSync uses up the sync that Home's start asked for, so the next one is the
        // one under test.
        assertEquals(State.UPLOAD_SUCCESS, TestServer.runSync()); // the one Home's start asked for
        newExpense(name, null, photo().getPath());
        int uploads = server.uploads();
        // With a 3000 ms upload delay and another pause and resume, the photo is still uploaded
        // exactly once. The finally block resets the delay for later tests.
        server.setUploadDelay(3000);
        try {
            home.pause().resume();
            assertEquals(State.UPLOAD_SUCCESS, TestServer.runSync());
        } finally {
            server.setUploadDelay(0);
        }
        assertEquals(uploads + 1, server.uploads());

        // The server answers 404 when the user's organization is no longer there.
        newExpense(name + " 2", null, photo().getPath());
        User user = Preferences.getUser(app);
        // Changing the organization id makes the server answer the photo upload with 404, and the
        // sync ends as UPLOAD_RESOURCE_ERROR.
        user.setOrganizationId(user.getOrganizationId() + 1);
        Preferences.updateUser(app, user);
        home.pause().resume();
        assertEquals(State.UPLOAD_RESOURCE_ERROR, TestServer.runSync());
    }

    @Test
    public void networkChangeStartsASyncOnlyWhenOnAndForALoggedInUser() {
        // Before login, turning the network on starts nothing. After login, turning it off starts
        // nothing, and turning it on starts a sync.
        network(true);
        assertNull(shadowOf(app).getNextStartedService());
        TestServer.logIn();
        network(false);
        assertNull(shadowOf(app).getNextStartedService());
        network(true);
        assertEquals(State.UPLOAD_SUCCESS, TestServer.runSync());
    }

    @Test
    public void failedUploadIsToldAndTheExpenseGoesUpAtTheNextSync() throws Exception {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, TestServer.logIn()).setup();
        Bill bill = newExpense(name, null);
        server.setFailing(true);
        try {
            // The expense keeps status 0 and is not on the server, so the failed upload lost
            // nothing.
            assertEquals(State.SERVER_ERROR, TestServer.runSync());
        } finally {
            server.setFailing(false);
        }
        AlertDialog dialog = dialog();
        assertEquals("Server error", shadowOf(dialog).getTitle().toString());
        assertEquals("The server could not be reached or refused the upload. Your data stays on this device"
                + " and is sent at the next sync.", shadowOf(dialog).getMessage().toString());
        assertEquals(0, BillDAO.getBillById(bill.getId()).getSyncStatus());
        assertNull(find(server.expenses(), "description", name));

        // Closing the dialog and resuming Home runs another sync. This time the expense is
        // uploaded and is no longer found under its local id.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        home.pause().resume();
        assertEquals(State.UPLOAD_SUCCESS, TestServer.runSync());
        assertNotNull(find(server.expenses(), "description", name));
        assertNull(BillDAO.getBillById(bill.getId()));

        // An expense the server refuses (a category it does not know) is named in the dialog.
        Bill refused = newExpense(name + " refused", null);
        Category unknown = new Category();
        // The server does not know category 999, so the sync ends as UPLOAD_BILL_ERROR and names
        // this expense. The finally block removes it from the local database.
        unknown.setId(999);
        refused.setCategory(unknown);
        BillDAO.update(refused.getId(), refused);
        home.pause().resume();
        try {
            assertEquals(State.UPLOAD_BILL_ERROR, TestServer.runSync());
            assertEquals("The expense " + name + " refused could not be uploaded.", shadowOf(dialog()).getMessage().toString());
            assertEquals(0, BillDAO.getBillById(refused.getId()).getSyncStatus());
        } finally {
            BillDAO.delete(refused.getId());
        }
    }

    @Test
    public void reportDeletedOnTheServerIsCreatedAgainOrDeletedAsTheDialogsButtonSays() throws Exception {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, TestServer.logIn()).setup();
        assertEquals(State.UPLOAD_SUCCESS, TestServer.runSync()); // the one Home's start asked for
        long deleted = deletedOnServer(home, name);
        AlertDialog dialog = dialog();
        assertEquals("The report " + name + " was deleted on the server. Create it again or delete it?",
                shadowOf(dialog).getMessage().toString());
        // The report dialog's positive button is labelled Create and its negative button Delete.
        assertEquals("Create", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Delete", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Create uploads the report again under a new id, and both of its expenses go with it; the
        // old local id is gone.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(State.UPLOAD_SUCCESS, TestServer.runSync());
        JSONObject again = find(server.reports(), "name", name);
        assertTrue(again.getLong("id") != deleted);
        assertNull(ReportDAO.getReportById(deleted));
        assertEquals(2, ReportDAO.getReportById(again.getLong("id")).getSyncStatus());
        assertEquals("the report is made again with its two expenses", 2, again.getJSONArray("bills").length());
        assertEquals(2, BillDAO.getBillsByReportId(again.getLong("id")).size());

        String other = name + " 2";
        deleted = deletedOnServer(home, other);
        // Delete removes the report locally and does not recreate it on the server. No local bill
        // still refers to it.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertNull(ReportDAO.getReportById(deleted));
        assertNull(find(server.reports(), "name", other));
        for (Bill bill : BillDAO.getAll()) {
            assertTrue(bill.getReportId() != deleted);
        }
    }

    @Test
    public void firstLoadAfterTheLoginStoresTheUnreportedAndReportedExpensesAndTheReports() throws Exception {
        Intent home = TestServer.logIn();
        Report report = newReport(name);
        newExpense(name + " in report", report);
        newExpense(name + " unreported", null);
        Robolectric.buildActivity(MainActivity.class, home).setup();
        assertEquals(State.UPLOAD_SUCCESS, TestServer.runSync());
        long reportId = find(server.reports(), "name", name).getLong("id");
        long inReport = find(server.expenses(), "description", name + " in report").getLong("id");
        long unreported = find(server.expenses(), "description", name + " unreported").getLong("id");

        // Log out as Settings does, then log in again: the load fills the emptied database.
        DeclareeDao.cleanAll();
        Preferences.clean(app);
        TestServer.logIn();
        // The load runs in the background, so the test waits until the report and both expenses
        // are stored.
        waitFor(() -> ReportDAO.getReportById(reportId) != null && BillDAO.getBillById(inReport) != null
                && BillDAO.getBillById(unreported) != null);
        assertEquals(reportId, BillDAO.getBillById(inReport).getReportId());
        // The expense outside any report is stored with Report.UNKNOWN_ID as its report.
        assertEquals(Report.UNKNOWN_ID, BillDAO.getBillById(unreported).getReportId());
    }

    /**
     * Makes a report with an expense and syncs it from Home's resume, then deletes it on the server,
     * files a new expense in it and syncs again: the report's update finds it gone.
     */
    private long deletedOnServer(ActivityController<MainActivity> home, String reportName) throws Exception {
        // First syncs a report that has one expense, then deletes it on the server. A second
        // expense marks the report as changed, so the next sync's update of it fails with
        // REPORT_DELETED_ON_SERVER_ERROR.
        newExpense(reportName + " first", newReport(reportName));
        home.pause().resume();
        assertEquals(State.UPLOAD_SUCCESS, TestServer.runSync());
        long id = find(server.reports(), "name", reportName).getLong("id");
        server.deleteReport(id);
        newExpense(reportName + " second", ReportDAO.getReportById(id));
        home.pause().resume();
        assertEquals(State.REPORT_DELETED_ON_SERVER_ERROR, TestServer.runSync());
        return id;
    }

    /** A report as the new-report dialog of ReportsListActivity stores it. */
    private static Report newReport(String reportName) {
        Report report = new Report();
        // A local id and sync status 0 make the report new and not yet uploaded. The random hash
        // gives each report its own value.
        report.setId(Report.createLocalId());
        report.setModifiedDate(System.currentTimeMillis());
        report.setCreationDate(System.currentTimeMillis());
        report.setName(reportName);
        report.setSyncStatus(0);
        report.setHash(UUID.randomUUID().toString());
        ReportDAO.save(report);
        return report;
    }

    /**
     * An expense as BillDetailActivity saves a new one, with the photos it took, filed in the report
     * the way BaseExpenseActivity updates the report after a save.
     */
    private static Bill newExpense(String description, Report report, String... photos) {
        Bill bill = new Bill();
        bill.setDescription(description);
        bill.setAmount(12.5);
        bill.setCurrency("EUR");
        bill.setExpenseDate(System.currentTimeMillis());
        bill.setId(Bill.createLocalId());
        bill.setHash(UUID.randomUUID().toString());
        bill.setSyncStatus(0);
        // Without a report, the expense is stored unreported.
        if (report != null) {
            bill.setReport(report);
            bill.setReportId(report.getId());
        }
        // The photo paths are saved with the bill, and the sync uploads them from there.
        BillDAO.save(bill, Arrays.asList(photos));
        if (report != null) {
            // Updates the report's expense list and count. A report that is already synced, with a
            // non-zero status, is set to status 3, while an unsynced one keeps 0.
            report.addExpense(bill);
            report.setBillCount(BillDAO.getBillsByReportId(report.getId()).size());
            if (report.getSyncStatus() != 0) {
                report.setSyncStatus(3);
            }
            ReportDAO.update(report.getId(), report);
        }
        return bill;
    }

    private File photo() throws Exception {
        // A uniquely named file in the cache directory, holding a fixed handful of bytes as the
        // receipt photo.
        File file = new File(app.getCacheDir(), "receipt-" + UUID.randomUUID() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9});
        }
        return file;
    }

    /** Turns the network off or back on, and lets the system tell the app. */
    private void network(boolean on) {
        // Clearing the active network and sending CONNECTIVITY_ACTION lets the app's receiver
        // react. Idling the main looper delivers the broadcast before the method returns.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on ? network : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    /** The dialog the screen shows for the sync's broadcast. */
    private static AlertDialog dialog() {
        // Idling first lets the screen handle the sync's broadcast, so the dialog is already
        // showing when it is read.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling after the click runs whatever the button posted.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the first object whose value under key equals value, or null if there is none;
     * optString gives "" for a missing key.
     */
    private static JSONObject find(JSONArray list, String key, String value) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            if (value.equals(list.getJSONObject(i).optString(key))) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }
}
