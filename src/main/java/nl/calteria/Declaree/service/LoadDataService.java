/*
 * Fetches the signed-in user's bills and reports from the server in a chain of three requests,
 * saves them in the local database, and then sends a broadcast. Both the service entry point and
 * the static loadBillsAndReports start the chain. Each success and each error listener starts the
 * next request, so control runs from the unreported-bills listener to the unsubmitted-bills
 * request and then to the reports request. Response JSON goes to background tasks that convert and
 * save it. A failed step with HTTP 401 calls IntentUtils.restartApplication, and both report
 * listeners send ACTION_DATA_LOADED.
 */
package nl.calteria.Declaree.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import nl.calteria.Declaree.Preferences;
import nl.calteria.Declaree.db.dao.BillDAO;
import nl.calteria.Declaree.db.dao.ReportDAO;
import nl.calteria.Declaree.model.client.HttpRequest;
import nl.calteria.Declaree.model.data.Credentials;
import nl.calteria.Declaree.model.data.Report;
import nl.calteria.Declaree.model.data.Settings;
import nl.calteria.Declaree.model.data.User;
import nl.calteria.Declaree.model.data.bill.Bill;
import nl.calteria.Declaree.model.data.json.JsonConverter;
import nl.calteria.Declaree.utils.IntentUtils;

import org.json.JSONObject;

public class LoadDataService extends IntentService {

    /**
     * Action of the broadcast sent when the reports step ends, by success or by error; the intent
     * carries no extras.
     */
    public static final String ACTION_DATA_LOADED = "ACTION_DATA_LOADED";

    public LoadDataService() {
        super(LoadDataService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only the first request is started here; the rest of the chain runs in the listener
        // callbacks after this method returns.
        loadBillsAndReports(getBaseContext());
    }

    public static void loadBillsAndReports(Context context) {
        // Loads unreported bills, then unsubmitted bills, then reports;
        // each request is started after the previous one finished, whether it succeeded or failed
        User user = Preferences.getUser(context);
        Credentials credentials = Preferences.getCredentials(context);

        // Without a stored user or credentials no request is made and no ACTION_DATA_LOADED
        // broadcast is sent, so anything waiting for it gets nothing.
        if (credentials.isEmpty() || user == null) {
            return;
        }
        HttpRequest.make(context)
                .unreportedBillList(credentials.getToken(), user, 1, 25,
                        createUnreportedSuccessListener(context),
                        createUnreportedErrorListener(context));

    }


    private static void loadUnsubmittedBills(Context context) {
        User user = Preferences.getUser(context);
        Credentials credentials = Preferences.getCredentials(context);

        // This step runs from a listener, so returning here ends the chain: no reports are loaded
        // and no broadcast is sent.
        if (credentials == null) {
            return;
        }

        HttpRequest.make(context)
                .unsubmittedBillList(credentials.getToken(), user, 1, 25,
                        createUnsubmittedSuccessListener(context),
                        createUnsubmittedErrorListener(context));
    }


    /**
     * Unlike the two bill loaders, this one takes its listeners as parameters; both callers pass
     * the pair built by createReportSuccessListener and createReportErrorListener.
     */
    private static void loadReports(Context context, Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener) {
        User user = Preferences.getUser(context);
        Credentials credentials = Preferences.getCredentials(context);

        // Returning here also skips the final broadcast, because only the report listeners send
        // it.
        if (credentials == null) {
            return;
        }

        HttpRequest.make(context)
                .reportsList(credentials.getToken(), user, 1, 25, successListener, errorListener);
    }

    /**
     * Parsing and saving run on a background task that nobody waits for. The caller goes on at
     * once, so the next request can start before these bills are saved. Legacy mode decides which
     * JSON converter is used. Only the first list clears the synced bills, so the second one does
     * not wipe the first.
     */
    private static void parseBillJson(final JSONObject jsonObject, final boolean isLegacyModeEnabled, final boolean isFirstList) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                List<Bill> billsToSave = new ArrayList<>();
                if (isLegacyModeEnabled) {
                    List<Bill> parsedBills = JsonConverter.newBillList(jsonObject);
                    billsToSave.addAll(parsedBills);
                } else {
                    List<Bill> parsedBills = JsonConverter.newBillWithReportList(jsonObject);
                    billsToSave.addAll(parsedBills);
                }

                if (isFirstList) {
                    BillDAO.saveBillsWithClearing(billsToSave);
                } else {
                    BillDAO.saveBills(billsToSave);
                }
                return null;
            }
        }.execute();

    }

    /**
     * As in parseBillJson, the save runs on a task nobody waits for, so the ACTION_DATA_LOADED
     * broadcast sent right after this call can arrive before the reports are stored.
     */
    private static void parseReports(final JSONObject jsonObject) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                List<Report> reportList = JsonConverter.newReports(jsonObject);
                ReportDAO.saveReportsWithClearing(reportList);
                return null;
            }
        }.execute();
    }

    private static Response.Listener<JSONObject> createUnreportedSuccessListener(final Context context) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Settings settings = Preferences.getSettings(context);
                // Settings are read again on each response, so the current legacy mode picks the
                // converter; true marks this as the first list.
                parseBillJson(jsonObject, settings.isLegacyModeEnabled(), true);
                loadUnsubmittedBills(context);
            }
        };
    }

    private static Response.ErrorListener createUnreportedErrorListener(final Context context) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The next step starts before the error is examined, so on a 401 the unsubmitted
                // request has already been started when restartApplication is called.
                loadUnsubmittedBills(context);
                errorListenerBody(volleyError, context);
            }
        };
    }

    private static Response.Listener<JSONObject> createUnsubmittedSuccessListener(final Context context) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Settings settings = Preferences.getSettings(context);
                parseBillJson(jsonObject, settings.isLegacyModeEnabled(), false);
                loadReports(context, createReportSuccessListener(context), createReportErrorListener(context));
            }
        };
    }

    private static Response.ErrorListener createUnsubmittedErrorListener(final Context context) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                loadReports(context, createReportSuccessListener(context), createReportErrorListener(context));
                errorListenerBody(volleyError, context);
            }
        };
    }

    private static Response.Listener<JSONObject> createReportSuccessListener(final Context context) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                parseReports(jsonObject);
                Intent intent = new Intent(ACTION_DATA_LOADED);
                context.sendBroadcast(intent);
            }
        };
    }

    private static Response.ErrorListener createReportErrorListener(final Context context) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                errorListenerBody(volleyError, context);

                // Always call it
                Intent intent = new Intent(ACTION_DATA_LOADED);
                context.sendBroadcast(intent);
            }
        };
    }

    private static void errorListenerBody(VolleyError volleyError, Context context) {
        // Only a 401 status leads to a restart; errors without a network response, such as
        // timeouts or no connection, leave networkResponse null and are otherwise ignored.
        if (volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 401) {
            IntentUtils.restartApplication(context);
        }
    }
}
