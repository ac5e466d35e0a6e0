/*
 * Drives the report screens under Robolectric against a BackendServer started through TestServer.
 * The tests check both the server's own state (reports, expenses) and the local ReportDAO and
 * BillDAO. Each test logs in, seeds local reports or bills, and opens MainActivity, whose start
 * syncs them to the server. It then moves between activities by capturing each started intent with
 * shadowOf, building the next activity from it, and handing results back with receiveResult. Every
 * name carries a per-instance tag so this test's rows can be picked out from any others. Helpers
 * wait for rows, drag the list to refresh or page, and find dialogs by fragment tag after idling
 * the main looper.
 */
package nl.calteria.Declaree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import declaree.server.BackendServer;
import nl.calteria.Declaree.db.dao.BillDAO;
import nl.calteria.Declaree.db.dao.ReportDAO;
import nl.calteria.Declaree.model.data.Report;
import nl.calteria.Declaree.model.data.User;
import nl.calteria.Declaree.model.data.bill.Bill;
import nl.calteria.Declaree.service.SyncDataService;
import nl.calteria.Declaree.ui.activity.AddExpensesActivity;
import nl.calteria.Declaree.ui.activity.BaseExpenseActivity;
import nl.calteria.Declaree.ui.activity.CompensationActivity;
import nl.calteria.Declaree.ui.activity.MainActivity;
import nl.calteria.Declaree.ui.activity.ReportDetailsActivity;
import nl.calteria.Declaree.ui.activity.ReportsListActivity;
import nl.calteria.Declaree.ui.activity.SubmitReportActivity;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

