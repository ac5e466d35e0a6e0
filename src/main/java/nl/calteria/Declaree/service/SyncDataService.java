/*
 * Uploads locally stored expense data to the server as a chain of four stages: new reports,
 * scanned receipt images, new bills, then reports whose bill membership changed. Each stage adds
 * its request count to a static counter, and the final callback for each item decrements it. The
 * callback that brings a counter to zero with no recorded failure starts the next stage; otherwise
 * it checks whether all counters are zero. When they are, the first recorded failure is mapped
 * from its HTTP status to a State, and the outcome is broadcast with ACTION_SYNC_STATE_UPDATED. A
 * new sync intent is ignored while any counter is above zero.
 */
package nl.calteria.Declaree.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import nl.calteria.Declaree.Preferences;
import nl.calteria.Declaree.db.dao.BillDAO;
import nl.calteria.Declaree.db.dao.PathDAO;
import nl.calteria.Declaree.db.dao.ReportDAO;
import nl.calteria.Declaree.model.client.HttpRequest;
import nl.calteria.Declaree.model.data.Credentials;
import nl.calteria.Declaree.model.data.Path;
import nl.calteria.Declaree.model.data.Report;
import nl.calteria.Declaree.model.data.User;
import nl.calteria.Declaree.model.data.bill.Bill;
import nl.calteria.Declaree.model.data.bill.Resource;
import nl.calteria.Declaree.model.data.json.JsonConverter;
import nl.calteria.Declaree.utils.IntentUtils;
import nl.calteria.Declaree.utils.ListUtils;
import nl.calteria.Declaree.utils.log.L;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService that drives the upload chain. onHandleIntent starts the chain; later stages start
 * either from Volley response callbacks or directly when the stage before them has nothing to
 * send.
 */
public class SyncDataService extends IntentService {

    /**
     * The only action onHandleIntent accepts; startSync sets it.
     */
    private static final String ACTION_SYNC = "sync";

    /**
     * Broadcast action sent by notifySyncFinished, carrying a State under "state" and an optional
     * description string under "data".
     */
    public static final String ACTION_SYNC_STATE_UPDATED = "ACTION_SYNC_STATE_UPDATED";

    /**
     * Outstanding request counts per stage. Because they are static they outlive a single service
     * instance, so onHandleIntent can see that an earlier sync is still waiting on responses. The
     * report counter is reused by both the new-report stage and the final updated-report stage.
     */
    private static AtomicInteger sReportRequestsRemaining = new AtomicInteger();
    private static AtomicInteger sResourcesRequestsRemaining = new AtomicInteger();
    private static AtomicInteger sBillRequestsRemaining = new AtomicInteger();

    /**
     * Token and user read once in onCreate and passed to most requests; newResourceRequest and the
     * three-argument sendErrorLog read credentials from Preferences again instead.
     */
    private Credentials mCredentials;
    private User mUser;

    /**
     * Failures collected during one service instance; any entry stops the chain once the current
     * stage drains. Reports are kept apart from bills and images so analyzeErrors can give reports
     * priority.
     */
    private List<ErrorData<Report>> mFailedReports = new ArrayList<>();
    private List<ErrorData<BillHolder>> mFailedBills = new ArrayList<>();

    public SyncDataService() {
        super(SyncDataService.class.getName());
    }

