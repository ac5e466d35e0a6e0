/*
 * Shared base activity that listens for sync-state broadcasts while visible and turns each failure
 * state into a dialog. The receiver forwards upload success to the overridable onSyncSuccess and
 * every other state to onSyncError, which by default builds a dialog from the state and its JSON
 * payload. Only one dialog is attached at a time, tracked in mDialogFragment. Button clicks come
 * back through the MessageDialog listener methods, which branch on the dialog's action ID. Most of
 * those IDs have no handler. For a report deleted on the server, the handlers re-create the report
 * or detach its bills, then broadcast a finish request.
 */
package nl.calteria.Declaree.ui.activity;

import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.android.volley.VolleyError;

import java.io.Serializable;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.UUID;

import nl.calteria.Declaree.R;
import nl.calteria.Declaree.db.dao.BillDAO;
import nl.calteria.Declaree.db.dao.ReportDAO;
import nl.calteria.Declaree.model.data.Report;
import nl.calteria.Declaree.model.data.bill.Bill;
import nl.calteria.Declaree.model.data.json.JsonConverter;
import nl.calteria.Declaree.service.SyncDataService;
import nl.calteria.Declaree.ui.dialog.MessageDialog;
import nl.calteria.Declaree.utils.NetworkUtils;

public class SyncHandleActivity extends FragmentActivity implements MessageDialog.MessageDialogListener {

    /**
     * Action IDs are stored in each dialog and read back in the click handlers, so every value
     * must stay distinct from the others.
     */
    protected static final int ACTION_UPLOAD_BILL_ERROR = 333331;

    protected static final int ACTION_UPLOAD_REPORT_ERROR = 333332;

    protected static final int ACTION_UPLOAD_RESOURCE_ERROR = 333333;

    protected static final int ACTION_BILL_DELETED_ON_SERVER_ERROR = 333334;

    protected static final int ACTION_REPORT_DELETED_ON_SERVER_ERROR = 333335;

    protected static final int ACTION_SERVER_ERROR = 333336;

    protected static final int ACTION_SSL_ERROR = 333337;

    protected static final int ACTION_UPLOAD_SUBMITTED_REPORT_ERROR = 333338;

    protected static final int ACTION_UPLOAD_SUBMITTED_BILL_ERROR = 333339;

    private static final String MARKET_DETAILS_ID = "market://details?id=";

    private static final String GOOGLE_PLAY_URL = "http://play.google.com/store/apps/details?id=";

