/*
 * Shows the user's expense bills: in legacy mode as one list, otherwise filtered by an action-bar
 * dropdown into unreported, unsubmitted and submitted bills. The list is only ever filled from the
 * local database through BillsDatabaseLoader and updateAdapter. Server pages fetched with
 * HttpRequest are first converted and stored by parseBillJson, which then reloads from the
 * database. mPage, mSelectedNavItem and isStartedLoadingFromServer are shared by the paging scroll
 * listener, the refresh paths and the HTTP listeners, so a database load that finishes first
 * leaves the refresh indicator running while a server request is still pending. Tapping an
 * editable bill opens an editing screen, and a save or delete result from it refreshes the list.
 */
package nl.calteria.Declaree.ui.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import nl.calteria.Declaree.Preferences;
import nl.calteria.Declaree.R;
import nl.calteria.Declaree.adapter.AbstractBillAdapter;
import nl.calteria.Declaree.adapter.LegacyModeBillAdapter;
import nl.calteria.Declaree.adapter.ReportBillAdapter;
import nl.calteria.Declaree.db.dao.BillDAO;
import nl.calteria.Declaree.db.dao.DeclareeDao;
import nl.calteria.Declaree.model.client.HttpRequest;
import nl.calteria.Declaree.model.data.Credentials;
import nl.calteria.Declaree.model.data.Report;
import nl.calteria.Declaree.model.data.Settings;
import nl.calteria.Declaree.model.data.User;
import nl.calteria.Declaree.model.data.bill.Bill;
import nl.calteria.Declaree.model.data.bill.Status;
import nl.calteria.Declaree.model.data.json.JsonConverter;
import nl.calteria.Declaree.service.SyncDataService;
import nl.calteria.Declaree.utils.IntentUtils;
import nl.calteria.Declaree.utils.NetworkUtils;
import nl.calteria.Declaree.utils.SpanToast;
import nl.calteria.Declaree.utils.SpanUtils;

