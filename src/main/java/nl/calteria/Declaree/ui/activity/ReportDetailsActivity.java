/*
 * Screen for one report. It reads the report from the intent's JSON, then on every resume or
 * successful sync reloads the report and its expenses from the local database and fills the header
 * and the list. Adding expenses, removing one, submitting and deleting each start with
 * reloadReport, so the change is applied to the stored copy, written back through the DAOs and
 * followed by RESULT_OK. Added and removed bills are recorded on the report as ids to add or
 * delete, and total and count are recomputed from the list. A synced report is deleted on the
 * server before its local rows go.
 */
package nl.calteria.Declaree.ui.activity;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

import nl.calteria.Declaree.Preferences;
import nl.calteria.Declaree.R;
import nl.calteria.Declaree.adapter.AbstractBillAdapter;
import nl.calteria.Declaree.adapter.DeleteExpensesAdapter;
import nl.calteria.Declaree.db.dao.BillDAO;
import nl.calteria.Declaree.db.dao.ReportDAO;
import nl.calteria.Declaree.model.client.HttpRequest;
import nl.calteria.Declaree.model.data.Approver;
import nl.calteria.Declaree.model.data.Report;
import nl.calteria.Declaree.model.data.bill.Bill;
import nl.calteria.Declaree.model.data.json.JsonConverter;
import nl.calteria.Declaree.service.SyncDataService;
import nl.calteria.Declaree.ui.dialog.MessageDialog;
import nl.calteria.Declaree.ui.dialog.SimpleMessageDialog;
import nl.calteria.Declaree.utils.NetworkUtils;
import nl.calteria.Declaree.utils.SpanToast;
import nl.calteria.Declaree.utils.SpanUtils;
import nl.calteria.Declaree.utils.log.L;

/**
 * Shows one report with its local expenses. Expenses can be added and removed, and the report can
 * be submitted or deleted. Any change to the report sets RESULT_OK, so the report list refreshes.
 */
public class ReportDetailsActivity extends SyncHandleActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, DeleteExpensesAdapter.OnBillDeleteListener {

    /**
     * Lets onPositiveButtonClick tell the delete-report dialog apart from other MessageDialogs
     * that the base class handles.
     */
    private static final int ACTION_DELETE_REPORT = 333340;

    /**
     * Reassigned by reloadReport before each change, so code must reread this field rather than
     * keep a reference across those calls.
     */
    private Report mReport;
    private DeleteExpensesAdapter mAdapter;
    /**
     * Starts false, so the list opens in view mode.
     */
    private boolean mIsDeleteMode = false;