    /**
     * The dialog currently attached, or null. showErrorDialog replaces it so dialogs never stack.
     */
    private DialogFragment mDialogFragment;

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so sync broadcasts arriving while the
        // activity is stopped are not delivered here.
        registerReceiver(syncReceiver, new IntentFilter("ACTION_SYNC_STATE_UPDATED"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(syncReceiver);
    }

    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The sender puts the state in the "state" extra and a JSON-encoded bill or report in
            // "data"; data may be absent for states that do not use it.
            SyncDataService.State state = (SyncDataService.State) intent.getSerializableExtra("state");
            String data = intent.getStringExtra("data");

            switch (state) {

                case UPLOAD_SUCCESS:
                    onSyncSuccess(state);
                    break;
                // Every state except upload success, including any new ones, is routed to the
                // error path.
                default:
                    onSyncError(state, data);
            }
        }
    };

    protected void onSyncSuccess(SyncDataService.State state) {
        // Should be implemented in children activity.
    }

    /**
     * Subclasses can override this to react differently; the default only shows a dialog.
     */
    protected void onSyncError(SyncDataService.State state, String data) {
        showErrorDialog(state, data);
    }

    /**
     * Maps a sync state to its dialog. The data string is parsed as a Bill or Report JSON, and its
     * description or name fills the format placeholder of the localized message. States without a
     * case here produce no dialog.
     */
    protected void showErrorDialog(SyncDataService.State state, String data) {
        switch (state) {

            case UPLOAD_BILL_ERROR: {
                String title = getString(R.string.Error_during_sync);
                String message = getString(R.string.UPLOAD_BILL_ERROR);
                Bill bill = JsonConverter.newBill(data);
                showErrorDialog(createErrorDialog(ACTION_UPLOAD_BILL_ERROR, title, String.format(message, bill.getDescription())));
                break;
            }
            case UPLOAD_SUBMITTED_BILL_ERROR: {
                String title = getString(R.string.Error_during_sync);
                String message = getString(R.string.UPLOAD_SUBMITTED_BILL_ERROR);
                Bill bill = JsonConverter.newBill(data);
                showErrorDialog(createErrorDialog(ACTION_UPLOAD_SUBMITTED_BILL_ERROR, title, String.format(message, bill.getDescription())));
                break;
            }
            case UPLOAD_REPORT_ERROR: {
                String title = getString(R.string.Error_during_sync);
                String message = getString(R.string.UPLOAD_REPORT_ERROR);
                Report report = JsonConverter.newReport(data);
                showErrorDialog(createErrorDialog(ACTION_UPLOAD_REPORT_ERROR, title, String.format(message, report.getName())));
                break;
            }
            case UPLOAD_SUBMITTED_REPORT_ERROR: {
                String title = getString(R.string.Error_during_sync);
                String message = getString(R.string.UPLOAD_SUBMITTED_REPORT_ERROR);
                Report report = JsonConverter.newReport(data);
                showErrorDialog(createErrorDialog(ACTION_UPLOAD_SUBMITTED_REPORT_ERROR, title, String.format(message, report.getName())));
                break;
            }
            // A resource upload failure still carries a bill in data, so the bill's description is
            // used.
            case UPLOAD_RESOURCE_ERROR: {
                String title = getString(R.string.Error_during_sync);
                String message = getString(R.string.UPLOAD_RESOURCE_ERROR);
                Bill bill = JsonConverter.newBill(data);
                showErrorDialog(createErrorDialog(ACTION_UPLOAD_RESOURCE_ERROR, title, String.format(message, bill.getDescription())));
                break;
            }
            case BILL_DELETED_ON_SERVER_ERROR: {
                String title = getString(R.string.Server_error);
                String message = getString(R.string.BILL_DELETED_ON_SERVER_ERROR);
                Bill bill = JsonConverter.newBill(data);
                showErrorDialog(createErrorDialog(ACTION_BILL_DELETED_ON_SERVER_ERROR, title, String.format(message, bill.getDescription())));
                break;
            }
            case REPORT_DELETED_ON_SERVER_ERROR: {
                String title = getString(R.string.Server_error);
                String message = getString(R.string.REPORT_DELETED_ON_SERVER_ERROR);
                Report report = JsonConverter.newReport(data);

                // Unlike the plain OK dialogs, this one offers create and delete choices and
                // carries the raw report JSON, which the click handlers parse again to rebuild or
                // remove the report.
                DialogFragment dialog = new MessageDialog.Builder()
                        .setActionID(ACTION_REPORT_DELETED_ON_SERVER_ERROR)
                        .setTitle(title)
                        .setMessage(String.format(message, report.getName()))
                        .setPositiveButton(getString(R.string.create))
                        .setNegativeButton(getString(R.string.delete))
                        .setData(data)
                        .build();
                showErrorDialog(dialog);
                break;
            }
            // The server and SSL cases ignore data, so callers may pass null, as
            // checkSSLConnectionError does.
            case SERVER_ERROR: {
                String title = getString(R.string.Server_error);
                String message = getString(R.string.SERVER_ERROR);
                showErrorDialog(createErrorDialog(ACTION_SERVER_ERROR, title, message));
                break;
            }
            case SSL_ERROR: {
                String title = getString(R.string.UPDATE);
                String message = getString(R.string.UPDATE_APP_SSL);
                showErrorDialog(createErrorDialog(ACTION_SSL_ERROR, title, message));
                break;
            }
            default:
        }
    }

    /**
     * If a dialog is already attached, it is removed and the method calls itself once more; on
     * that second pass mDialogFragment is null, so the new fragment is added and remembered.
     * commitAllowingStateLoss lets this run even after the activity state has been saved.
     */
    protected void showErrorDialog(final DialogFragment fragment) {
        // Make sure that only one fragment can be presented at a time.
        if (mDialogFragment != null) {
            getFragmentManager().beginTransaction().remove(mDialogFragment).commitAllowingStateLoss();
            mDialogFragment = null;
            showErrorDialog(fragment);
        } else {
            mDialogFragment = fragment;
            getFragmentManager().beginTransaction().add(mDialogFragment, "MessageDialog").commitAllowingStateLoss();
        }
    }

    /**
     * Builds a single-button dialog; only dialogs with a handled action ID do anything on OK.
     */
    protected DialogFragment createErrorDialog(int action, String title, String description) {
        return new MessageDialog.Builder()
                .setActionID(action)
                .setTitle(title)
                .setMessage(description)
                .setPositiveButton(getString(R.string.ok))
                .build();
    }

    @Override
    public void onPositiveButtonClick(MessageDialog dialogFragment) {
        int actionId = dialogFragment.getActionId();

        // The SSL dialog's OK sends the user to the store page to update the app.
        if (actionId == ACTION_SSL_ERROR) {
            openDeclareePlayStore();
        } else if (actionId == ACTION_REPORT_DELETED_ON_SERVER_ERROR) {
            // Re-create the report with the old one's bills, then remove the old one.
            createReport(dialogFragment.getData());
            // createReport must run first, because it moves the bills still pointing at the old
            // report id onto the new report; removeReport then deletes the old report and detaches
            // any bills still linked to it.
            removeReport(dialogFragment.getData());
            sendBroadcast(new Intent("BROADCAST_ACTION_FINISH"));
        }
    }

    @Override
    public void onNegativeButtonClick(MessageDialog dialogFragment) {
        if (dialogFragment.getActionId() == ACTION_REPORT_DELETED_ON_SERVER_ERROR) {
            // Remove the report and detach all its bills from it.
            removeReport(dialogFragment.getData());
            sendBroadcast(new Intent("BROADCAST_ACTION_FINISH"));
        }
    }

    /**
     * Makes a fresh local report with the server-deleted report's name, a new local id, current
     * timestamps, LOCAL sync status and a random hash. It re-points the old report's bills to it
     * and starts a sync only when the network is on.
     */
    private void createReport(Serializable data) {
        final Report requestReport = JsonConverter.newReport((String) data);

        Report report = new Report();
        report.setId(Report.createLocalId());
        report.setModifiedDate(System.currentTimeMillis());
        report.setCreationDate(System.currentTimeMillis());
        report.setName(requestReport.getName());
        report.setSyncStatus(Report.SyncStatus.LOCAL);
        report.setHash(UUID.randomUUID().toString());

        ReportDAO.save(report);

        List<Bill> billList = BillDAO.getBillsByReportId(requestReport.getId());
        for (Bill bill : billList) {
            bill.setReportId(report.getId());
            bill.setReport(report);
        }
        BillDAO.update(billList);

        if (NetworkUtils.isOn(this)) {
            SyncDataService.startSync(getBaseContext());
        }
    }

    private void removeReport(Serializable data) {
        Report requestReport = JsonConverter.newReport((String) data);

        // The report is deleted before its bills are looked up by id, so the bill query relies
        // only on the bills' stored report id.
        ReportDAO.delete(requestReport.getId());
        List<Bill> billList = BillDAO.getBillsByReportId(requestReport.getId());
        removeReportFromBills(billList);
        BillDAO.update(billList);
    }

    /**
     * Mutates the bills in memory only; the caller persists them with BillDAO.update.
     */
    private void removeReportFromBills(List<Bill> billList) {
        for (Bill bill : billList) {
            bill.setReportId(Report.UNKNOWN_ID);
            bill.setReport(null);
        }
    }

    /**
     * Checks if given {@code error} is caused by a {@link java.security.cert.CertificateException}.
     *
     * @return true if error is caused by inability to verify peer certificates.
     */
    protected boolean checkSSLConnectionError(@Nullable VolleyError error) {
        // The certificate failure is looked for two levels down: the cause of the error's cause. A
        // VolleyError wrapping an exception caused by a CertificateException matches; a direct
        // CertificateException cause does not. On a match the SSL dialog is shown as a side
        // effect.
        boolean isSSLError = false;

        if (error != null && error.getCause() != null
                && error.getCause().getCause() instanceof CertificateException) {
            showErrorDialog(SyncDataService.State.SSL_ERROR, null);
            isSSLError = true;
        }

        return isSSLError;
    }

    /**
     * Will open the play store for the version of Declaree app that this activity is running in.
     */
    private void openDeclareePlayStore() {
        String packageName = getPackageName();

        try {
            // Tries the store app's market scheme first; if no installed activity can handle it,
            // the web URL for the same package is opened instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_DETAILS_ID + packageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_PLAY_URL + packageName)));
        }
    }
}
