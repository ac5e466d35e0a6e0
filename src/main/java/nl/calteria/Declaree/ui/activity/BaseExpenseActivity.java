/*
 * Base screen for viewing, editing or adding one expense, all of it kept in mBill together with
 * the stored user and legacy flag. SettingsListHelper returns each pick of category, tag or
 * payment method through the listener callbacks, which write into mBill. A chosen report comes
 * back through onActivityResult. Deleting picks a local or a server path, then removes stored rows
 * and recounts the affected reports. Subclass layouts must contain the report, category, payment
 * method and date views that the update methods look up.
 */
package nl.calteria.Declaree.ui.activity;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import nl.calteria.Declaree.Preferences;
import nl.calteria.Declaree.R;
import nl.calteria.Declaree.db.dao.BillDAO;
import nl.calteria.Declaree.db.dao.PathDAO;
import nl.calteria.Declaree.db.dao.ReportDAO;
import nl.calteria.Declaree.model.client.HttpRequest;
import nl.calteria.Declaree.model.data.Credentials;
import nl.calteria.Declaree.model.data.Report;
import nl.calteria.Declaree.model.data.Settings;
import nl.calteria.Declaree.model.data.User;
import nl.calteria.Declaree.model.data.bill.Bill;
import nl.calteria.Declaree.model.data.bill.Category;
import nl.calteria.Declaree.model.data.bill.CompensationType;
import nl.calteria.Declaree.model.data.bill.MileageRate;
import nl.calteria.Declaree.model.data.bill.PaymentMethod;
import nl.calteria.Declaree.model.data.bill.Tag;
import nl.calteria.Declaree.model.data.json.JsonConverter;
import nl.calteria.Declaree.service.SyncDataService;
import nl.calteria.Declaree.ui.activity.util.SettingsListHelper;
import nl.calteria.Declaree.ui.dialog.MessageDialog;
import nl.calteria.Declaree.ui.dialog.SimpleMessageDialog;
import nl.calteria.Declaree.utils.NetworkUtils;
import nl.calteria.Declaree.utils.SpanToast;
import nl.calteria.Declaree.utils.log.L;

public class BaseExpenseActivity extends SyncHandleActivity implements SettingsListHelper.OnResultListener {

    /**
     * Action id given to the delete confirmation dialog built in showDeleteExpenseDialog.
     */
    public static final int ACTION_REMOVE_EXPENSE = 100;
    public static final int ACTION_BILL_NOT_UPLOADED = 200;

    public static final int MODE_VIEW = 1;
    public static final int MODE_EDIT = 2;
    public static final int MODE_ADD = 3;
    public static final String EXTRAS_BILL = "EXTRAS_BILL";
    public static final String EXTRAS_MODE = "EXTRAS_MODE";
    protected static final float MIN_AMOUNT = 0.05f;
    protected static final int MIN_DESCRIPTION_CHAR = 3;

    public static final int REQUEST_CODE = 789;
    /**
     * Request code passed to ReportsListActivity in initReportView and matched again in
     * onActivityResult.
     */
    public static final int REQUEST_REPORT_LIST = 3998;

    /**
     * Pattern gives a two-digit day, an abbreviated month name in the device locale and a
     * four-digit year.
     */
    protected static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
    private SettingsListHelper mSettingsListHelper;

    /**
     * Defaults to adding a new expense until a subclass sets another mode.
     */
    protected int mMode = MODE_ADD;
    protected Bill mBill = new Bill();
    protected User mUser = null;
    protected boolean mIsLegacyModeEnabled = false;
    /**
     * Report the bill belonged to before a change; updateBillReports removes the bill from it when
     * the bill now points elsewhere.
     */
    protected Report mOldBillReport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built through an overridable factory so a subclass can supply its own helper;
        // registering this activity as listener routes picks into mBill.
        mSettingsListHelper = onCreateSettingsListHelper();
        mSettingsListHelper.setOnResultListener(this);

