/*
 * Shows the user's reports as a paged list. When started through startSelectMode, it instead lets
 * the user pick an open report for a bill and returns that report as the activity result. onCreate
 * first fills the list from the local database. doRefreshData then either fetches page 1 from the
 * server or, when local data is pending, starts a sync whose success callback fetches page 1.
 * Server pages come back through Volley listeners into parseReports, which stores them and updates
 * the adapter; scrolling to the bottom advances mPage and asks for the next page. mPage and
 * isStartedLoadingFromServer are shared by the scroll, request, error and parse paths to keep the
 * page counter and the refresh indicator in step.
 */
package nl.calteria.Declaree.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import nl.calteria.Declaree.Preferences;
import nl.calteria.Declaree.R;
import nl.calteria.Declaree.adapter.ReportsAdapter;
import nl.calteria.Declaree.db.dao.DeclareeDao;
import nl.calteria.Declaree.db.dao.ReportDAO;
import nl.calteria.Declaree.model.client.HttpRequest;
import nl.calteria.Declaree.model.data.Credentials;
import nl.calteria.Declaree.model.data.Report;
import nl.calteria.Declaree.model.data.Settings;
import nl.calteria.Declaree.model.data.User;
import nl.calteria.Declaree.model.data.bill.Bill;
import nl.calteria.Declaree.model.data.json.JsonConverter;
import nl.calteria.Declaree.service.SyncDataService;
import nl.calteria.Declaree.ui.dialog.MessageDialog;
import nl.calteria.Declaree.ui.dialog.NewReportDialog;
import nl.calteria.Declaree.ui.dialog.SimpleMessageDialog;
import nl.calteria.Declaree.utils.CalendarUtils;
import nl.calteria.Declaree.utils.IntentUtils;
import nl.calteria.Declaree.utils.NetworkUtils;
import nl.calteria.Declaree.utils.SpanToast;
import nl.calteria.Declaree.utils.SpanUtils;
import nl.calteria.Declaree.utils.log.L;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class ReportsListActivity extends SyncHandleActivity implements NewReportDialog.OnReportNameEnteredListener,
    AdapterView.OnItemClickListener, PullToRefreshAttacher.OnRefreshListener
{

    /**
     * Intent extra key for the screen mode; finishWithReport also echoes the mode back in the
     * result intent.
     */
    private static final String EXTRA_MODE = "EXTRA_MODE";

    /**
     * View mode and the MODE_SELECT value below are distinct ints read from EXTRA_MODE: view mode
     * opens report details on a click, and select mode returns the clicked report to the caller.
     */
    private static final int MODE_VIEW = 31;

    private static final int MODE_SELECT = 32;

    public static final String EXTRA_EXPENSE = "EXTRA_EXPENSE";

    public static final String EXTRA_REPORT = "EXTRA_REPORT";

    /**
     * Page size sent with every report list request.
     */
    public static final int ITEMS_PER_PAGE = 25;

    private PullToRefreshAttacher mPullToRefreshAttacher;

    private ReportsAdapter mReportsAdapter;

    /**
     * 1-based number of the last requested server page; every full refresh resets it to 1, and it
     * is lowered again when a next-page request cannot start or fails.
     */
    public int mPage = 1;

    private int mMode = MODE_VIEW;

    private User mUser;

    /**
     * True while a server request or its parsing is running, so the database load finishing in
     * between does not hide the refresh indicator that the server load still needs.
     */
    private boolean isStartedLoadingFromServer = false;

    /**
     * Bill being assigned in select mode, parsed from EXTRA_EXPENSE; onItemClick checks its tags
     * against the chosen report.
     */
    private Bill mBill;


    /**
     * Opens this screen in select mode for a result. The bill travels as its string form and is
     * parsed back in onCreate, and the chosen report comes back under EXTRA_REPORT.
     */
    public static void startSelectMode(@NotNull final Activity activity, final int requestCode,
            @NonNull final Bill bill)
    {
        Intent intent = new Intent(activity, ReportsListActivity.class);
        intent.putExtra(EXTRA_MODE, MODE_SELECT);
        intent.putExtra(EXTRA_EXPENSE, bill.toString());
        activity.startActivityForResult(intent, requestCode);
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_reports);

        mUser = Preferences.getUser(this);

        // Without the mode extra the screen behaves in view mode.
        mMode = getIntent().getIntExtra(EXTRA_MODE, MODE_VIEW);
        mBill = JsonConverter.newBill(getIntent().getStringExtra(EXTRA_EXPENSE));

        // initView must run before the loads, since they use mPullToRefreshAttacher and
        // mReportsAdapter, which it creates.
        initView();
        initActionBar();

        // The stored list is shown first; the false passed below keeps doRefreshData from loading
        // the database a second time when offline.
        loadReportsFromDatabase();

        doRefreshData(false);
    }


    @Override
    protected void onActivityResult(int requestcode, int resultcode, Intent data)
    {
        super.onActivityResult(requestcode, resultcode, data);
        // 7123 is the same request code onItemClick uses to open ReportDetailsActivity, so a
        // successful return from details reloads page 1 from the server.
        if (resultcode == RESULT_OK && requestcode == 7123)
        {
            mPage = 1;
            doRefreshData(true);
        }
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean result = true;
        int id = item.getItemId();
        switch (id)
        {
            case android.R.id.home:
                // Up acts as a cancel, so a caller in select mode receives no report.
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.menuAdd:
                onMenuAddClicked();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_add, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, int position, final long id)
    {
        if (mMode == MODE_VIEW)
        {
            // View mode has no header row, so the list position indexes the adapter directly.
            Report report = mReportsAdapter.getReport(position);
            Intent intent = new Intent(this, ReportDetailsActivity.class);
            if (report != null)
            {
                intent.putExtra("extra_report", report.toString());
            }
            startActivityForResult(intent, 7123);
        }
        else if (mMode == MODE_SELECT)
        {
            // Select mode puts the none-report header at list position 0, so the adapter index is
            // one less: tapping the first real report gives position 1 and index 0.
            Report report = mReportsAdapter.getReport(position - 1);
            Settings settings = mUser.getSettings();
            // The bill's two tags and the user's submit target are checked against the report only
            // when settings allow one tag per report and a bill is present; otherwise any listed
            // report is returned.
            if (settings.isOneTagPerReport())
            {
                if (mBill != null)
                {
                    if (report.canAddExpenseWithTags(mBill.getTag1(), mBill.getTag2(), mUser.getSubmitTo()))
                    {
                        finishWithReport(report);
                    }
                    else
                    {
                        showSimpleMessageDialog(getString(R.string.Invalid_report),
                                getString(R.string.This_report_can_not_be_chosen));
                    }
                }
                else
                {
                    finishWithReport(report);
                }
            }
            else
            {
                finishWithReport(report);
            }
        }
    }


    private void showSimpleMessageDialog(final String title, final String message)
    {
        // commitAllowingStateLoss lets the dialog be added even after the activity state has been
        // saved, where a plain commit would throw.
        DialogFragment dialogFragment = SimpleMessageDialog.newInstance(title, message);
        getFragmentManager()
            .beginTransaction()
            .add(dialogFragment, SimpleMessageDialog.TAG)
            .commitAllowingStateLoss();
    }


    private void finishWithReport(final Report report)
    {
        Intent data = new Intent();
        // The result carries the mode and the report's string form for the caller to parse.
        data.putExtra(EXTRA_MODE, mMode);
        data.putExtra(EXTRA_REPORT, report.toString());
        setResult(RESULT_OK, data);
        finish();
    }


    @Override
    public void onRefreshStarted(View view)
    {
        // A pull always restarts from the first page, so parseReports replaces the list instead of
        // appending to it.
        mPage = 1;
        doRefreshData(true);
    }


    @Override
    public void onReportNameEntered(final String reportName)
    {
        doSaveReport(reportName);
    }


    private void initView()
    {
        final ListView listView = (ListView) findViewById(R.id.list);

        Settings settings = mUser.getSettings();

        mReportsAdapter = new ReportsAdapter(this, new ArrayList<Report>(), settings);
        if (mMode == MODE_SELECT)
        {
            // The none-report is offered as a fixed header row whose own click listener returns it
            // straight away.
            final Report noneReport = Report.getNoneReport(this);

            TextView header = (TextView) getLayoutInflater().inflate(R.layout.header_list_report, listView, false);
            header.setText(noneReport.getName());
            listView.addHeaderView(header);
            header.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    finishWithReport(noneReport);
                }
            });

            mReportsAdapter.setBill(mBill);
            mReportsAdapter.setSubmitTo(mUser.getSubmitTo());
        }

        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState)
            {
                // The check runs once scrolling stops, and only when the last row is visible. For
                // example, 30 rows with rows 20 to 29 visible gives 9, and 29 > 9 loads more; 10
                // rows all visible gives 9, and 9 > 9 does not.
                if (scrollState == SCROLL_STATE_IDLE)
                {
                    if (listView.getLastVisiblePosition() >= listView.getCount() - 1)
                    {
                        // Only load the next page when the list does not fit on one screen
                        final int visibleViewCount = listView.getLastVisiblePosition()
                                - listView.getFirstVisiblePosition();
                        if (listView.getCount() - 1 > visibleViewCount)
                        {
                            loadMore();
                        }
                    }
                }
            }


            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
                    final int totalItemCount)
            {
            }
        });

        listView.setOnItemClickListener(this);
        listView.setAdapter(mReportsAdapter);


        // Pulling the list down calls onRefreshStarted on this activity.
        mPullToRefreshAttacher = PullToRefreshAttacher.get(this);
        mPullToRefreshAttacher.addRefreshableView(listView, this);
    }


    private void loadMore()
    {
        // The page is advanced before the request, so the response is appended as a later page. A
        // failed request takes it back, so the next scroll asks for the same page again.
        mPage++;
        doGetReportsListTask();
    }


    private void initActionBar()
    {
        final ActionBar actionBar = getActionBar();
        // The title is set as a spanned string sized by the text_big dimension.
        setTitle(SpanUtils.createSizeSpan(this, R.string.reports, R.dimen.text_big));


        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }


    /**
     * hasLoadFromDatabase only matters offline, where true reloads the stored list. With pending
     * local data the server list is not fetched here: the sync is started, and onSyncSuccess
     * fetches page 1 after it succeeds.
     */
    private void doRefreshData(boolean hasLoadFromDatabase)
    {
        if (NetworkUtils.isOn(this))
        {
            if (!DeclareeDao.hasAsyncData())
            {
                doGetReportsListTask();
            }
            else
            {
                SyncDataService.startSync(getBaseContext());
                loadReportsFromDatabase();
            }
        }
        else
        {
            // Offline, the indicator is stopped at once, since no server result will arrive to
            // stop it.
            mPullToRefreshAttacher.setRefreshComplete();
            showToast(R.string.no_internet);

            if (hasLoadFromDatabase)
            {
                loadReportsFromDatabase();
            }
        }
    }


    private void onMenuAddClicked()
    {
        // The default name is the expenses label plus the current month's name. Calendar.MONTH is
        // zero-based (0 for January) and is passed as the index.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        final String monthName = CalendarUtils.getMonthNameByIndex(this, calendar.get(Calendar.MONTH));

        final DialogFragment dialog = NewReportDialog.newInstance(getString(R.string.expenses) + " " + monthName);
        getFragmentManager()
            .beginTransaction()
            .add(dialog, "NewReportDialog")
            .commitAllowingStateLoss();
    }


    private void doGetReportsListTask()
    {
        if (!NetworkUtils.isOn(this))
        {
            showToast(R.string.no_internet);
            // This undoes loadMore's increment so the same page is requested next time; page 1 is
            // never lowered.
            if (mPage > 1)
            {
                mPage--;
            }
        }
        else
        {
            // The flag is set before the request so that a database load finishing meanwhile
            // leaves the indicator on.
            isStartedLoadingFromServer = true;
            mPullToRefreshAttacher.setRefreshing(true);
            Credentials credentials = Preferences.getCredentials(this);
            // Requests page mPage with ITEMS_PER_PAGE reports; success goes to parseReports,
            // failure to the error listener.
            HttpRequest
                .make(this)
                .reportsList(credentials.getToken(),
                        mUser, mPage, ITEMS_PER_PAGE,
                        createSuccessListener(), createErrorListener());
        }
    }


    private void doSaveReport(final String reportName)
    {
        // Builds a report with a locally created id, LOCAL sync status and a random hash, saves
        // it, and shows it without waiting for the server.
        Report newReport = new Report();
        newReport.setId(Report.createLocalId());
        newReport.setModifiedDate(System.currentTimeMillis());
        newReport.setCreationDate(System.currentTimeMillis());
        newReport.setName(reportName);
        newReport.setSyncStatus(Report.SyncStatus.LOCAL);
        newReport.setHash(UUID.randomUUID().toString());
        ReportDAO.save(newReport);

        if (NetworkUtils.isOn(this) && mMode != MODE_SELECT)
        {
            SyncDataService.startSync(getBaseContext());
        }

        // Index 0 shows the new report at the top of the list.
        mReportsAdapter.add(newReport, 0);
    }


    private void loadReportsFromDatabase()
    {
        // Reads, filters and sorts all stored reports on a background thread, then shows them on
        // the UI thread.
        AsyncTask<Void, Void, List<Report>> asyncTask = new AsyncTask<Void, Void, List<Report>>()
        {
            @Override
            protected void onPreExecute()
            {
                if (!mPullToRefreshAttacher.isRefreshing())
                {
                    mPullToRefreshAttacher.setRefreshing(true);
                }
            }


            @Override
            protected List<Report> doInBackground(final Void... params)
            {
                List<Report> list = ReportDAO.getAll();
                list = filterReports(list);
                Report.sortReportsByCreationDate(list);
                return list;
            }


            @Override
            protected void onPostExecute(final List<Report> result)
            {
                // The indicator is left running while a server load is in progress; that load's
                // own completion or error stops it.
                if (!isStartedLoadingFromServer)
                {
                    mPullToRefreshAttacher.setRefreshComplete();
                }

                // An empty or missing result keeps whatever the adapter already holds.
                if (result != null && !result.isEmpty())
                {
                    mReportsAdapter.updateData(result);
                }
            }
        };

        asyncTask.execute();
    }


    private Response.ErrorListener createErrorListener()
    {
        return new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Clearing the flag and stopping the indicator here ends the load that
                // doGetReportsListTask started.
                mPullToRefreshAttacher.setRefreshComplete();
                isStartedLoadingFromServer = false;
                // Takes back loadMore's increment, as in doGetReportsListTask, so scrolling again
                // retries the same page.
                if (mPage > 1)
                {
                    mPage--;
                }
                // No network response means no HTTP reply arrived, which checkSSLConnectionError
                // examines. A 401 means the token was refused, so the app is restarted; any other
                // status gives a generic connection message.
                if (error.networkResponse == null)
                {
                    checkSSLConnectionError(error);
                }
                else if (error.networkResponse.statusCode == 401)
                {
                    showToast(R.string.username_or_password_incorrect);
                    IntentUtils.restartApplication(getApplicationContext());
                }
                else
                {
                    showToast(R.string.cant_connect_to_serve);
                }
            }
        };
    }


    private Response.Listener<JSONObject> createSuccessListener()
    {
        return new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject jsonObject)
            {
                parseReports(jsonObject);
            }
        };
    }


    private void showToast(final int resId)
    {
        // Posting to the UI thread lets this be called from listeners and background work alike.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                SpanToast.showText(ReportsListActivity.this, resId);
            }
        });
    }


    /**
     * Parses and stores the server page off the main thread. Page 1 replaces the list and the
     * stored synced reports; later pages are appended to both. An empty response leaves the list
     * unchanged.
     */
    private void parseReports(final JSONObject jsonObject)
    {
        AsyncTask<Void, Void, List<Report>> asyncTask = new AsyncTask<Void, Void, List<Report>>()
        {
            @Override
            protected void onPreExecute()
            {
                isStartedLoadingFromServer = true;
                if (!mPullToRefreshAttacher.isRefreshing())
                {
                    mPullToRefreshAttacher.setRefreshing(true);
                }
            }


            @Override
            protected List<Report> doInBackground(Void... params)
            {
                L.v("json object: " + jsonObject);
                // The whole page is stored before filtering, so the database keeps every report
                // even when select mode shows only open ones.
                List<Report> data = JsonConverter.newReports(jsonObject);
                if (mPage == 1)
                {
                    ReportDAO.saveReportsWithClearing(data);
                }
                else
                {
                    ReportDAO.saveReports(data);
                }
                data = filterReports(data);
                Report.sortReportsByCreationDate(data);
                return data;
            }


            @Override
            protected void onPostExecute(List<Report> reports)
            {
                // This runs for empty pages too, so the indicator always stops once parsing ends.
                mPullToRefreshAttacher.setRefreshComplete();
                isStartedLoadingFromServer = false;
                if (reports != null && !reports.isEmpty())
                {
                    mPullToRefreshAttacher.setRefreshComplete();
                    if (mPage == 1)
                    {
                        mReportsAdapter.updateData(reports);
                    }
                    else
                    {
                        mReportsAdapter.add(reports);
                    }
                }
            }
        };
        asyncTask.execute();
    }


    /**
     * In the {@link #MODE_SELECT} mode only reports with status 0 are kept;
     * in other modes the list is returned unchanged.
     */
    private List<Report> filterReports(final List<Report> data)
    {
        final List<Report> list;
        if (mMode == MODE_SELECT)
        {
            // A new list is built in select mode, so the input list is left as it was.
            list = new ArrayList<>();
            for (Report report : data)
            {
                if (report.getStatus() == Report.ReportStatus.OPEN)
                {
                    list.add(report);
                }
            }
        }
        else
        {
            list = data;
        }

        return list;
    }


    @Override
    protected void onSyncSuccess(@NotNull final SyncDataService.State state)
    {
        // Guards against a callback arriving before initView has created the adapter. A successful
        // sync fetches page 1, which replaces the list with the server's state.
        if (mReportsAdapter != null)
        {
            mPage = 1;
            doGetReportsListTask();
        }
    }


    @Override
    protected void onSyncError(final SyncDataService.State state, final String message)
    {
        super.onSyncError(state, message);
        // Only the submitted-report upload error triggers a reload; with the network off, true
        // makes doRefreshData fall back to the stored list.
        if (state == SyncDataService.State.UPLOAD_SUBMITTED_REPORT_ERROR)
        {
            if (mReportsAdapter != null)
            {
                mPage = 1;
                doRefreshData(true);
            }
        }
    }


    @Override
    public void onNegativeButtonClick(final MessageDialog dialogFragment)
    {
        super.onNegativeButtonClick(dialogFragment);
        // For the report-deleted-on-server dialog, the negative button starts a sync and shows the
        // local data.
        if (dialogFragment.getActionId() == ACTION_REPORT_DELETED_ON_SERVER_ERROR)
        {
            SyncDataService.startSync(getBaseContext());
            loadReportsFromDatabase();
        }
    }
}