import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class BillListActivity extends SyncHandleActivity implements AdapterView.OnItemClickListener, PullToRefreshAttacher.OnRefreshListener, ActionBar.OnNavigationListener {
    /**
     * Result codes that make onActivityResult refresh the list when an editing screen returns with
     * either of them.
     */
    public static final int RESULT_DELETE = 1013;
    public static final int RESULT_SAVED = 6060;

    /**
     * Page size sent with every server list request, together with the 1-based mPage.
     */
    public static final int ITEMS_PER_PAGE = 25;
    /**
     * Positions in navigationItems and in the dropdown; the same values select what
     * doRefreshReportModeData and loadDatabaseData load.
     */
    private final int INDEX_UNREPORTED = 0;
    private final int INDEX_UNSUBMITTED = 1;
    private final int INDEX_SUBMITTED = 2;
    private String[] navigationItems;

    private PullToRefreshAttacher mPullToRefreshAttacher;
    private View mFooterView;
    /**
     * 1-based page of server results. It is reset to 1 by onCreate, by online refreshes and by
     * each filter change, and raised by one by the scroll listener; updateAdapter clears the list
     * only on page 1.
     */
    private int mPage = 1;
    @SuppressWarnings("rawtypes")
    private AbstractBillAdapter mAdapter;
    /**
     * Dropdown position of the current filter; only report mode reads it to choose what to load.
     */
    private int mSelectedNavItem = 0;
    /**
     * True from the moment a server list request is sent until its success or error listener runs;
     * while it is set, BillsDatabaseLoader leaves the refresh indicator on.
     */
    private boolean isStartedLoadingFromServer = false;

    private User mUser;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bill_list);
        // initObjects must run first because initView and initActionBar use mUser and
        // navigationItems. initView creates mAdapter and mPullToRefreshAttacher, which the
        // database load below needs.
        initObjects();

        initView();
        Settings settings = Preferences.getSettings(this);
        initActionBar(settings.isLegacyModeEnabled());
        // Cached bills are shown at once, before any server response arrives.
        loadDatabaseData();

        if (NetworkUtils.isOn(this)) {
            mPage = 1;
            // In report mode the dropdown's first selection loads its list from the server.
            if (settings.isLegacyModeEnabled()) {
                doGetBillListTask(mUser);
            }
        } else {
            showToast(R.string.no_internet);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // REQUEST_CODE is the request code startExpensesActivity uses, so this handles returns
            // from the bill editing screens.
            case BaseExpenseActivity.REQUEST_CODE:
                // Other result codes leave the list as it is.
                if (resultCode == RESULT_DELETE || resultCode == RESULT_SAVED) {
                    doRefresh();
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;
        switch (item.getItemId()) {
            // The up button closes this screen instead of navigating to a parent screen.
            case android.R.id.home:
                finish();
                isHandled = true;
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }

        return isHandled;
    }

    // ******************************************************
    // Handlers
    // ******************************************************
    @Override
    public void onRefreshStarted(View view) {
        // Pull-to-refresh takes the same path as a refresh after an edit.
        doRefresh();
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        boolean isHandled = true;
        // A new filter starts again at page 1 with an empty list, so bills of the previous filter
        // do not stay on screen while the new ones load.
        mPage = 1;
        mAdapter.clear();
        switch (itemPosition) {
            case INDEX_UNREPORTED:
                doLoadUnreportedExpenses();
                break;
            case INDEX_UNSUBMITTED:
                doLoadUnsubmittedExpenses();
                break;
            case INDEX_SUBMITTED:
                doLoadSubmittedExpenses();
                break;
            // Unknown positions fall back to the unreported filter but report the selection as not
            // handled.
            default:
                isHandled = false;
                doLoadUnreportedExpenses();
                break;
        }

        return isHandled;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //noinspection unchecked
        Bill bill = mAdapter.getItem(position);

        // only bills with these statuses can be opened for editing
        switch (bill.getStatus()) {
            case Status.NOT_SYNCED:
            case Status.FILLED:
            case Status.APPROVED:
            case Status.NOT_APPROVED:
            case Status.DRAFT:
                handleItemClick(bill);
                break;
            default:
                //do nothing
                break;
        }
    }


    // ******************************************************
    // Init
    // ******************************************************
    private void initObjects() {
        mUser = Preferences.getUser(this);
        // The order must match INDEX_UNREPORTED, INDEX_UNSUBMITTED and INDEX_SUBMITTED, because
        // the dropdown position is compared against those values.
        navigationItems = new String[]{getString(R.string.unreported), getString(R.string.unsubmitted), getString(R.string.filter_submitted)};
    }

    private void initView() {
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(this);

        mPullToRefreshAttacher = PullToRefreshAttacher.get(this);
        mPullToRefreshAttacher.addRefreshableView(listView, this);
        initListView();
    }

    private void initListView() {
        final Settings settings = Preferences.getSettings(this);
        // Inflated without a parent; updateAdapter removes it from the list when a load returns no
        // bills.
        mFooterView = getLayoutInflater().inflate(R.layout.bill_list_footer, null);

        final ListView listView = (ListView) findViewById(R.id.listView);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Paging starts only when scrolling has stopped and the last item is on screen.
                if (scrollState == SCROLL_STATE_IDLE && listView.getLastVisiblePosition() >= listView.getCount() - 1) {
                    int visibleViewCount = listView.getLastVisiblePosition() - listView.getFirstVisiblePosition();

                    // The next page is loaded only if the list holds more items than fit on
                    // screen. Example: 30 items with positions 20 to 29 visible give 29 >= 29 and
                    // a visible count of 9, and 29 > 9 raises mPage. With 5 items all on screen, 4
                    // > 4 is false, so a short list sends no extra request.
                    if (listView.getCount() - 1 > visibleViewCount) {
                        mPage++;

                        if (settings.isLegacyModeEnabled()) {
                            doGetBillListTask(mUser);
                        } else {
                            doRefreshReportModeData(mSelectedNavItem);
                        }

                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // Each adapter matches the bill data of its mode.
        if (settings.isLegacyModeEnabled()) {
            mAdapter = new LegacyModeBillAdapter(this);
        } else {
            mAdapter = new ReportBillAdapter(this);
        }

        listView.setAdapter(mAdapter);
    }

    private void initActionBar(boolean isLegacyModeEnabled) {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        setTitle(SpanUtils.createSizeSpan(this, R.string.expenses, R.dimen.text_big));
        // Only report mode gets the filter dropdown; legacy mode shows one unfiltered list.
        if (!isLegacyModeEnabled) {
            initActionBarNavigationList(actionBar);
        }
    }

    private void initActionBarNavigationList(ActionBar actionBar) {
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, navigationItems);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        // Selections in the dropdown call onNavigationItemSelected on this activity.
        actionBar.setListNavigationCallbacks(spinnerAdapter, this);
    }

    // ******************************************************
    // Refresh data
    // ******************************************************
    private void doRefresh() {
        if (NetworkUtils.isOn(this)) {
            // Online refreshes restart from page 1.
            mPage = 1;

            Settings settings = Preferences.getSettings(getBaseContext());
            // When DeclareeDao.hasAsyncData() is true, SyncDataService.startSync runs instead of a
            // fetch, and for now the list shows the database. onSyncSuccess, or onSyncError for a
            // failed submitted-bill upload, then fetches through updateListAfterSync.
            if (!DeclareeDao.hasAsyncData()) {
                if (settings.isLegacyModeEnabled()) {
                    doGetBillListTask(mUser);
                } else {
                    doRefreshReportModeData(mSelectedNavItem);
                }
            } else {
                SyncDataService.startSync(getBaseContext());
                loadDatabaseData();
            }
        } else {
            // Offline, the cached bills are still shown.
            showToast(R.string.no_internet);
            loadDatabaseData();
        }
    }

    /**
     * Unknown positions load the unreported list, as onNavigationItemSelected does.
     */
    private void doRefreshReportModeData(int navItem) {
        switch (navItem) {
            case INDEX_UNREPORTED:
                loadUnreportedExpensesFromServer();
                break;
            case INDEX_UNSUBMITTED:
                loadUnsubmittedExpensesFromServer();
                break;
            case INDEX_SUBMITTED:
                loadSubmittedExpensesFromServer();
                break;
            default:
                loadUnreportedExpensesFromServer();
                break;
        }
    }

    // ******************************************************
    // Database
    // ******************************************************
    private void loadDatabaseData() {
        // Picks the database query that matches the current mode and filter; updateAdapter then
        // replaces or extends the list depending on mPage.
        BillsDatabaseLoader databaseLoader;
        Settings settings = Preferences.getSettings(getBaseContext());
        if (settings.isLegacyModeEnabled()) {
            databaseLoader = new BillsDatabaseLoader(BillsDatabaseLoader.MODE_LEGACY);
        } else {
            switch (mSelectedNavItem) {
                case INDEX_UNREPORTED:
                    databaseLoader = new BillsDatabaseLoader(BillsDatabaseLoader.MODE_UNREPORTED);
                    break;
                case INDEX_UNSUBMITTED:
                    databaseLoader = new BillsDatabaseLoader(BillsDatabaseLoader.MODE_UNSUBMITTED);
                    break;
                case INDEX_SUBMITTED:
                    databaseLoader = new BillsDatabaseLoader(BillsDatabaseLoader.MODE_SUBMITTED);
                    break;
                default:
                    databaseLoader = new BillsDatabaseLoader(BillsDatabaseLoader.MODE_UNREPORTED);
                    break;
            }
        }
        databaseLoader.execute();
    }

    /**
     * Reads bills from BillDAO off the UI thread and hands them to updateAdapter on the UI thread;
     * loadMode selects the query.
     */
    private class BillsDatabaseLoader extends AsyncTask<Void, Void, List<Bill>> {
        /**
         * The values only need to be distinct, since they are matched only in doInBackground.
         */
        public static final int MODE_LEGACY = 100;
        public static final int MODE_UNREPORTED = 200;
        public static final int MODE_UNSUBMITTED = 300;
        public static final int MODE_SUBMITTED = 400;

        final int loadMode;

        public BillsDatabaseLoader(int loadMode) {
            this.loadMode = loadMode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the refresh indicator for the duration of the load.
            mPullToRefreshAttacher.setRefreshing(true);
        }

        @Override
        protected List<Bill> doInBackground(Void... voids) {
            List<Bill> bills;

            switch (loadMode) {
                case MODE_LEGACY:
                    bills = getLegacyBillsList();
                    break;
                case MODE_UNREPORTED:
                    bills = getUnreportedBillsList();
                    break;
                case MODE_UNSUBMITTED:
                    // Unsubmitted bills are those whose report status is OPEN and submitted bills
                    // those with status SUBMITTED.
                    bills = getBillsListByReportStatus(Report.ReportStatus.OPEN);
                    break;
                case MODE_SUBMITTED:
                    bills = getBillsListByReportStatus(Report.ReportStatus.SUBMITTED);
                    break;
                // Unknown modes fall back to every bill.
                default:
                    bills = getLegacyBillsList();
                    break;
            }

            return bills;
        }

        @Override
        protected void onPostExecute(List<Bill> bills) {
            updateAdapter(bills);
            // A server request started alongside this load ends the indicator itself, either
            // through its error listener or through the reload that parseBillJson triggers.
            // Stopping it here would hide that the list is still being updated.
            if (!isStartedLoadingFromServer) {
                mPullToRefreshAttacher.setRefreshComplete();
            }
        }

        private List<Bill> getLegacyBillsList() {
            return BillDAO.getAll();
        }

        private List<Bill> getUnreportedBillsList() {
            // unreported bills are stored with report id -10
            return BillDAO.getBillsByReportId(Report.UNKNOWN_ID);
        }

        private List<Bill> getBillsListByReportStatus(int reportStatus) {
            return BillDAO.getAllByReportStatus(reportStatus);
        }
    }


    // ******************************************************
    // Navigation list
    // ******************************************************
    private void doLoadUnreportedExpenses() {
        // The filter is recorded first so that later refreshes, paging and sync updates load the
        // same list.
        mSelectedNavItem = INDEX_UNREPORTED;
        // The cached list appears first; when online, the server request then refreshes it once a
        // non-empty result has been stored.
        loadUnreportedExpensesFromDatabase();
        if (NetworkUtils.isOn(this)) {
            loadUnreportedExpensesFromServer();
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void loadUnreportedExpensesFromServer() {
        // Set before the request so that a database load finishing in the meantime keeps the
        // refresh indicator on; both HTTP listeners clear it.
        isStartedLoadingFromServer = true;
        mPullToRefreshAttacher.setRefreshing(true);

        Credentials credentials = Preferences.getCredentials(this);
        // Requests page mPage of ITEMS_PER_PAGE bills; the reply goes through
        // createSuccessListener to parseBillJson.
        HttpRequest.make(this).unreportedBillList(credentials.getToken(), mUser, mPage, ITEMS_PER_PAGE, createSuccessListener(), createErrorListener());
    }

    private void loadUnreportedExpensesFromDatabase() {
        BillsDatabaseLoader databaseLoader = new BillsDatabaseLoader(BillsDatabaseLoader.MODE_UNREPORTED);
        databaseLoader.execute();
    }

    private void doLoadUnsubmittedExpenses() {
        mSelectedNavItem = INDEX_UNSUBMITTED;
        loadUnsubmittedExpensesFromDatabase();
        if (NetworkUtils.isOn(this)) {
            loadUnsubmittedExpensesFromServer();
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void loadUnsubmittedExpensesFromServer() {
        isStartedLoadingFromServer = true;
        mPullToRefreshAttacher.setRefreshing(true);

        Credentials credentials = Preferences.getCredentials(this);
        // Same flow as the unreported request, using the unsubmitted list request.
        HttpRequest.make(this).unsubmittedBillList(credentials.getToken(), mUser, mPage, ITEMS_PER_PAGE, createSuccessListener(), createErrorListener());
    }

    private void loadUnsubmittedExpensesFromDatabase() {
        BillsDatabaseLoader databaseLoader = new BillsDatabaseLoader(BillsDatabaseLoader.MODE_UNSUBMITTED);
        databaseLoader.execute();
    }

    private void doLoadSubmittedExpenses() {
        mSelectedNavItem = INDEX_SUBMITTED;
        loadSubmittedExpensesFromDatabase();
        if (NetworkUtils.isOn(this)) {
            loadSubmittedExpensesFromServer();
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void loadSubmittedExpensesFromServer() {
        isStartedLoadingFromServer = true;
        mPullToRefreshAttacher.setRefreshing(true);

        Credentials credentials = Preferences.getCredentials(this);
        // Same flow as the unreported request, using the submitted list request.
        HttpRequest.make(this).submittedBillList(credentials.getToken(), mUser, mPage, ITEMS_PER_PAGE, createSuccessListener(), createErrorListener());
    }

    private void loadSubmittedExpensesFromDatabase() {
        BillsDatabaseLoader databaseLoader = new BillsDatabaseLoader(BillsDatabaseLoader.MODE_SUBMITTED);
        databaseLoader.execute();
    }

    // ******************************************************
    // Server
    // ******************************************************
    @SuppressWarnings("ConstantConditions")
    private void doGetBillListTask(User user) {
        // Legacy-mode fetch of page mPage of all bills; every caller passes mUser as user.
        isStartedLoadingFromServer = true;
        mPullToRefreshAttacher.setRefreshing(true);

        Credentials credentials = Preferences.getCredentials(this);
        HttpRequest.make(this).billList(credentials.getToken(), user, mPage, ITEMS_PER_PAGE, createSuccessListener(), createErrorListener());
    }

    /**
     * Converts a server reply into bills and stores them off the UI thread, then reloads the list
     * from the database so the screen shows stored data. isLegacyModeEnabled picks the converter:
     * plain bills for legacy mode, or bills with their report for report mode.
     */
    private void parseBillJson(final JSONObject jsonObject, final boolean isLegacyModeEnabled) {
        new AsyncTask<Void, Void, List<Bill>>() {
            @Override
            protected void onPreExecute() {
                // Keeps the indicator on while converting and storing, in case it was stopped
                // after the request was sent.
                if (!mPullToRefreshAttacher.isRefreshing()) {
                    mPullToRefreshAttacher.setRefreshing(true);
                }
            }

            @Override
            protected List<Bill> doInBackground(Void... voids) {
                List<Bill> bills = new ArrayList<Bill>();
                if (isLegacyModeEnabled) {
                    List<Bill> serverBillList = JsonConverter.newBillList(jsonObject);
                    bills.addAll(serverBillList);
                } else {
                    List<Bill> serverBillList = JsonConverter.newBillWithReportList(jsonObject);
                    bills.addAll(serverBillList);
                }

                // Stored before the list is reloaded, so the query in loadDatabaseData sees the
                // new bills.
                BillDAO.saveBillsWithClearing(bills);

                return bills;
            }

            @Override
            protected void onPostExecute(List<Bill> bills) {
                // An empty reply leaves the list unchanged and only stops the indicator. bills is
                // not null here, since doInBackground returns the list it created.
                if (bills != null && !bills.isEmpty()) {
                    loadDatabaseData();
                } else {
                    mPullToRefreshAttacher.setRefreshComplete();
                }
            }
        }.execute();
    }

    // ******************************************************
    // Update list
    // ******************************************************
    @SuppressWarnings("unchecked")
    private void updateAdapter(List<Bill> bills) {
        // Skipped when the activity is closing, because the load may finish after finish() was
        // called.
        if (!isFinishing()) {
            // Page 1 replaces the list; later pages are appended below the items already shown.
            if (mPage == 1) {
                mAdapter.clear();
            }
            mAdapter.add(bills);

            ListView listView = (ListView) findViewById(R.id.listView);
            if (bills.size() == 0) {
                listView.removeFooterView(mFooterView);
            }
        }
    }

    private void showToast(final int stringId) {
        // Posted to the UI thread so that callers on any thread can show a toast.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SpanToast.showText(BillListActivity.this, stringId);
            }
        });
    }

    // ======================================================
    // Handling bills
    // ======================================================
    private void handleItemClick(Bill bill) {
        final Settings settings = Preferences.getSettings(this);
        // Always MODE_VIEW here and passed to the editing screen as EXTRAS_MODE.
        final int mode = BaseExpenseActivity.MODE_VIEW;

        // The bill type picks the screen: mileage, compensation, or the generic bill detail for
        // any other type.
        int type = bill.getType();
        if (type == SettingsListActivity.BILL_TYPE_MILEAGE_EXPENSE) {
            startExpensesActivity(bill, mode, settings.isLegacyModeEnabled(), MileageActivity.class);
        } else if (type == SettingsListActivity.BILL_TYPE_COMPENSATION) {
            startExpensesActivity(bill, mode, settings.isLegacyModeEnabled(), CompensationActivity.class);
        } else {
            startExpensesActivity(bill, mode, settings.isLegacyModeEnabled(), BillDetailActivity.class);
        }
    }

    private void startExpensesActivity(Bill bill, int mode, boolean isLegacyModeEnabled, Class<?> activityClass) {
        Intent intent = new Intent(this, activityClass);

        intent.putExtra("EXTRAS_MODE", mode);

        // Legacy mode sends the bill's toString form, and report mode sends a JSON form that
        // includes its report; both go in EXTRAS_BILL.
        if (isLegacyModeEnabled) {
            intent.putExtra("EXTRAS_BILL", bill.toString());
        } else {
            intent.putExtra("EXTRAS_BILL", JsonConverter.newBillWithReport(bill).toString());
        }

        // REQUEST_CODE routes the editing screen's result back to onActivityResult.
        startActivityForResult(intent, BaseExpenseActivity.REQUEST_CODE);
    }

    // ======================================================
    // Http
    // ======================================================
    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Clears the pending flag and stops the indicator before reporting the error,
                // since no parse or reload follows a failed request.
                isStartedLoadingFromServer = false;
                mPullToRefreshAttacher.setRefreshComplete();

                // A failure with no HTTP response goes to checkSSLConnectionError. A 401 shows the
                // credentials message and calls IntentUtils.restartApplication, and any other
                // status shows a connection message.
                if (volleyError.networkResponse == null) {
                    checkSSLConnectionError(volleyError);
                } else if (volleyError.networkResponse.statusCode == 401) {
                    showToast(R.string.username_or_password_incorrect);
                    IntentUtils.restartApplication(getApplicationContext());
                } else {
                    showToast(R.string.cant_connect_to_serve);
                }
            }
        };
    }

    private Response.Listener<JSONObject> createSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // Cleared before parsing so that the database reload after parseBillJson stops the
                // refresh indicator.
                isStartedLoadingFromServer = false;
                // The mode is read when the reply arrives, to pick the JSON converter.
                Settings settings = Preferences.getSettings(BillListActivity.this);
                parseBillJson(jsonObject, settings.isLegacyModeEnabled());
            }
        };
    }

    @Override
    protected void onSyncSuccess(SyncDataService.State state) {
        super.onSyncSuccess(state);
        updateListAfterSync();
    }

    @Override
    protected void onSyncError(SyncDataService.State state, String message) {
        super.onSyncError(state, message);
        // Of all sync errors, only a failed submitted-bill upload refreshes the list.
        if (state == SyncDataService.State.UPLOAD_SUBMITTED_BILL_ERROR) {
            updateListAfterSync();
        }
    }

    private void updateListAfterSync() {
        // mAdapter is null until initListView has run in onCreate; until then a sync callback does
        // nothing.
        if (mAdapter != null) {
            final Settings settings = Preferences.getSettings(getBaseContext());
            if (settings.isLegacyModeEnabled()) {
                doGetBillListTask(mUser);
            } else {
                doRefreshReportModeData(mSelectedNavItem);
            }
        }
    }
}
