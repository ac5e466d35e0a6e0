/*
 * A picker screen that lists tags and returns the chosen one to the caller as a string in
 * EXTRA_DATA. In local mode the list comes from the stored user's tag list. In remote mode it
 * comes from sRemoteTags, a static cache shared by every instance, or from the server.
 * Pull-to-refresh sends a request through HttpRequest, and a successful response is parsed and
 * filtered in the background UpdateTask. prepareData then filters, groups by bill type, sorts and
 * puts a "none" tag first. onCreate must run initData before initView and loadData, since both
 * read the mode and user, and loadData needs the refresh attacher that initView creates.
 */
package nl.calteria.Declaree.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.calteria.Declaree.Preferences;
import nl.calteria.Declaree.R;
import nl.calteria.Declaree.adapter.SettingsListAdapter;
import nl.calteria.Declaree.model.client.HttpRequest;
import nl.calteria.Declaree.model.data.Credentials;
import nl.calteria.Declaree.model.data.Group;
import nl.calteria.Declaree.model.data.User;
import nl.calteria.Declaree.model.data.bill.SettingsItem;
import nl.calteria.Declaree.model.data.bill.SettingsItemComparator;
import nl.calteria.Declaree.model.data.bill.Tag;
import nl.calteria.Declaree.model.data.bill.TypeItemGenerator;
import nl.calteria.Declaree.model.data.json.JsonConverter;
import nl.calteria.Declaree.utils.IntentUtils;
import nl.calteria.Declaree.utils.NetworkUtils;
import nl.calteria.Declaree.utils.SpanToast;
import nl.calteria.Declaree.utils.SpanUtils;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class TagsListActivity extends SyncHandleActivity implements AdapterView.OnItemClickListener{

    public static final String EXTRA_MODE = "EXTRA_MODE";

    public static final int MODE_LOCAL = 31;
    public static final int MODE_REMOTE = 32;

    public static final String EXTRA_TAG_LEVEL = "EXTRA_TAG_LEVEL";
    public static final String EXTRA_TAG_PARENT = "EXTRA_TAG_PARENT";

    public static final String EXTRA_BILL_TYPE = "EXTRA_BILL_TYPE";

    public static final int BILL_TYPE_EXPENSE = 0;
    public static final int BILL_TYPE_MILEAGE_EXPENSE = 1;
    public static final int BILL_TYPE_COMPENSATION = 2;
    /**
     * Default bill type when the caller passes none; it is also given to prepareTypeData as the
     * "all" value to compare mBillType against.
     */
    public static final int BILL_TYPE_ALL = -30;

    private SettingsListAdapter mAdapter;

    private int mMode = MODE_LOCAL;
    private int mTagLevel;
    private long mTagParentId;
    private int mBillType = BILL_TYPE_ALL;

    /**
     * Generic result extra name
     */
    public static final String EXTRA_DATA = "EXTRA_DATA";

    private PullToRefreshAttacher mPullToRefreshAttacher;

    private User mUser;

    private UpdateTask mUpdateTask;

    /**
     * Static so fetched remote tags survive between launches of the activity; it only ever holds
     * results fetched without a parent filter.
     */
    private static List<Tag> sRemoteTags = new ArrayList<Tag>();

    /**
     * Starts tags list activity to get result.
     *
     * @param activity {@link android.app.Activity} to start tag list from
     * @param requestCode request code to get in {@code onActivityResult}.
     * @param mode one of {@link #MODE_LOCAL} or {@link #MODE_REMOTE}.
     * @param level level to filter tags by.
     * @param parentId parent id to filter tags by, non-positive for all.
     */
    public static void startForResult(@NotNull Activity activity, int requestCode, int mode, int level, long parentId, int billType) {
        Intent intent = getStartIntent(activity, mode, level, parentId, billType);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Starts tags list activity to get result.
     *
     * @param fragment to start tag list from.
     * @param requestCode request code to get in {@code onActivityResult}.
     * @param mode one of {@link #MODE_LOCAL} or {@link #MODE_REMOTE}.
     * @param level level to filter tags by.
     * @param parentId parent id to filter tags by, non-positive for all.
     */
    public static void startForResult(@NotNull Fragment fragment, int requestCode, int mode, int level, long parentId, int billType) {
        Intent intent = getStartIntent(fragment.getActivity(), mode, level, parentId, billType);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * All four extras are always written; initData reads them back with defaults for launches that
     * omit them.
     */
    private static Intent getStartIntent(Activity activity, int mode, int level, long parentId, int billType) {
        Intent intent = new Intent(activity, TagsListActivity.class);
        intent.putExtra(EXTRA_MODE, mode);
        intent.putExtra(EXTRA_TAG_LEVEL, level);
        intent.putExtra(EXTRA_TAG_PARENT, parentId);
        intent.putExtra(EXTRA_BILL_TYPE, billType);

        return intent;
    }

    /**
     * Retrieves selected {@link Tag} from an activity result.
     *
     * @param data of activity result.
     * @return {@link Tag} from {@code data} or empty {@link Tag} if {@code data} is null.
     */
    @NotNull
    public static Tag getResult(@Nullable Intent data) {
        // The extra holds the toString of the selected SettingsItem, so parsing depends on that
        // string being tag JSON.
        Tag tag = new Tag();

        if (data != null) {
            tag = JsonConverter.newTag(data.getStringExtra(EXTRA_DATA));
        }

        return tag;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tag_list_ac);

        initData();
        initActionBar();
        initView();
        loadData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelUpdateTask();
    }

    private void initData() {
        Intent intent = getIntent();
        mMode = intent.getIntExtra(EXTRA_MODE, MODE_LOCAL);
        mTagLevel = intent.getIntExtra(EXTRA_TAG_LEVEL, 0);
        // A parent id of 0, the default, disables the parent filter, which applies only to
        // positive ids.
        mTagParentId = intent.getLongExtra(EXTRA_TAG_PARENT, 0);
        mBillType = intent.getIntExtra(EXTRA_BILL_TYPE, BILL_TYPE_ALL);
        mUser = Preferences.getUser(getBaseContext());
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        setTitle(SpanUtils.createSizeSpan(this, getString(R.string.Tag), R.dimen.text_big));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_tag_search, menu);

        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Filters the adapter on every keystroke. It relies on mAdapter having been
                // created in initView during onCreate. Returning false keeps the default search
                // handling.
                mAdapter.filter(query);
                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home: {
                // Up navigation counts as cancelling the pick, so the caller receives
                // RESULT_CANCELED without data.
                setResult(RESULT_CANCELED);
                finish();
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }

        return result;
    }

    private void initView() {
        ListView listView = (ListView) findViewById(R.id.list);

        List<SettingsItem> settingsItems;

        if (MODE_LOCAL == mMode) {
            settingsItems = prepareData(mUser.getTagList());
        } else {
            // The cache is copied first, because prepareData's filter removes entries from the
            // list it is given, and filtering the shared cache directly would shrink it.
            settingsItems = prepareData(new ArrayList<Tag>(sRemoteTags));
        }

        mAdapter = new SettingsListAdapter(this);

        mAdapter.add(settingsItems);

        listView.setAdapter(mAdapter);

        listView.setOnItemClickListener(this);

        mPullToRefreshAttacher = PullToRefreshAttacher.get(this);
        mPullToRefreshAttacher.addRefreshableView(listView, mRefreshListener);
    }

    private void loadData() {
        // A remote fetch is needed when the cache is empty, when its first tag's level differs
        // from the requested one, or when a parent filter is set, since parent-filtered results
        // are never cached. For example, a cache of level-1 tags opened with level 2 triggers a
        // refresh; local mode never loads automatically.
        if (MODE_REMOTE == mMode && (sRemoteTags.isEmpty() || sRemoteTags.get(0).getIndex() != mTagLevel || mTagParentId > 0)) {
            mPullToRefreshAttacher.setRefreshing(true);
            refresh();
        }
    }

    /**
     * Runs on the main thread from initView and on a background thread from UpdateTask. The
     * tagList argument is modified in place by filter.
     */
    private List<SettingsItem> prepareData(@NotNull List<Tag> tagList) {
        List<SettingsItem> rv = new ArrayList<SettingsItem>();

        filter(tagList, true, mTagLevel);

        TypeItemGenerator<Tag> generator = new TypeItemGenerator<Tag>(tagList);
        rv.addAll(generator.prepareTypeData(mBillType, BILL_TYPE_ALL));

        Collections.sort(rv, new SettingsItemComparator());

        // Inserted after sorting so the "none" choice always stays at position 0; it gets the
        // current level like the real tags.
        Tag tag = Tag.createNoneTag(this);
        tag.setIndex(mTagLevel);
        rv.add(0, tag);

        return rv;
    }

    /**
     * Filters tags by following parameters:
     * - enabled state ('true' stands for only enabled tags)
     * - level number
     * - parent tag id (only applied when the parent id is positive)
     * - groups of the current user
     *
     * @param tagList list to perform filter on.
     * @param enabled true to accept enabled tags only and vice versa.
     * @param level index of level.
     */
    private void filter(List<Tag> tagList, boolean enabled, int level) {
        // Removes in place and steps i back after each removal so the element that shifts into
        // slot i is checked too. With tags A, B, C and B rejected at i=1, i becomes 0, the loop
        // increments to 1, and C is checked next.
        for (int i = 0; i < tagList.size(); i++) {
            Tag tag = tagList.get(i);

            List<Group> tagGroups = tag.getGroups();
            // Tags with no groups are visible to everyone; otherwise the user must belong to one
            // of the tag's groups.
            if (tag.isEnabled() != enabled || tag.getIndex() != level
                    || (mTagParentId > 0 && tag.getParentId() != mTagParentId)
                    || (!tagGroups.isEmpty() && !mUser.isInGroups(tagGroups))) {
                tagList.remove(i);
                i--;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onItemSelected(position);
    }

    private void onItemSelected(int position) {
        SettingsItem settingsItem = mAdapter.getItem(position);

        Intent data = new Intent();
        // Position 0 is the "none" tag, so choosing it also returns a result with RESULT_OK.
        data.putExtra(EXTRA_DATA, settingsItem.toString());
        setResult(RESULT_OK, data);
        finish();
    }

    private PullToRefreshAttacher.OnRefreshListener mRefreshListener = new PullToRefreshAttacher.OnRefreshListener() {
        @Override
        public void onRefreshStarted(View view) {
            TagsListActivity.this.refresh();
        }
    };

    private void refresh() {
        if (NetworkUtils.isOn(getBaseContext())) {
            startRefresh();
        } else {
            // Without a network the spinner is stopped right away, because no response will arrive
            // to stop it.
            mPullToRefreshAttacher.setRefreshComplete();
            showToast(R.string.no_internet);
        }
    }

    private void startRefresh() {
        Credentials credentials = Preferences.getCredentials(this);
        if (MODE_LOCAL == mMode) {
            // Local mode fetches the user's tags without a level or parent, and prepareData
            // applies those filters afterwards.
            HttpRequest.make(this).getTags(credentials.getToken(), mUser, refreshSuccessListener, refreshErrorListener);
        } else if (MODE_REMOTE == mMode) {
            if (mTagParentId > 0) {
                HttpRequest.make(this).getTagsForParent(credentials.getToken(), mUser, mTagLevel, mTagParentId, refreshSuccessListener, refreshErrorListener);
            } else {
                HttpRequest.make(this).getTags(credentials.getToken(), mUser, mTagLevel, refreshSuccessListener, refreshErrorListener);
            }
        }
    }

    private Response.Listener<JSONObject> refreshSuccessListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject jsonObject) {
            mUpdateTask = new UpdateTask(jsonObject);
            // Each response replaces mUpdateTask, so onDestroy can cancel only the most recent
            // task.
            mUpdateTask.execute();
        }
    };

    private Response.ErrorListener refreshErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Responses arriving after finish are ignored to avoid touching views that are going
            // away.
            if (!isFinishing()) {
                mPullToRefreshAttacher.setRefreshComplete();
                // An HTTP 401 means the stored token was rejected, so the app is restarted after
                // the message. Any other failure shows the SSL update dialog if certificates
                // failed, and a generic connection toast otherwise.
                if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    showToast(R.string.username_or_password_incorrect);
                    IntentUtils.restartApplication(getApplicationContext());
                } else if (!checkSSLConnectionError(error)) {
                    showToast(R.string.cant_connect_to_serve);
                }
            }
        }
    };

    /**
     * Parses and prepares tags off the main thread, then swaps the adapter contents on the main
     * thread.
     */
    private class UpdateTask extends AsyncTask<Void, Void, Void> {

        private JSONObject mJsonObject;

        private List<SettingsItem> mSettingsItems;

        private UpdateTask(@NotNull JSONObject jsonObject) {
            mJsonObject = jsonObject;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Context context = getBaseContext();

            List<Tag> tags = JsonConverter.newTags(mJsonObject);
            if (MODE_LOCAL == mMode) {
                // The tags are copied into the user's list with addAll before prepareData filters
                // the tags list, so the stored user keeps every fetched tag, not just the filtered
                // ones.
                mUser.getTagList().clear();
                mUser.getTagList().addAll(tags);

                Preferences.updateUser(context, mUser);
            } else if (mTagParentId <= 0){
                sRemoteTags.clear();
                sRemoteTags.addAll(tags);
            }

            mSettingsItems = prepareData(tags);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Also guards against the activity finishing while the background work ran.
            if (!isFinishing()) {
                mAdapter.set(mSettingsItems);
                mAdapter.notifyDataSetChanged();
                mPullToRefreshAttacher.setRefreshComplete();
            }
        }
    }

    private void cancelUpdateTask() {
        if (mUpdateTask != null) {
            // cancel(true) may interrupt doInBackground; clearing the field lets a later call skip
            // cancelling again.
            mUpdateTask.cancel(true);
            mUpdateTask = null;
        }
    }

    private void showToast(final int errorId) {
        // Posted to the UI thread so the toast can be shown safely whichever thread calls this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SpanToast.showText(getBaseContext(), errorId);
            }
        });
    }
}