    /**
     * Sends the sync action to this service; a call made while a previous sync still has requests
     * outstanding is dropped by onHandleIntent.
     */
    public static void startSync(Context context) {
        Intent intent = new Intent(context, SyncDataService.class);
        intent.setAction(ACTION_SYNC);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Read here rather than per request so every stage uses the same token and user.
        mCredentials = Preferences.getCredentials(this);
        mUser = Preferences.getUser(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();
        // A sync still waiting on responses keeps at least one counter above zero, so the intent
        // is dropped and no second chain starts alongside it.
        if (ACTION_SYNC.equals(action) && sReportRequestsRemaining.get() == 0 && sBillRequestsRemaining.get() == 0 && sResourcesRequestsRemaining.get() == 0) {
            checkIfNewReportsExist();
        }
    }

    /** UPLOAD NEW REPORT LOGIC */
    /** ----------------------------------------------------------------------------------------------------------------- */

    private void checkIfNewReportsExist() {
        // Stage one: reports that exist only locally. With none, the chain moves straight to the
        // resource stage; otherwise that stage is started from the last report response.
        List<Report> localReports = ReportDAO.getAllLocal();
        if (!localReports.isEmpty()) {
            L.v("Need to upload [" + localReports.size() + "] new report");
            uploadNewReports(localReports);
        } else {
            L.v("No need to upload new reports");
            checkIfNewResourcesExist();
        }
    }

    /** Create new Reports in server and update reports/bills in db with response accordingly */
    private void uploadNewReports(List<Report> newReportList) {
        // The counter is raised by the whole batch before any request is queued, so an early
        // response cannot bring it to zero while later requests are still being sent.
        sReportRequestsRemaining.addAndGet(newReportList.size());
        for (final Report newReport : newReportList) {
            newReportRequest(newReport, createReportCreationSuccessListener(newReport), createReportCreationErrorListener(newReport));
        }
    }

    /**
     * Shared by the creation stage and the update stage; the listeners passed in decide which
     * finish handler runs.
     */
    private void newReportRequest(Report newReport, Response.Listener<JSONObject> successListener,
                                  Response.ErrorListener errorListener) {
        HttpRequest.make(getApplicationContext())
         .newReport(mCredentials.getToken(), mUser, newReport, successListener, errorListener);
    }

    /**
     * On success the local report and its bills are moved to the server's id before the counter is
     * decremented.
     */
    private Response.Listener<JSONObject> createReportCreationSuccessListener(final Report localReport) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                updateCreatedReport(response, localReport);
                onReportCreationRequestFinished();
            }
        };
    }

    /**
     * Bills still pointing at the local report id are re-pointed to the server id first, then
     * ReportDAO.update receives the local id and the server copy marked CREATED. If the response
     * cannot be parsed into a report, nothing changes, yet the request still finishes without a
     * recorded failure, so the chain carries on.
     */
    private void updateCreatedReport(@NonNull JSONObject response, Report localReport) {
        Report remoteReport = JsonConverter.newReportFromSendResponse(response);
        if (remoteReport != null) {
            // link bills with server Id
            List<Bill> bills = BillDAO.getBillsByReportId(localReport.getId());
            for (Bill bill : bills) {
                bill.setReportId(remoteReport.getId());
                bill.setReport(remoteReport);
            }
            BillDAO.update(bills);
            // update local report with server response
            remoteReport.setSyncStatus(Report.SyncStatus.CREATED);
            L.v("set report status to created");
            ReportDAO.update(localReport.getId(), remoteReport);
            L.v("report: " + ReportDAO.getReportById(remoteReport.getId()));
        }
    }

    /**
     * A failed creation is recorded, so this stage's last response will not start the resource
     * stage; when the server returned a body, it is also posted through sendErrorLog.
     */
    private Response.ErrorListener createReportCreationErrorListener(final Report report) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                L.v("Something goes wrong, report with id [" + report.getId() + "] wasn't uploaded");
                mFailedReports.add(new ErrorData<>(volleyError, report));
                if (volleyError.networkResponse != null) {
                    sendErrorLog(report.getId(), new String(volleyError.networkResponse.data));
                }
                onReportCreationRequestFinished();
            }
        };
    }

    /**
     * Decrements once per creation request. Example: with three new reports the counter goes 3, 2,
     * 1, 0, and only the response that reaches 0 with no recorded failure starts the resource
     * stage.
     */
    public void onReportCreationRequestFinished() {
        if (sReportRequestsRemaining.decrementAndGet() == 0 && !hasErrors()) {
            checkIfNewResourcesExist();
        } else {
            // The next stage checks completion itself when it ends, so this is only checked when no
            // stage follows. onSyncCompleted fires once all three counters read zero.
            checkSyncCompletion();
        }
    }

    /** UPLOAD SCANNED RECEIPTS (RESOURCES) LOGIC */
    /** ----------------------------------------------------------------------------------------------------------------- */

    private void checkIfNewResourcesExist() {
        // Stage two: receipt images waiting for upload. A path whose file has length 0, which
        // File.length also returns for a missing file, is skipped and stays in the path table, so
        // it is examined again on the next sync.
        List<Path> imagePathList = PathDAO.getAllForUpload();
        List<Path> imageUploadList = new ArrayList<>();


        for (Path path : imagePathList) {
            File f = new File(path.getPath());
            if(f.length() > 0) imageUploadList.add(path);
            else L.v("image was not added to upload list because size is 0");
        }


        // If every path was skipped, the chain goes on to bills as if no images were pending.
        if (!imageUploadList.isEmpty()) {
            L.v("Need to upload [" + imageUploadList.size() + "] bill resources");
            uploadNewResources(imageUploadList);
        } else {
            L.v("No need to upload bill resources");
            checkIfNewBillsExist();
        }
    }

    private void uploadNewResources(List<Path> imagePathList) {
        // Counted as a whole batch before queuing, as in the report stage.
        sResourcesRequestsRemaining.addAndGet(imagePathList.size());
        for (Path imagePath : imagePathList) {
            newResourceRequest(imagePath);
        }
    }

    private void newResourceRequest(final Path imagePath) {
        File f = new File(imagePath.getPath());
        // The size is taken only for the log line.
        String size = String.valueOf(f.length());
        L.v("going to upload resource " + imagePath.getPath() + " with size " + size);
        // Credentials are read from Preferences here, not from mCredentials.
        Credentials credentials = Preferences.getCredentials(this);
        HttpRequest.make(getApplicationContext()).newResource(credentials.getToken(), mUser, imagePath.getPath(),
         createResourceSuccessListener(imagePath), createResourceErrorListener(imagePath));
    }

    /**
     * Parses the returned JSON string, attaches the resource to its bill, then decrements the
     * resource counter.
     */
    private Response.Listener<String> createResourceSuccessListener(final Path path) {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                L.v("Success: " + response);
                updateUploadedResource(response, path);
                onResourcesRequestFinished();
            }
        };
    }


    /**
     * Used when the upload response arrives through the error listener with status 201; it does
     * the same work as the success listener.
     */
    private void onResourceUploadSuccess(String jsonString, final Path imagePath){
        L.v("onResourceSuccess for imagepath " + imagePath.getPath());
        updateUploadedResource(jsonString, imagePath);
        onResourcesRequestFinished();
    }

    /**
     * Expects a body such as {"resources":{"id":57}}. With id 57 and the bill found, a Resource
     * with id 57 is appended to that bill and saved, and the path row is deleted so the image is
     * not uploaded again. A missing id, a missing bill or unparseable JSON leaves the path in
     * place and records no failure, so the chain still moves on and the image is picked up on the
     * next sync.
     */
    private void updateUploadedResource(String jsonString, final Path imagePath) {
        L.v("updateUploadedResource for imagepath " + imagePath.getPath());
        try {
            JSONObject resources = new JSONObject(jsonString).optJSONObject("resources");
            int id = -1;
            if (resources != null) {
                id = resources.optInt("id", -1);
            }
            if (id != -1) {
                Bill bill = BillDAO.getBillById(imagePath.getBillId());
                if (bill != null) {
                    Resource resource = new Resource();
                    resource.setId(id);
                    bill.getResourceList().add(resource);
                    BillDAO.update(bill.getId(), bill);
                    PathDAO.delete(imagePath.getId());
                }
            }
        } catch (JSONException e) {
            L.d(e.toString());
        }
    }

    private Response.ErrorListener createResourceErrorListener(final Path path) {

        // This log line runs when the listener is built, not when an error arrives.
        L.v("createResourceErrorListener for imagepath " + path.getPath());

        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                final long billId = path.getBillId();
                // The bill is looked up before the error is inspected and may be null; in that
                // case the sendErrorLog call below sends nothing.
                final Bill bill = BillDAO.getBillById(billId);

                // Logging only; the branch below decides what happens.
                if(volleyError != null) {
                    if(volleyError.getMessage() != null) {
                        L.v(volleyError.getMessage());
                    }
                    if (volleyError.networkResponse != null) {
                        L.v("network response not null");
                        L.v("status code: " + volleyError.networkResponse.statusCode);
                        L.v("data " + new String(volleyError.networkResponse.data));
                    } else {
                        L.v("volleyError.networkResponse == null");
                    }
                }  else {
                    L.v("volleyError == null");
                }



                if (volleyError != null && volleyError.networkResponse!= null && volleyError.networkResponse.statusCode == 201) {
                    // a 201 delivered through the error path is treated as a successful upload

                    String jsonString = new String(volleyError.networkResponse.data);
                    // onResourceUploadSuccess decrements the counter itself, so this branch must
                    // not call onResourcesRequestFinished again.
                    onResourceUploadSuccess(jsonString, path);
                } else {
                    ACRA.getErrorReporter().handleException(volleyError);

                    // The holder carries the path, which makes analyzeErrors classify this failure
                    // as RESOURCE rather than BILL.
                    mFailedBills.add(new ErrorData<>(volleyError, new BillHolder(bill, path)));

                    // The log needs the bill, the path and the error; with a null bill it sends
                    // nothing.
                    sendErrorLog(volleyError, path, bill);
                    onResourcesRequestFinished();
                }
            }
        };
    }

    /**
     * Same rule as the report stage: the response that brings the counter to zero with no failure
     * starts the bill stage.
     */
    private void onResourcesRequestFinished() {
        if (sResourcesRequestsRemaining.decrementAndGet() == 0 && !hasErrors()) {
            checkIfNewBillsExist();
        } else {
            checkSyncCompletion();
        }
    }

    /** UPLOAD NEW BILL LOGIC */
    /** ----------------------------------------------------------------------------------------------------------------- */

    private void checkIfNewBillsExist() {
        // Stage three: bills waiting to be sent as expenses. With none, the chain goes straight to
        // the updated-report stage.
        List<Bill> bills = BillDAO.getBillsForUpload();

        if (!bills.isEmpty()) {
            L.v("Need to upload [" + bills.size() + "] new bill");
            uploadNewBills(bills);
        } else {
            L.v("No need to upload new bill");
            checkIfUpdatedOrCreatedReportsExist();
        }
    }

    /** Create new Expense in server and update reports/bills in db with response accordingly */
    private void uploadNewBills(List<Bill> newBillList) {
        // Whole batch counted before queuing.
        sBillRequestsRemaining.addAndGet(newBillList.size());
        for (final Bill newBill : newBillList) {
            newExpenseRequest(newBill);
        }
    }

    private void newExpenseRequest(final Bill newBill) {
        // A bill with a null or empty currency is sent as EUR; the change is made on the in-memory
        // bill passed to the request.
        if (newBill.getCurrency() == null || newBill.getCurrency().equals("")) {
            L.w("Currency was not set, setting it to EUR");
            newBill.setCurrency("EUR");
        }

        HttpRequest.make(getApplicationContext())
         .newExpense(mCredentials.getToken(), mUser, newBill, createBillSuccessfulListener(newBill), createBillErrorListener(newBill, "bill"));
    }

    /**
     * On success the local bill is replaced by the server copy before the counter drops.
     */
    private Response.Listener<JSONObject> createBillSuccessfulListener(final Bill newBill) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                updateSyncedBill(newBill, response);
                onBillRequestFinished();
            }
        };
    }

    /**
     * The report receives the local-to-server bill id change only when both the stored report and
     * the bill's own report object exist. The server copy is then given the local bill's report id
     * and report object and stored through BillDAO.update under the local bill id. An unparseable
     * response changes nothing and is not recorded as a failure.
     */
    private void updateSyncedBill(Bill localBill, JSONObject response) {
        Bill remoteBill = JsonConverter.newBillFromRequest(response);
        if (remoteBill != null) {
            // update report with server expense id
            Report report = ReportDAO.getReportById(localBill.getReportId());
            if ((report != null) && (localBill.getReport() != null)) {
                // update report id from local to server id
                report.updateLocalIdToRemoteId(localBill.getId(), remoteBill.getId());
                ReportDAO.update(report.getId(), report);
            }

            // update local bill with server response
            remoteBill.setReportId(localBill.getReportId());
            remoteBill.setReport(localBill.getReport());
            BillDAO.update(localBill.getId(), remoteBill);
        }
    }

    /**
     * objectType goes into the type field of the error log; newExpenseRequest passes "bill".
     */
    private Response.ErrorListener createBillErrorListener(final Bill localBill, final String objectType) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The path is null here, so analyzeErrors classifies this failure as BILL.
                mFailedBills.add(new ErrorData<>(volleyError, new BillHolder(localBill, null)));
                L.v("Something goes wrong, bill with id [" + localBill.getId() + "] and description [" + localBill.getDescription() + "] wasn't uploaded");

                // Only failures that carried a server response are posted to the error log.
                if (volleyError.networkResponse != null) {
                    sendErrorLog(localBill.getId(), objectType, new String(volleyError.networkResponse.data));
                }
                onBillRequestFinished();
            }
        };
    }


    /**
     * The last bill response with no failures starts the updated-report stage.
     */
    private void onBillRequestFinished() {
        if (sBillRequestsRemaining.decrementAndGet() == 0 && !hasErrors()) {
            checkIfUpdatedOrCreatedReportsExist();
        } else {
            checkSyncCompletion();
        }
    }

    /** UPLOAD CREATED / UPDATED REPORT LOGIC */
    /** ----------------------------------------------------------------------------------------------------------------- */

    private void checkIfUpdatedOrCreatedReportsExist() {
        // Stage four: reports flagged as updated or created. With none, the sync ends here through
        // checkSyncCompletion.
        List<Report> reports = ReportDAO.getAllUpdatedOrCreated();
        if (!reports.isEmpty()) {
            L.v("Need to update [" + reports.size() + "] report");
            uploadUpdatedReports(reports);
        } else {
            L.v("No to update reports");
            checkSyncCompletion();
        }
    }

    private void uploadUpdatedReports(List<Report> newReportList) {
        // Each report takes two requests in a row, a fetch of its current expenses and then the
        // report upload, but is counted once. The counter drops only in
        // onReportUpdateRequestFinished, after the second request ends or the first one fails.
        sReportRequestsRemaining.addAndGet(newReportList.size());
        for (final Report newReport : newReportList) {
            HttpRequest.make(getApplicationContext())
             .reportBills(mCredentials.getToken(), mUser, newReport.getId(), loadedUpdateReportSuccessListener(newReport), loadedUpdateReportErrorListener(newReport));
        }
    }

    /**
     * Rebuilds the report's bill id list from the server's expenses, the local bills and the
     * report's pending additions and deletions, then uploads the report with that list.
     */
    private Response.Listener<JSONObject> loadedUpdateReportSuccessListener(final Report report) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                L.v("on succes loading expenses for report " + report.getName());

                List<Long> expensesIds = new ArrayList<Long>();
                try {
                    // A missing "expenses" key throws JSONException, which is only logged; the
                    // merge then continues with whatever server ids were read before the failure.
                    JSONArray expenses = (JSONArray) response.get("expenses");

                    for (int i = 0; i < expenses.length(); i++) {
                        expensesIds.add(expenses.getJSONObject(i).getLong("id"));
                    }
                } catch (JSONException e) {
                    L.v("json exception");
                }

                // Starts from the ids of local bills in this report and merges in the server's
                // expense ids through ListUtils.union.
                List<Long> billsId = BillDAO.getBillsIdByReportId(report.getId());
                billsId = ListUtils.union(billsId, expensesIds);

                if (report.getExpensesToAddIds() != null) {
                    L.v("updating bills id");
                    billsId = ListUtils.union(billsId, report.getExpensesToAddIds());
                }

                if (report.getExpensesToDeleteIds() != null) {
                    for (Long id : report.getExpensesToDeleteIds()) {
                        L.v("deleting id " + id);
                        // id is a Long, so this calls List.remove(Object): it removes the first
                        // element equal to that value, not the element at that index. Example: a
                        // merged list of 12, 15 and 20 with 15 pending deletion becomes 12 and 20.
                        billsId.remove(id);
                    }
                }

                // Purge local objects from list
                ArrayList<Long> reportBillIds = new ArrayList<Long>();
                for (Long billId : billsId) {
                    // Ids of zero or below are dropped; for example -3, 12 and 20 leave 12 and 20.
                    if (billId > 0) {
                        reportBillIds.add(billId);
                    }
                }
                L.v("final list of bill Ids " + reportBillIds);
                report.setBillIds(reportBillIds);

                // Same upload call as report creation, but with update listeners, so the result
                // goes through onReportUpdateRequestFinished instead of chaining to another stage.
                newReportRequest(report, createReportUpdateSuccessListener(report), createReportUpdateErrorListener(report));
            }
        };
    }

    /**
     * A failed fetch still ends the report's single count, since the upload request is then never
     * made.
     */
    private Response.ErrorListener loadedUpdateReportErrorListener(final Report report) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                L.v("on error loading expenses for report " + report.getName());

                L.v("Something goes wrong, report with id [" + report.getId() + "] wasn't uploaded");
                mFailedReports.add(new ErrorData<>(volleyError, report));

                if (volleyError.networkResponse != null) {
                    sendErrorLog(report.getId(), new String(volleyError.networkResponse.data));
                }
                onReportUpdateRequestFinished();
            }
        };
    }

    /**
     * On success the report is marked SYNCED and its pending lists are cleared before the count
     * drops.
     */
    private Response.Listener<JSONObject> createReportUpdateSuccessListener(final Report newReport) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                updateSyncedReport(newReport);
                onReportUpdateRequestFinished();
            }
        };
    }

    /**
     * Clearing the addition and deletion lists keeps them from being merged again on a later sync.
     */
    private void updateSyncedReport(Report localReport) {
        localReport.setSyncStatus(Report.SyncStatus.SYNCED);
        localReport.clearExpenseIdsLists();
        ReportDAO.update(localReport.getId(), localReport);
    }

    /**
     * Failure of the second request for a report; recorded like the other report failures.
     */
    private Response.ErrorListener createReportUpdateErrorListener(final Report report) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                L.v("Something goes wrong, report with id [" + report.getId() + "] wasn't uploaded");
                mFailedReports.add(new ErrorData<>(volleyError, report));

                if (volleyError.networkResponse != null) {
                    sendErrorLog(report.getId(), new String(volleyError.networkResponse.data));
                }
                onReportUpdateRequestFinished();
            }
        };
    }

    /**
     * The final stage has no next stage, so each response only checks for overall completion;
     * failures are handled once all counters are zero.
     */
    public void onReportUpdateRequestFinished() {
        sReportRequestsRemaining.decrementAndGet();
        checkSyncCompletion();
    }

    /** FINAL */
    /** ----------------------------------------------------------------------------------------------------------------- */

    protected void checkSyncCompletion() {
        // Every finish path calls this; calls made while any stage still has requests outstanding
        // do nothing.
        if (sReportRequestsRemaining.get() == 0 && sBillRequestsRemaining.get() == 0 && sResourcesRequestsRemaining.get() == 0) {
            onSyncCompleted();
        }
    }

    private void onSyncCompleted() {
        // With no recorded failures the broadcast carries UPLOAD_SUCCESS and no data.
        if (!hasErrors()) {
            notifySyncFinished(State.UPLOAD_SUCCESS, null);
        } else {
            analyzeErrors();
        }
    }

    private boolean hasErrors() {
        return !mFailedReports.isEmpty() || !mFailedBills.isEmpty();
    }

    private void analyzeErrors() {
        // Only one failure becomes a broadcast: the first failed report if there is one, otherwise
        // the first failed bill or image, told apart by whether its holder carries a path.
        if (!mFailedReports.isEmpty()) {
            ErrorData<Report> errorData = mFailedReports.get(0);
            analyzeError(Type.REPORT, errorData);
        } else if (!mFailedBills.isEmpty()) {
            ErrorData<BillHolder> errorData = mFailedBills.get(0);
            Path path = errorData.data.path;
            if (path != null) {
                analyzeError(Type.RESOURCE, errorData);
            } else {
                analyzeError(Type.BILL, errorData);
            }
        }
    }

    /** @param type != null; @param errorData != null */
    private void analyzeError(@NonNull Type type, @NonNull ErrorData errorData) {
        VolleyError volleyError = errorData.volleyError;
        // data is the failed item's toString and becomes the broadcast's data extra; for bills and
        // images it is the bill's toString when a bill is present.
        String data = errorData.data == null ? null : errorData.data.toString();
        // A missing error object is treated as a generic server error.
        if (volleyError == null) {
            notifySyncFinished(State.SERVER_ERROR, data);
        } else if (volleyError.networkResponse == null) {
            // Without a server response, a CertificateException two levels down the cause chain is
            // taken as an SSL failure; any other transport failure is a server error.
            Throwable throwable = volleyError.getCause();
            if (throwable != null && throwable.getCause() instanceof CertificateException) {
                notifySyncFinished(State.SSL_ERROR, data);
            } else {
                notifySyncFinished(State.SERVER_ERROR, data);
            }
        } else {
            int statusCode = volleyError.networkResponse.statusCode;
            if (statusCode == 401) {
                // 401 sends no broadcast; the application is restarted instead.
                IntentUtils.restartApplication(getApplicationContext());
            } else if (statusCode == 400) {
                // 400 maps each upload type to its own error state.
                if (type == Type.REPORT) {
                    notifySyncFinished(State.UPLOAD_REPORT_ERROR, data);
                } else if (type == Type.RESOURCE) {
                    notifySyncFinished(State.UPLOAD_RESOURCE_ERROR, data);
                }
                if (type == Type.BILL) {
                    notifySyncFinished(State.UPLOAD_BILL_ERROR, data);
                }
            } else if (statusCode == 403) {
                // 403: a report is stored as SYNCED before the broadcast. A bill triggers a fetch
                // of its server copy, and the broadcast comes from that request's listeners, not
                // from here.
                if (type == Type.REPORT) {
                    updateAlreadySubmittedReport(errorData);
                    notifySyncFinished(State.UPLOAD_SUBMITTED_REPORT_ERROR, data);
                } else if (type == Type.BILL) {
                    updateAlreadySubmittedBill(errorData);
                } else if (type == Type.RESOURCE) {
                    notifySyncFinished(State.UPLOAD_RESOURCE_ERROR, data);
                }
            } else if (statusCode == 404) {
                // 404 is reported as the item being deleted on the server, except for an image,
                // which is a plain resource upload error.
                if (type == Type.REPORT) {
                    notifySyncFinished(State.REPORT_DELETED_ON_SERVER_ERROR, data);
                } else if (type == Type.BILL) {
                    notifySyncFinished(State.BILL_DELETED_ON_SERVER_ERROR, data);
                } else if (type == Type.RESOURCE) {
                    notifySyncFinished(State.UPLOAD_RESOURCE_ERROR, data);
                }
            } else {
                // Any other status is a server error.
                notifySyncFinished(State.SERVER_ERROR, data);
            }
        }
    }

    private void updateAlreadySubmittedReport(ErrorData errorData) {
        // Called only for REPORT failures, so the data is a Report; it is stored with status
        // SYNCED.
        Report report = (Report) errorData.data;
        if (report != null) {
            report.setSyncStatus(Report.SyncStatus.SYNCED);
            ReportDAO.update(report.getId(), report);
        }
    }

    private void updateAlreadySubmittedBill(ErrorData errorData) {
        // Called only for BILL failures, so the data is a BillHolder; the server copy is requested
        // by the bill's id.
        BillHolder billHolder = (BillHolder) errorData.data;
        final Bill bill = billHolder.bill;

        HttpRequest.make(getBaseContext()).getBill(mCredentials.getToken(), mUser, bill.getId(), createSubmittedBillSuccessListener(bill), createSubmittedBillErrorListener(bill));
    }

    /**
     * The server copy replaces the local bill when it parses; the submitted-bill state is
     * broadcast either way.
     */
    private Response.Listener<JSONObject> createSubmittedBillSuccessListener(final Bill bill) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Bill billFromResponse = JsonConverter.newBillFromRequest(jsonObject);
                if (billFromResponse != null) {
                    BillDAO.update(bill.getId(), billFromResponse);
                }
                notifySyncFinished(State.UPLOAD_SUBMITTED_BILL_ERROR, bill.toString());
            }
        };
    }

    /**
     * If the fetch fails, the outcome is a plain server error.
     */
    private Response.ErrorListener createSubmittedBillErrorListener(final Bill bill) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                notifySyncFinished(State.SERVER_ERROR, bill.toString());
            }
        };
    }

    /**
     * The State travels as a Serializable extra; data may be null, as it is for UPLOAD_SUCCESS.
     */
    private void notifySyncFinished(State state, String data) {
        Intent intent = new Intent(ACTION_SYNC_STATE_UPDATED);
        intent.putExtra("state", state);
        intent.putExtra("data", data);
        sendBroadcast(intent);
    }

    /**
     * Builds a description of a failed image upload and sends it through the three-argument
     * overload, with the path id as the object id and the description in the type slot. Nothing is
     * sent unless the error, the path and the bill are all non-null.
     */
    private void sendErrorLog(VolleyError volleyError, Path imagePath, Bill newBill) {
        if (volleyError != null && imagePath != null && newBill != null) {
            // Both start from the error message; a server response replaces them with the status
            // code and the body. code is only logged.
            String code = volleyError.getMessage();
            String loggingErrorString = volleyError.getMessage();
            if (volleyError.networkResponse != null) {
                code = String.valueOf(volleyError.networkResponse.statusCode);
                loggingErrorString = new String(volleyError.networkResponse.data);
            }
            L.d("Error code: " + code);
            L.v("Something goes wrong, resources with path [" + imagePath.getPath() + "] wasn't uploaded");

            File f = new File(imagePath.getPath());
            String size = String.valueOf(f.length());
            // Day, short month name and year, in the device's default locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());

            String description = newBill.getDescription();
            String amount = String.valueOf(newBill.getAmount());
            String date = dateFormat.format(newBill.getExpenseDate());
            L.d("Bill details, description: " + description + " amount: " + amount + " date: " + date + " size: " + size);

            ACRA.getErrorReporter().handleException(volleyError);
            sendErrorLog(imagePath.getId(),
                        "resource for bill " + description +
                        " amount: " + amount + " date: " + date + " file size: " + size,
                        loggingErrorString);
        }
    }

    /**
     * Posts an error log for a failed report, with the type fixed to "Report". Device fields come
     * from Build, the app version comes from the package info (left empty if the package cannot be
     * found), and the token comes from mCredentials. The server's reply is only logged.
     */
    private void sendErrorLog(long objectId, String error) {
        long timestamp = System.currentTimeMillis();
        int userid = Preferences.getUser(getApplication()).getId();
        // The platform build's codename, not its release number.
        String device = Build.VERSION.CODENAME;
        String model = Build.MODEL;
        String os = "Android";

        String appVersion = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String apk = "disabled";
        String type = "Report";
        JSONObject errorLog = JsonConverter.createErrorLog(timestamp, userid, objectId, type, error, device, model, os, appVersion, apk);
        // timestamp(long), userid(int), reportid(long), type(string), error(string), device(string), model(string), os(string), vos(string), apk(string)

        // do a request to server with that errorlog
        L.d("errorLog " + errorLog);

        ACRA.getErrorReporter().handleException(null);

        HttpRequest.make(getBaseContext())
         .logError(mCredentials.getToken(), errorLog, new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            L.d("logError onResponse " + response);
        }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (volleyError != null && volleyError.networkResponse != null) {
                    L.d("logError onErrorResponse " + volleyError.networkResponse.statusCode);
                }
            }
        });
    }

    /**
     * Same as the two-argument version, except that the caller gives the type and the token is
     * read again from Preferences.
     */
    private void sendErrorLog(long objectId, String objectType, String error) {
        long timestamp = System.currentTimeMillis();
        int userid = Preferences.getUser(getApplication()).getId();
        String device = Build.VERSION.CODENAME;
        String model = Build.MODEL;
        String os = "Android";

        String appVersion = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String apk = "disabled";
        JSONObject errorLog = JsonConverter.createErrorLog(timestamp, userid, objectId, objectType, error, device, model, os, appVersion, apk);
        // timestamp(long), userid(int), reportid(long), type(string), error(string), device(string), model(string), os(string), vos(string), apk(string)

        // do a request to server with that errorlog
        L.d("errorLog " + errorLog);

        Credentials credentials = Preferences.getCredentials(this);

        ACRA.getErrorReporter().handleException(null);

        HttpRequest.make(getBaseContext())
         .logError(credentials.getToken(), errorLog, new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            L.d("logError onResponse " + response);
        }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (volleyError != null && volleyError.networkResponse != null) {
                    L.d("logError onErrorResponse " + volleyError.networkResponse.statusCode);
                }
            }
        });
    }


    /** INNER SERVICES CLASSES */
    /** ----------------------------------------------------------------------------------------------------------------- */

    private class BillHolder {

        /**
         * Pairs a failed bill with the image path whose upload failed, or with null for an expense
         * upload failure; the bill itself may be null when an image's bill was not found.
         */
        Bill bill;
        Path path;

        private BillHolder(Bill bill, Path path) {
            this.bill = bill;
            this.path = path;
        }

        @Override
        public String toString() {
            // Delegates to the bill so the broadcast data describes it, falling back to the
            // default object string.
            return bill != null ? bill.toString() : super.toString();
        }
    }

    private class ErrorData<Data> {

        /**
         * Pairs a Volley error with the failed item; analyzeError reads the error's response and
         * sends the item's toString as broadcast data.
         */
        VolleyError volleyError;
        Data data;

        private ErrorData(VolleyError volleyError, Data data) {
            this.volleyError = volleyError;
            this.data = data;
        }

        @Override
        public String toString() {
            return data != null ? data.toString() : super.toString();
        }
    }

    /**
     * Outcomes sent in the "state" extra of ACTION_SYNC_STATE_UPDATED; UPLOAD_SUCCESS is the only
     * value that is not an error.
     */
    public enum State {
        UPLOAD_SUCCESS,
        UPLOAD_BILL_ERROR,
        UPLOAD_REPORT_ERROR,
        UPLOAD_SUBMITTED_REPORT_ERROR,
        UPLOAD_SUBMITTED_BILL_ERROR,
        UPLOAD_RESOURCE_ERROR,
        BILL_DELETED_ON_SERVER_ERROR,
        REPORT_DELETED_ON_SERVER_ERROR,
        SERVER_ERROR,
        SSL_ERROR
    }

    /**
     * Kind of upload that failed; analyzeError uses it to choose the State for 400, 403 and 404
     * responses.
     */
    private enum Type {
        REPORT, RESOURCE, BILL
    }
}