import static nl.calteria.Declaree.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A leading space plus the clock reading. It is appended to every report and expense name so
     * lookups by name or by suffix match only what this test made.
     */
    private final String tag = " " + System.nanoTime();
    private BackendServer server;

    @Before
    public void setUp() {
        // Kept so tests can read the server's reports and expenses, make it fail, or delete a
        // report behind the app's back.
        server = TestServer.start();
    }

    /**
     * Volley ends a request only when its answer is delivered on the main looper, which is emptied
     * after each test: an answer left undelivered would hold back every later request for the same
     * URL (such as the next login's first report page) for good.
     */
    @After
    public void tearDown() throws Exception {
        TestServer.finishRequests();
    }

    @Test
    public void newReportGetsTwoExpensesAndLosesOneOnTheServer() throws Exception {
        Intent main = TestServer.logIn();
        // Both bills have no report (Report.UNKNOWN_ID), which is what lets the chooser below
        // offer them.
        localBill("Taxi" + tag, Report.UNKNOWN_ID);
        localBill("Hotel" + tag, Report.UNKNOWN_ID);
        ReportsListActivity list = openReports(home(main));

        shadowOf(list).clickMenuItem(R.id.menuAdd);
        AlertDialog dialog = dialog(list, "NewReportDialog");
        EditText name = dialog.findViewById(R.id.editReprotName);
        assertTrue(name.getText().toString().startsWith("Expenses "));
        name.setText("Trip" + tag);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the positive button before the sync sends the new report up.
        ShadowLooper.idleMainLooper();
        TestServer.runSync();
        // The new report exists on the server but has no expenses yet.
        assertEquals(List.of(), expensesOf("Trip" + tag));

        ReportDetailsActivity details = openDetails(list, "Trip" + tag);
        assertEquals("Trip" + tag, ((TextView) details.findViewById(R.id.txtReportName)).getText().toString());
        details.findViewById(R.id.btnAdd).performClick();
        // The add button starts AddExpensesActivity for a result; the test builds that activity
        // itself from the captured intent.
        ShadowActivity.IntentForResult add = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(AddExpensesActivity.REQUEST_CODE, add.requestCode);
        AddExpensesActivity chooser = Robolectric.buildActivity(AddExpensesActivity.class, add.intent).setup().get();
        ListView bills = chooser.findViewById(R.id.listChooseBill);
        // The chooser's adapter is set asynchronously, so the loop below waits for it.
        waitFor(() -> bills.getAdapter() != null);
        for (int i = 0; i < bills.getAdapter().getCount(); i++) {
            // Only bills whose description ends with this test's tag are checked, that is Taxi and
            // Hotel.
            if (((Bill) bills.getAdapter().getItem(i)).getDescription().endsWith(tag)) {
                ((CheckBox) bills.getAdapter().getView(i, null, bills).findViewById(R.id.checkBox)).setChecked(true);
            }
        }
        shadowOf(chooser).clickMenuItem(R.id.actionSave);
        // Hands the chooser's result to the details screen as the framework would, then syncs so
        // the server sees the assignment.
        shadowOf(details).receiveResult(add.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        TestServer.runSync();
        // expensesOf sorts, so Hotel comes before Taxi whatever order the server keeps.
        assertEquals(List.of("Hotel" + tag, "Taxi" + tag), expensesOf("Trip" + tag));

        removeExpense(details, "Hotel" + tag);
        TestServer.runSync();
        assertEquals(List.of("Taxi" + tag), expensesOf("Trip" + tag));
        // After a change, the details screen sets RESULT_OK for its caller.
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
    }

    @Test
    public void submitChangesTheStateOnTheServerAndASecondSubmitIsRefused() throws Exception {
        Intent main = TestServer.logIn();
        reportWithExpense("Submit" + tag);
        ReportDetailsActivity details = openDetails(openReports(home(main)), "Submit" + tag);

        SubmitReportActivity submit = openSubmit(details);
        // The To field arrives prefilled with this address.
        assertEquals("manager@example.com", ((EditText) submit.findViewById(R.id.editEmail)).getText().toString());
        ((EditText) submit.findViewById(R.id.editCC)).setText("office@example.com");
        ((EditText) submit.findViewById(R.id.editMessage)).setText("Please approve");
        shadowOf(submit).clickMenuItem(R.id.menuSubmit);
        // The screen finishes only after the submit request is answered, so the test waits for
        // that.
        waitFor(submit::isFinishing);
        assertEquals("The report is submitted", ShadowToast.getTextOfLatestToast());
        JSONObject onServer = serverReport("Submit" + tag);
        assertEquals(Report.ReportStatus.SUBMITTED, onServer.getInt("state"));
        assertEquals("manager@example.com", onServer.getJSONObject("form").getString("to"));
        assertEquals("office@example.com", onServer.getJSONObject("form").getString("cc"));
        // Passing the submit result back lets the details screen update the local report, which
        // the next line checks in ReportDAO.
        shadowOf(details).receiveResult(submit.getIntent(), shadowOf(submit).getResultCode(), null);
        assertEquals(Report.ReportStatus.SUBMITTED, ReportDAO.getReportById(onServer.getLong("id")).getStatus());
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());

        // A second submit on the same report is refused; the screen still finishes, and the
        // refusal shows only in the toast.
        SubmitReportActivity again = openSubmit(details);
        shadowOf(again).clickMenuItem(R.id.menuSubmit);
        waitFor(again::isFinishing);
        assertEquals("The report is already submitted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void submitFormErrorsStopTheSubmit() {
        TestServer.logIn();
        User user = Preferences.getUser(app);
        // Saving the user with signatureRequired on makes the submit screen show the signature
        // checkbox.
        user.getSettings().setSignatureRequired(true);
        Preferences.setup(app, user);
        Report report = new Report();
        // A positive id near 900000, varied by the clock; SYNCED marks it as a report the server
        // already knows.
        report.setId(900000 + System.nanoTime() % 1000);
        report.setSyncStatus(Report.SyncStatus.SYNCED);
        ReportDAO.save(report);
        SubmitReportActivity submit = Robolectric.buildActivity(SubmitReportActivity.class,
                new Intent(app, SubmitReportActivity.class).putExtra(SubmitReportActivity.EXTRA_REPORT_ID, report.getId()))
                .setup().get();
        EditText to = submit.findViewById(R.id.editEmail);
        CheckBox signature = submit.findViewById(R.id.signature);
        assertEquals(View.VISIBLE, signature.getVisibility());

        // A malformed address must put an error on the field instead of submitting.
        to.setText("manager at example");
        shadowOf(submit).clickMenuItem(R.id.menuSubmit);
        assertEquals("Enter a correct e-mail address", String.valueOf(to.getError()));

        to.setText("manager@example.com");
        shadowOf(submit).clickMenuItem(R.id.menuSubmit);
        // With a valid address the field error clears, and the signature check is the one that now
        // stops the submit.
        assertNull(to.getError());
        assertEquals("Your signature is required", String.valueOf(signature.getError()));
        assertFalse(submit.isFinishing());
        // Neither error sends the form: the screen stays open and no toast appears.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletingAReportRemovesItFromTheServerAndFreesItsExpense() throws Exception {
        Intent main = TestServer.logIn();
        reportWithExpense("Delete" + tag);
        ReportsListActivity list = openReports(home(main));
        // Read before the delete, because serverReport throws once the report is gone.
        long reportId = serverReport("Delete" + tag).getLong("id");
        ReportDetailsActivity details = openDetails(list, "Delete" + tag);

        details.findViewById(R.id.btnDiscard).performClick();
        // The discard button asks for confirmation in a dialog tagged MessageDialog.
        dialog(details, "MessageDialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(details::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        assertFalse(server.reports().toString().contains("Delete" + tag));
        assertNull(ReportDAO.getReportById(reportId));
        // The report's Lunch expense is back among the bills with no report.
        assertTrue(BillDAO.getBillsByReportId(Report.UNKNOWN_ID).stream().anyMatch(b -> b.getDescription().equals("Lunch" + tag)));
    }

    @Test
    public void aReportDeletedOnTheServerClosesItsDetails() throws Exception {
        Intent main = TestServer.logIn();
        reportWithExpense("Gone" + tag);
        ReportDetailsActivity details = openDetails(openReports(home(main)), "Gone" + tag);
        // Removes the report on the server only, so the app still shows it.
        server.deleteReport(serverReport("Gone" + tag).getLong("id"));

        // Removing an expense and syncing hits the missing report; the app then shows
        // MessageDialog, and its negative button closes the details with RESULT_OK.
        removeExpense(details, "Lunch" + tag);
        TestServer.runSync();
        dialog(details, "MessageDialog").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(details::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
    }

    @Test
    public void theListLoadsTheNextPageKeepingTheFirstAndStartsAgainOnAPullAChangedReportOrASync() throws Exception {
        Intent main = TestServer.logIn();
        // Makes ITEMS_PER_PAGE + 1 local reports with offsets 0 to ITEMS_PER_PAGE. If
        // ITEMS_PER_PAGE were 20, that is 21 reports, so a second page exists once home syncs
        // them.
        for (int i = 0; i <= ReportsListActivity.ITEMS_PER_PAGE; i++) {
            localReport("Page" + tag + i, i);
        }
        home(main);
        String first = "Newest" + tag;
        // Made after the paging reports and synced by the next home; its row is later opened,
        // discarded and expected gone from the list.
        reportWithExpense(first);
        ReportsListActivity list = openReports(home(main));
        ListView rows = list.findViewById(R.id.list);
        // The first page shows exactly ITEMS_PER_PAGE rows.
        waitFor(() -> rows.getCount() == ReportsListActivity.ITEMS_PER_PAGE);
        // With the server failing, scrolling to the end and dragging up asks for page 2, which
        // fails; finally turns failing off even if the wait throws.
        server.setFailing(true);
        try {
            rows.setSelection(rows.getCount() - 1);
            drag(rows, 300, 100);
            waitFor(() -> !PullToRefreshAttacher.get(list).isRefreshing());
        } finally {
            server.setFailing(false);
        }

        // The page that failed is asked for again.
        rows.setSelection(rows.getCount() - 1);
        drag(rows, 300, 100);
        waitFor(() -> rows.getCount() > ReportsListActivity.ITEMS_PER_PAGE);
        // mPage counts the pages loaded.
        assertEquals(2, list.mPage);
        // Loading page 2 must not drop page-1 reports from the database.
        assertNotNull("page 2 keeps page 1 stored", ReportDAO.getReportById(serverReport(first).getLong("id")));
        ReportDetailsActivity details = openDetails(list, first);
        // Opening submit for that report still finds its form prefilled.
        assertEquals("manager@example.com", ((EditText) openSubmit(details).findViewById(R.id.editEmail)).getText().toString());

        rows.setSelection(0);
        // A downward pull from the top starts again at page 1 with one page of rows.
        drag(rows, 10, 400);
        waitFor(() -> rows.getCount() == ReportsListActivity.ITEMS_PER_PAGE);
        assertEquals(1, list.mPage);

        // With page 2 shown, the report is discarded and the result passed to the list. The list
        // must then show no row twice, and no longer show the discarded report.
        loadPage2(list);
        details.findViewById(R.id.btnDiscard).performClick();
        dialog(details, "MessageDialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(details::isFinishing);
        shadowOf(list).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), null);
        waitFor(() -> {
            Map<String, Long> shown = shownOnce(rows);
            return shown != null && !shown.containsKey(first);
        });

        // Again from page 2: a report added and synced must appear once, with a positive (server)
        // id.
        loadPage2(list);
        shadowOf(list).clickMenuItem(R.id.menuAdd);
        AlertDialog dialog = dialog(list, "NewReportDialog");
        ((EditText) dialog.findViewById(R.id.editReprotName)).setText("Added" + tag);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        TestServer.runSync();
        waitFor(() -> {
            Map<String, Long> shown = shownOnce(rows);
            // getOrDefault gives 0 while the report is absent, so the wait goes on until a
            // positive id is shown.
            return shown != null && shown.getOrDefault("Added" + tag, 0L) > 0;
        });
    }

    @Test
    public void theSpinnerStopsWhenTheListIsReadFromTheDatabaseAfterAFailedRefresh() {
        ReportsListActivity list = openReports(home(TestServer.logIn()));
        ListView rows = list.findViewById(R.id.list);
        PullToRefreshAttacher spinner = PullToRefreshAttacher.get(list);
        // Lets the refresh started with the screen end before the failing pull.
        waitFor(() -> !spinner.isRefreshing());
        server.setFailing(true);
        try {
            drag(rows, 10, 400);
            // A failed pull must still stop the spinner.
            waitFor(() -> !spinner.isRefreshing());
        } finally {
            server.setFailing(false);
        }

        // Offline, a pull reads the database.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The spinner must also stop when the list is read from the database with no network.
        drag(rows, 10, 400);
        waitFor(() -> !spinner.isRefreshing());
    }

    @Test
    public void anExpenseGetsTheReportChosenInSelectMode() {
        Intent main = TestServer.logIn();
        reportWithExpense("Choose" + tag);
        home(main);
        CompensationActivity expense = Robolectric.buildActivity(CompensationActivity.class,
                new Intent(app, CompensationActivity.class).putExtra("EXTRAS_MODE", 3)).setup().get();

        expense.findViewById(R.id.reportsHolder).performClick();
        // Tapping the report holder starts ReportsListActivity for a result, with
        // REQUEST_REPORT_LIST.
        ShadowActivity.IntentForResult select = shadowOf(expense).getNextStartedActivityForResult();
        assertEquals(BaseExpenseActivity.REQUEST_REPORT_LIST, select.requestCode);
        ReportsListActivity list = Robolectric.buildActivity(ReportsListActivity.class, select.intent).setup().get();
        ListView rows = list.findViewById(R.id.list);
        // Opened this way, the list's first row is "None".
        assertEquals("None", ((TextView) rows.getAdapter().getView(0, null, rows)).getText().toString());
        int position = waitForRow(rows, "Choose" + tag);
        rows.performItemClick(null, position, rows.getAdapter().getItemId(position));
        // Choosing a row finishes the list at once; its result is then fed to the expense screen,
        // which shows the chosen name.
        assertTrue(list.isFinishing());
        shadowOf(expense).receiveResult(select.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals("Choose" + tag, ((TextView) expense.findViewById(R.id.txtReport)).getText().toString());
    }

    private void localBill(String description, long reportId) {
        Bill bill = new Bill();
        // Subtracts a clock-based amount below 100000 from createLocalId's value, so ids differ
        // between calls; the hash is the description.
        bill.setId(Bill.createLocalId() - System.nanoTime() % 100000);
        bill.setReportId(reportId);
        bill.setDescription(description);
        bill.setAmount(10);
        bill.setCurrency("EUR");
        bill.setExpenseDate(System.currentTimeMillis());
        bill.setHash(description);
        bill.setSyncStatus(0);
        BillDAO.save(bill);
    }

    /** A report as stored when made offline; the next sync uploads it. */
    private static long localReport(String name, int offset) {
        Report report = new Report();
        // Subtracting the offset gives each report in the paging loop its own id, even if
        // createLocalId returns the same value twice.
        report.setId(Report.createLocalId() - offset);
        report.setName(name);
        report.setHash(name);
        ReportDAO.save(report);
        return report.getId();
    }

    private void reportWithExpense(String name) {
        // Puts a "Lunch" bill with the tag into a new local report.
        localBill("Lunch" + tag, localReport(name, 0));
    }

    /** The main screen, whose start syncs. */
    private MainActivity home(Intent main) {
        MainActivity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Syncs after start so seeded data reaches the server before any screen reads it.
        TestServer.runSync();
        return home;
    }

    private ReportsListActivity openReports(MainActivity home) {
        home.findViewById(R.id.btnReports).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        // The Reports button must start ReportsListActivity.
        assertEquals(ReportsListActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ReportsListActivity.class, next).setup().get();
    }

    private ReportDetailsActivity openDetails(ReportsListActivity list, String name) {
        ListView rows = list.findViewById(R.id.list);
        // Waits for the server's copy of the row before clicking it. The details must then start
        // with request code 7123 and a report extra.
        int position = waitForRow(rows, name);
        rows.performItemClick(null, position, rows.getAdapter().getItemId(position));
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(7123, started.requestCode);
        assertNotNull(started.intent.getStringExtra("extra_report"));
        return Robolectric.buildActivity(ReportDetailsActivity.class, started.intent).setup().get();
    }

    private SubmitReportActivity openSubmit(ReportDetailsActivity details) {
        details.findViewById(R.id.btnSubmmit).performClick();
        ShadowActivity.IntentForResult started = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(SubmitReportActivity.REQUEST_CODE, started.requestCode);
        return Robolectric.buildActivity(SubmitReportActivity.class, started.intent).setup().get();
    }

    /** Edit shows the delete buttons; the named expense's is pressed. */
    private static void removeExpense(ReportDetailsActivity details, String description) {
        // Edit mode reveals the delete buttons on the rows.
        shadowOf(details).clickMenuItem(R.id.actionEdit);
        ListView expenses = details.findViewById(R.id.listExpenses);
        for (int i = 0; i < expenses.getAdapter().getCount(); i++) {
            if (((Bill) expenses.getAdapter().getItem(i)).getDescription().equals(description)) {
                // Builds a fresh row view for that position and clicks its delete button directly.
                View delete = expenses.getAdapter().getView(i, null, expenses).findViewById(R.id.imgDeleteExpense);
                assertEquals(View.VISIBLE, delete.getVisibility());
                delete.performClick();
                return;
            }
        }
        // Reached only when no row has that description.
        throw new AssertionError("no expense " + description);
    }

    private static AlertDialog dialog(Activity activity, String tag) {
        // Runs pending fragment transactions first, so the dialog exists before it is looked up by
        // tag.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** The list position of the server's copy of the named report, once it is shown. */
    private static int waitForRow(ListView rows, String name) {
        // A one-element array so the lambda can hand back the position it found.
        int[] position = {-1};
        waitFor(() -> {
            for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                Report report = (Report) rows.getAdapter().getItem(i);
                // The positive id skips the local copy of the same name.
                if (report != null && report.getName().equals(name) && report.getId() > 0) {
                    position[0] = i;
                    return true;
                }
            }
            return false;
        });
        return position[0];
    }

    /** Scrolled to the end, the list loads and shows page 2. */
    private static void loadPage2(ReportsListActivity list) {
        ListView rows = list.findViewById(R.id.list);
        // Selects the last row, then drags up from 300 to 100 so the list reaches its end and asks
        // for the next page.
        rows.setSelection(rows.getCount() - 1);
        drag(rows, 300, 100);
        waitFor(() -> list.mPage == 2 && rows.getCount() > ReportsListActivity.ITEMS_PER_PAGE);
    }

    /** The shown reports' ids by name, or null when a report is shown twice. */
    private static Map<String, Long> shownOnce(ListView rows) {
        Map<String, Long> ids = new HashMap<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Report report = (Report) rows.getAdapter().getItem(i);
            // put returns the earlier id for that name, so a non-null result means a duplicate
            // row.
            if (ids.put(report.getName(), report.getId()) != null) return null;
        }
        return ids;
    }

    /** A slow finger drag over the list, so it ends without a fling. */
    private static void drag(ListView list, float fromY, float toY) {
        // Runs pending main-looper work before the gesture, and again after it so the effects the
        // drag posts are carried out.
        ShadowLooper.idleMainLooper();
        // Ten moves 100 ms apart, then the up 500 ms later at the end point. From 300 to 100 the
        // moves go to 280, 260, and on to 100.
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        for (int step = 1; step <= 10; step++) {
            time += 100;
            list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 50,
                    fromY + (toY - fromY) * step / 10, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 500, MotionEvent.ACTION_UP, 50, toY, 0));
        ShadowLooper.idleMainLooper();
    }

    private JSONObject serverReport(String name) throws Exception {
        // Scans the server's reports by name and throws AssertionError if none matches.
        for (int i = 0; i < server.reports().length(); i++) {
            if (name.equals(server.reports().getJSONObject(i).getString("name"))) {
                return server.reports().getJSONObject(i);
            }
        }
        throw new AssertionError("no report " + name + " on the server");
    }

    /** The descriptions of the named report's expenses on the server, sorted. */
    private List<String> expensesOf(String reportName) throws Exception {
        JSONArray ids = serverReport(reportName).getJSONArray("bills");
        JSONArray expenses = server.expenses();
        List<String> descriptions = new ArrayList<>();
        for (int i = 0; i < expenses.length(); i++) {
            for (int j = 0; j < ids.length(); j++) {
                // Keeps the server expenses whose ids appear in the report's bills array.
                if (ids.getLong(j) == expenses.getJSONObject(i).getLong("id")) {
                    descriptions.add(expenses.getJSONObject(i).getString("description"));
                }
            }
        }
        // Natural order, so comparisons do not depend on the order the server keeps.
        descriptions.sort(null);
        return descriptions;
    }
}