    /**
     * SyncHandleActivity sends this after the report was dropped because it was deleted on the
     * server.
     */
    private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ReportDetailsActivity.this.setResult(RESULT_OK);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_report_details);

        // The intent's JSON only seeds mReport; its id and hash are what reloadReport uses to find
        // the stored copy.
        mReport = JsonConverter.newReport(getIntent().getStringExtra("extra_report"));

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        setTitle(SpanUtils.createSizeSpan(this, R.string.reports, R.dimen.text_big));

        mAdapter = new DeleteExpensesAdapter(this);
        ListView listExpenses = (ListView) findViewById(R.id.listExpenses);
        listExpenses.setEmptyView(findViewById(R.id.txtNoExpenses));
        listExpenses.setAdapter(mAdapter);
        listExpenses.setOnItemClickListener(this);
        findViewById(R.id.btnAdd).setOnClickListener(this);
        findViewById(R.id.btnDiscard).setOnClickListener(this);
        findViewById(R.id.btnSubmmit).setOnClickListener(this);

        // Registered for the whole life of the screen, so it also finishes while another screen
        // is on top.
        registerReceiver(mFinishReceiver, new IntentFilter("BROADCAST_ACTION_FINISH"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on the first start as well as on every return from another screen, so the list
        // always shows the current database state.
        refresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, which stays active for the whole life of the
        // screen.
        unregisterReceiver(mFinishReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.actionEdit:
                // Edit toggles the delete buttons on the expense rows.
                mIsDeleteMode = !mIsDeleteMode;
                if (mIsDeleteMode) {
                    mAdapter.initDeleteMode();
                } else {
                    mAdapter.initViewMode();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnAdd:
                List<Bill> bills = mAdapter.getBills();
                // The ids are copied into a long array because an intent extra can carry a long[]
                // but not a List<Bill>.
                long[] ids = new long[bills.size()];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = bills.get(i).getId();
                }
                Intent addIntent = new Intent(this, AddExpensesActivity.class);
                addIntent.putExtra(AddExpensesActivity.EXTRA_ALREADY_ADDED_BILLS_ID, ids);
                startActivityForResult(addIntent, AddExpensesActivity.REQUEST_CODE);
                break;
            case R.id.btnDiscard:
                MessageDialog dialog = new MessageDialog.Builder()
                        .setActionID(ACTION_DELETE_REPORT)
                        .setTitle(getString(R.string.trips_delete_report))
                        .setMessage(getString(R.string.are_you_sure))
                        .setPositiveButton(getString(R.string.delete))
                        .setNegativeButton(getString(R.string.Cancel))
                        .build();
                // commitAllowingStateLoss lets the dialog be added even after the activity state
                // has been saved, where commit would throw.
                getFragmentManager().beginTransaction().add(dialog, "MessageDialog").commitAllowingStateLoss();
                break;
            case R.id.btnSubmmit:
                // Only a report the server knows (positive id) can be submitted.
                if (mReport.getId() <= 0) {
                    showSimpleMessageDialog(getString(R.string.Not_Synced));
                } else if (mAdapter.getCount() == 0) {
                    showSimpleMessageDialog(getString(R.string.trips_no_expenses));
                } else {
                    Intent submitIntent = new Intent(this, SubmitReportActivity.class);
                    submitIntent.putExtra(SubmitReportActivity.EXTRA_REPORT_ID, mReport.getId());
                    startActivityForResult(submitIntent, SubmitReportActivity.REQUEST_CODE);
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bill bill = mAdapter.getItem(position);
        Class<?> activityClass;
        // Mileage and compensation bills open their own screens; every other type opens
        // BillDetailActivity.
        if (bill.getType() == SettingsListActivity.BILL_TYPE_MILEAGE_EXPENSE) {
            activityClass = MileageActivity.class;
        } else if (bill.getType() == SettingsListActivity.BILL_TYPE_COMPENSATION) {
            activityClass = CompensationActivity.class;
        } else {
            activityClass = BillDetailActivity.class;
        }
        Intent intent = new Intent(this, activityClass);
        intent.putExtra(BaseExpenseActivity.EXTRAS_MODE, BaseExpenseActivity.MODE_VIEW);
        // The bill is sent together with its report, unlike Bill.toString, which leaves the report
        // out.
        intent.putExtra(BaseExpenseActivity.EXTRAS_BILL, JsonConverter.newBillWithReport(bill).toString());
        startActivityForResult(intent, BaseExpenseActivity.REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AddExpensesActivity.REQUEST_CODE && resultCode == RESULT_OK) {
            // Reloaded first so the ids to add are recorded on the stored report and not on a copy
            // that a sync has already replaced.
            reloadReport();
            List<Bill> bills = JsonConverter.newBillWithReportList(data.getStringExtra("extra_bills"));
            for (Bill bill : bills) {
                // Each picked bill gets both the report id and the report object, and its id is
                // queued on the report.
                bill.setReportId(mReport.getId());
                bill.setReport(mReport);
                mReport.addExpenseIDtoAdd(bill.getId());
            }
            // The bills are stored before saveChangedReport runs. They also go into the adapter,
            // so the recomputed total and count include them.
            BillDAO.update(bills);
            mAdapter.add(bills);
            saveChangedReport();
        } else if (requestCode == SubmitReportActivity.REQUEST_CODE && resultCode == RESULT_OK) {
            reloadReport();
            // Only the status changes here; the total and count stay as stored.
            mReport.setStatus(Report.ReportStatus.SUBMITTED);
            ReportDAO.update(mReport.getId(), mReport);
            setResult(RESULT_OK);
        } else if (requestCode == BaseExpenseActivity.REQUEST_CODE
                && (resultCode == BillListActivity.RESULT_DELETE || resultCode == BillListActivity.RESULT_SAVED)) {
            // The expense screen has already updated the report; onResume shows the new data.
            setResult(RESULT_OK);
        }
    }

    @Override
    public void onBillDeleted(Bill bill) {
        // Same order as adding: reload, detach the bill, store it, record its id for deletion,
        // then recount and save the report.
        reloadReport();
        bill.setReportId(Report.UNKNOWN_ID);
        bill.setReport(null);
        // A bill never synced stays new; a synced bill is marked updated.
        bill.setSyncStatusToUpdatedIfSynced();
        BillDAO.update(bill.getId(), bill);
        mReport.addExpenseIDToDelete(bill.getId());
        saveChangedReport();
    }

    @Override
    public void onPositiveButtonClick(MessageDialog dialogFragment) {
        super.onPositiveButtonClick(dialogFragment);
        // Other dialogs are handled only by the base class, which this method calls first.
        if (dialogFragment.getActionId() == ACTION_DELETE_REPORT) {
            deleteReport();
        }
    }

    @Override
    protected void onSyncSuccess(SyncDataService.State state) {
        // A sync can change the report's id, status or expenses, so the screen is rebuilt from the
        // database.
        refresh();
    }

    /**
     * Takes the stored report and its stored expenses, then shows them.
     */
    private void refresh() {
        reloadReport();
        mAdapter.clear();
        // Bills are looked up by the reloaded report's id, which after the first sync may be the
        // server's id.
        mAdapter.add(BillDAO.getBillsByReportId(mReport.getId()));
        showReport();
    }

    /**
     * Replaces mReport with its stored copy, which a sync may have changed. A report created on
     * this device gets the server's id on its first sync, so it is also found by its hash.
     */
    private void reloadReport() {
        for (Report report : ReportDAO.getAll()) {
            // Example: mReport has id -1000 and hash "h", and after a sync the stored report has
            // id 42 and hash "h". The hashes match, so mReport becomes the stored report. An empty
            // hash never matches, and when nothing matches mReport stays as it was.
            if (report.getId() == mReport.getId()
                    || (!TextUtils.isEmpty(mReport.getHash()) && mReport.getHash().equals(report.getHash()))) {
                mReport = report;
                return;
            }
        }
    }

    private void showReport() {
        ((TextView) findViewById(R.id.txtReportName)).setText(mReport.getName());

        TextView txtReportState = (TextView) findViewById(R.id.txtReportState);
        txtReportState.setText(Report.getStatus(this, mReport.getStatus()));
        txtReportState.setBackgroundColor(Report.getStatusColor(this, mReport.getStatus()));

        TextView txtManager = (TextView) findViewById(R.id.txtManager);
        Approver approver = mReport.getApprover();
        if (Approver.isEmpty(approver)) {
            txtManager.setVisibility(View.GONE);
        } else {
            txtManager.setText(getString(R.string.Manager_, approver.getDisplayName()));
            txtManager.setVisibility(View.VISIBLE);
        }

        ((TextView) findViewById(R.id.txtTotalAmount)).setText(getString(R.string.expenses_total) + ": "
                + AbstractBillAdapter.AMOUNT_FORMAT.format(mReport.getValue()));
        ((TextView) findViewById(R.id.txtExpenses)).setText(getString(R.string.expenses) + ": "
                + mReport.getBillCount());
    }

    /**
     * Recounts the report from the shown expenses, stores it and starts a sync.
     */
    private void saveChangedReport() {
        // Total and count come from the shown list, not the database, so they match what the user
        // sees after the adapter change.
        double total = 0;
        for (Bill bill : mAdapter.getBills()) {
            total += bill.getAmount();
        }
        mReport.setBillCount(mAdapter.getCount());
        mReport.setValue(total);
        // Follows the same rule as Bill: new stays new and synced becomes updated.
        mReport.setSyncStatusToUpdatedIfSynced();
        ReportDAO.update(mReport.getId(), mReport);
        L.d("report changed: " + mReport);

        showReport();
        setResult(RESULT_OK);

        // Without a connection no sync starts, but the stored sync status keeps the change marked.
        if (NetworkUtils.isOn(this)) {
            SyncDataService.startSync(getBaseContext());
        }
    }

    /**
     * A report the server knows is deleted there first; a local one only here.
     */
    private void deleteReport() {
        reloadReport();
        // A non-positive id means the server has never had the report, so no request is made.
        if (mReport.getId() <= 0) {
            deleteReportLocally();
            return;
        }

        HttpRequest.make(this).deleteReport(Preferences.getCredentials(this).getToken(), Preferences.getUser(this),
                mReport.getId(), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The local rows are removed only after the server confirms; on an error
                        // the report and the screen both stay.
                        deleteReportLocally();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        L.e("report not deleted: " + error);
                        // The generic connection toast shows only when checkSSLConnectionError
                        // returns false.
                        if (!checkSSLConnectionError(error)) {
                            SpanToast.showText(ReportDetailsActivity.this, R.string.cant_connect_to_serve);
                        }
                    }
                });
    }

    private void deleteReportLocally() {
        ReportDAO.delete(mReport.getId());
        // The bills are fetched after the report row is gone; they still carry its id, so the
        // lookup finds them.
        List<Bill> bills = BillDAO.getBillsByReportId(mReport.getId());
        for (Bill bill : bills) {
            // The bills are kept and only detached from the report, not deleted.
            bill.setReportId(Report.UNKNOWN_ID);
            bill.setReport(null);
        }
        BillDAO.update(bills);

        setResult(RESULT_OK);
        finish();
    }

    private void showSimpleMessageDialog(String message) {
        // Both submit checks use this method, so the dialog title is always the submit-report
        // text.
        getFragmentManager().beginTransaction()
                .add(SimpleMessageDialog.newInstance(getString(R.string.submit_report), message), SimpleMessageDialog.TAG)
                .commitAllowingStateLoss();
    }
}