        mUser = Preferences.getUser(this);
        // Read once here; getBillFromExtras and updateBillReports read the legacy flag again from
        // stored settings instead.
        mIsLegacyModeEnabled = mUser.getSettings().isLegacyModeEnabled();
    }

    /**
     * Default helper offers settings for every bill type.
     */
    protected SettingsListHelper onCreateSettingsListHelper() {
        return new SettingsListHelper(this, SettingsListActivity.BILL_TYPE_ALL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The helper sees every result first, so it can handle its own request codes before the
        // report check below.
        mSettingsListHelper.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == REQUEST_REPORT_LIST) {
            // The picked report arrives as JSON; both the object and its id are set so they stay
            // in step, and data must be present whenever the result is OK.
            String stringReport = data.getStringExtra("EXTRA_REPORT");
            Report report = JsonConverter.newReport(stringReport);
            mBill.setReport(report);
            mBill.setReportId(report.getId());
            updateReportView(report.getName());

        }
    }

    @Override
    public void onCategory(SettingsListHelper helper, Category category) {
        mBill.setCategory(category);
    }

    @Override
    public void onTag(SettingsListHelper helper, Tag tag) {
        // Picking a first tag clears the second, so a second tag must be chosen again afterwards;
        // indexes other than 0 and 1 change nothing.
        if (tag.getIndex() == 0) {
            mBill.setTag1(tag);
            mBill.setTag2(null);
        } else if (tag.getIndex() == 1) {
            mBill.setTag2(tag);
        }
        Report report = mBill.getReport();
        // -10 is the id of the "none" report
        if (report != null && report.getId() != Report.UNKNOWN_ID && mUser.getSettings().isOneTagPerReport()) {
            // With one tag per report, a report that cannot take an expense with these tags for
            // this submit-to value is replaced by the none report, and the view shows that name.
            if (!report.canAddExpenseWithTags(mBill.getTag1(), mBill.getTag2(), mUser.getSubmitTo())) {
                report = Report.getNoneReport(this);
                mBill.setReport(report);
                mBill.setReportId(report.getId());
                updateReportView(report.getName());
            }
        }
    }

    @Override
    public void onPaymentMethod(SettingsListHelper helper, PaymentMethod paymentMethod) {
        mBill.setPaymentMethod(paymentMethod);
    }

    /**
     * Empty hooks that subclasses override.
     */
    @Override
    public void onCompensationType(SettingsListHelper helper, CompensationType compensationType) {
        // implement in child activity
    }

    @Override
    public void onMileageRate(SettingsListHelper helper, MileageRate mileageRate) {
        // implement in child activity
    }

    protected void syncData() {
        // Sync starts only when the network is on; otherwise this does nothing.
        if (NetworkUtils.isOn(getBaseContext())) {
            SyncDataService.startSync(getBaseContext());
        }
    }

    protected void showDeleteExpenseDialog() {
        MessageDialog dialog = new MessageDialog.Builder()
                .setActionID(ACTION_REMOVE_EXPENSE)
                .setTitle(getString(R.string.are_you_sure))
                .setMessage(getString(R.string.remove_expense_msg))
                .setPositiveButton(getString(R.string.yes))
                .setNegativeButton(getString(R.string.no))
                .build();

        // commitAllowingStateLoss lets the dialog be added even after state was saved, at the cost
        // of it not being restored.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(dialog, "MessageDialog");
        ft.commitAllowingStateLoss();
    }

    protected void showToast(final int resId) {
        // Posted to the UI thread so callers on background or network callbacks can use it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SpanToast.showText(BaseExpenseActivity.this, resId);
            }
        });

    }

    protected void handleDeleteBill() {

        // A bill with sync status 0 is removed only locally; any other status needs the server
        // delete first, and local rows go only after it succeeds.
        if (mBill.getSyncStatus() == 0) {
            doDeleteLocalBill();
        } else {
            doDeleteRemoteBill();
        }
    }

    private void doDeleteLocalBill() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Database work runs off the main thread; setting the result and finishing wait
                // for onPostExecute.
                deleteBill();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                setResult(BillListActivity.RESULT_DELETE);
                finish();
            }
        }.execute();
    }

    private void doDeleteRemoteBill() {
        Credentials credentials = Preferences.getCredentials(this);
        // Uses the stored token; on success the same local cleanup runs and the list screen gets
        // RESULT_DELETE.
        HttpRequest.make(this).deleteBill(credentials.getToken(), mUser, mBill.getId(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                deleteBill();
                setResult(BillListActivity.RESULT_DELETE);
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // SSL problems are handled by checkSSLConnectionError; other errors only toast,
                // leaving the bill and the screen as they were.
                if (!checkSSLConnectionError(error)) {
                    showToast(R.string.problem_occurred);
                }
                L.v("error - " + error);
            }
        });
    }

    private void deleteBill() {
        // The old report is kept so updateBillReports can recount it; the stored copy is reloaded
        // to drop this bill's id from its lists.
        if (mBill.getReport() != null && mBill.getReport().getId() != Report.UNKNOWN_ID) {
            mOldBillReport = mBill.getReport();
            Report report = ReportDAO.getReportById(mBill.getReport().getId());
            report.removeExpenseIdFromLists(mBill.getId());
            ReportDAO.update(report.getId(), report);

        }
        // Paths tied to the bill are removed before the bill row.
        PathDAO.deleteByBillId(mBill.getId());
        BillDAO.delete(mBill.getId());
        // With the bill now on the none report, updateBillReports skips its first branch and only
        // recounts the old report, which no longer finds the deleted bill.
        mBill.setReport(Report.getNoneReport(this));
        mBill.setReportId(mBill.getReport().getId());

        updateBillReports();
    }

    /**
     * New expenses start on the none report; clicking the holder opens report selection for mBill.
     */
    protected void initReportView() {
        Report noneReport = Report.getNoneReport(this);
        mBill.setReport(noneReport);
        updateReportView(noneReport.getName());

        // Expecting this view be present in a layout in each activity
        View viewReports = findViewById(R.id.reportsHolder);
        if (viewReports == null) {
            throw new IllegalArgumentException("Activity's layout should contain view with id = 'reportsHolder'");
        }
        viewReports.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReportsListActivity.startSelectMode(BaseExpenseActivity.this, REQUEST_REPORT_LIST, mBill);
            }
        });
    }

    protected void updateCategoryView(String categoryName) {
        // A missing view throws IllegalArgumentException, so a layout without this id fails at
        // once.
        TextView txtCategory = (TextView) findViewById(R.id.txtCategory);
        if (txtCategory == null) {
            throw new IllegalArgumentException("Activity's layout should contain view with id = 'txtCategory'");
        }
        txtCategory.setText(categoryName);
    }

    protected void updatePaymentMethodView(String paymentMethodName) {
        TextView txtPaymentMethod = (TextView) findViewById(R.id.txtPaymentMethod);
        if (txtPaymentMethod == null) {
            throw new IllegalArgumentException("Activity's layout should contain view with id = 'txtPaymentMethod'");
        }
        txtPaymentMethod.setText(paymentMethodName);
    }

    protected void updateReportView(String reportName) {
        TextView txtReport = (TextView) findViewById(R.id.txtReport);
        if (txtReport == null) {
            throw new IllegalArgumentException("Activity's layout should contain view with id = 'txtReport'");
        }
        txtReport.setText(reportName);
    }

    /**
     * Shows today's date and returns the calendar so callers can seed a date picker.
     */
    protected Calendar initDateView() {
        final Calendar calendar = Calendar.getInstance();
        updateDateView(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        return calendar;
    }

    protected void updateDateView(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // Keeps the time of day of the stored expense date, or of now when it is 0, and replaces
        // only year, month and day; month follows Calendar, so 0 is January.
        calendar.setTimeInMillis(mBill.getExpenseDate() == 0 ? System.currentTimeMillis() : mBill.getExpenseDate());
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);

        TextView txtDate = (TextView) findViewById(R.id.txtDate);
        txtDate.setText(dateFormat.format(calendar.getTime()));
        // Storing the result means later calls keep the same time of day.
        mBill.setExpenseDate(calendar.getTimeInMillis());
    }

    protected Bill getBillFromExtras() {
        String billExtras = getIntent().getStringExtra(EXTRAS_BILL);
        Bill bill;

        // No extra or an empty one gives a fresh Bill; otherwise legacy mode parses a plain bill
        // and normal mode parses it with its report.
        if (billExtras == null || billExtras.isEmpty()) {
            bill = new Bill();

        } else {
            Settings settings = Preferences.getSettings(this);
            bill = settings.isLegacyModeEnabled() ? JsonConverter.newBill(billExtras) : JsonConverter.newBillWithReport(billExtras);
        }
        return bill;
    }

    protected void uploadData() {
        // Report records are updated before syncing so the sync sends the new counts and totals.
        updateBillReports();
        syncData();
    }

    private void updateBillReports() {
        Settings settings = Preferences.getSettings(this);
        // In legacy mode reports are not tracked, so nothing is updated.
        if (settings.isLegacyModeEnabled()) {
            return;
        }
        Report report = mBill.getReport();
        if (mBill.getReportId() != Report.UNKNOWN_ID) {
            L.d("going to updateBillReports: " + report.getName());
            report.addExpense(mBill);
            updateBillReports(report);
        }
        // Runs when the bill moved away from its earlier report, so that report drops the bill and
        // is recounted too.
        if (mOldBillReport != null && mBill.getReport().getId() != mOldBillReport.getId()) {

            mOldBillReport.removeExpense(mBill);
            updateBillReports(mOldBillReport);
        }
    }

    /**
     * Count and total are rebuilt from stored bills with this report id rather than adjusted step
     * by step; bills of 12.50 and 7.50 give a count of 2 and a value of 20.0.
     */
    private void updateBillReports(Report report) {
        List<Bill> bills = BillDAO.getBillsByReportId(report.getId());
        report.setBillCount(bills.size());
        // Reports only on the device get their approver recomputed from this bill's tags; others
        // are marked UPDATED so the next sync sends them.
        if (report.getSyncStatus() == Report.SyncStatus.LOCAL) {
            L.d("in the if statement");
            report.setApproverBasedOnTagsAndBillsCount(mBill.getTag1(), mBill.getTag2());
        } else {
            L.d("in the else statement");
            report.setSyncStatus(Report.SyncStatus.UPDATED);
        }

        double total = 0;
        for (Bill bill : bills) {
            total += bill.getAmount();
        }
        report.setValue(total);
        ReportDAO.update(report.getId(), report);
        L.d("reportbyID " + report.getId());
        L.d("Report after update: " + ReportDAO.getReportById(report.getId()));
    }

    public SettingsListHelper getSettingsListHelper() {
        return mSettingsListHelper;
    }

    protected void showSimpleMessageDialog(String title, String message) {
        // Added with commitAllowingStateLoss like the delete dialog, so it may be lost if state
        // was already saved.
        DialogFragment dialog = SimpleMessageDialog.newInstance(title, message);
        getFragmentManager().beginTransaction()
                .add(dialog, SimpleMessageDialog.TAG)
                .commitAllowingStateLoss();
    }
}
