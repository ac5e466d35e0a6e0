/*
 * Hosts the signed-in app: a navigation drawer whose entries swap fragments into the content
 * frame, with the stored token checked against the server on creation and a sync started on every
 * resume while online. A successful token check refreshes the saved user and may start
 * LoadDataService; a rejected token shows a toast and restarts the application so the login screen
 * can take over. Drawer state is kept consistent by forwarding post-create, configuration and menu
 * events to the drawer toggle.
 */
package nl.calteria.Declaree.ui.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.IOException;

import nl.calteria.Declaree.Preferences;
import nl.calteria.Declaree.R;
import nl.calteria.Declaree.adapter.MenuAdapter;
import nl.calteria.Declaree.model.client.HttpRequest;
import nl.calteria.Declaree.model.data.Credentials;
import nl.calteria.Declaree.model.data.User;
import nl.calteria.Declaree.model.data.json.JsonConverter;
import nl.calteria.Declaree.service.LoadDataService;
import nl.calteria.Declaree.service.SyncDataService;
import nl.calteria.Declaree.ui.fragment.ContactFragment;
import nl.calteria.Declaree.ui.fragment.HomeFragment;
import nl.calteria.Declaree.ui.fragment.SettingsFragment;
import nl.calteria.Declaree.ui.fragment.WebFragment;
import nl.calteria.Declaree.utils.IntentUtils;
import nl.calteria.Declaree.utils.NetworkUtils;
import nl.calteria.Declaree.utils.SpanToast;
import nl.calteria.Declaree.utils.SpanUtils;
import nl.calteria.Declaree.utils.log.L;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends SyncHandleActivity implements AdapterView.OnItemClickListener {

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private MenuAdapter mMenuAdapter;

    /**
     * Adapter id of the last clicked drawer entry; it stays 0 until an entry is clicked.
     */
    private long mCurrentMenuItemId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_main);

        // Started before the views are built; its callbacks touch only stored data, toasts and
        // services, not the drawer.
        doAuthRequest();

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        mDrawerList = (ListView) findViewById(R.id.leftDrawer);

        mMenuAdapter = new MenuAdapter(this);
        mDrawerList.setAdapter(mMenuAdapter);
        mDrawerList.setOnItemClickListener(this);

        mDrawerToggle = new ActionBarDrawerToggle(
                this,
                mDrawerLayout,
                R.drawable.ic_drawer,
                R.string.app_name,
                R.string.app_name);
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        // Shows the first adapter entry so the content frame is never empty on launch.
        showFragment(mMenuAdapter.getItem(0));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to the screen, but only when a network is available.
        if (NetworkUtils.isOn(this)) {
            syncData();
        }
    }

    private void syncData() {
        SyncDataService.startSync(getBaseContext());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator with the drawer's restored open or closed state once the
        // activity is fully created.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button to open or close the drawer; other items fall
        // through to the default handling.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicking the entry already shown only closes the drawer instead of rebuilding the same
        // fragment.
        if (id == mCurrentMenuItemId) {
            // Clicked current menu item
            mDrawerLayout.closeDrawer(mDrawerList);
        } else {
            mCurrentMenuItemId = id;
            showFragment(mMenuAdapter.getItem(position));
        }
    }

    /**
     * Sends the stored token to the login endpoint to confirm it is still accepted; offline,
     * nothing is checked and the saved user stays as it is.
     */
    private void doAuthRequest() {
        if (NetworkUtils.isOn(this)) {

            Credentials credentials = Preferences.getCredentials(this);
            HttpRequest.make(this).login(credentials.getToken(), new Response.Listener<String>() {
                @Override
                public void onResponse(String jsonString) {
                    try {
                        JSONObject jsonObject = new JSONObject(jsonString);
                        onAuthRequestSuccess(jsonObject);
                    } catch (JSONException e) {
                        L.d(e.toString());
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // Of the errors without a response, only a 401 without a challenge (an IOException
                    // with this message, as in LoginActivity) means the token is refused; the others,
                    // such as an unknown host or a failed handshake, go on to the SSL check.
                    if (volleyError != null && volleyError.networkResponse == null && volleyError.getCause() != null && volleyError.getCause() instanceof IOException
                            && volleyError.getMessage() != null && volleyError.getMessage().contains("No authentication challenges found")) {
                        showToast(R.string.username_or_password_incorrect);
                        IntentUtils.restartApplication(getApplicationContext());
                    } else if (volleyError != null && volleyError.networkResponse != null) {
                        if (volleyError.networkResponse.statusCode == 401) {
                            showToast(R.string.username_or_password_incorrect);
                            IntentUtils.restartApplication(getApplicationContext());
                        } else {
                            L.v("update fail: " + volleyError.networkResponse.statusCode);
                        }
                    } else {
                        checkSSLConnectionError(volleyError);
                    }
                }
            });
        }
    }

    /**
     * Replaces any previous fragment in the content frame, titles the screen with the entry's
     * title and closes the drawer.
     */
    private void showFragment(@NotNull MenuAdapter.MenuItem menuItem) {
        final FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.contentFrame, getFragment(menuItem.id))
                .commit();

        setTitle(SpanUtils.createSizeSpan(this, menuItem.title, R.dimen.text_big));

        mDrawerLayout.closeDrawer(mDrawerList);
    }

    /**
     * Data without a user id is ignored, so a malformed reply leaves the saved user untouched.
     */
    private void onAuthRequestSuccess(JSONObject jsonObject) {
        L.v("Auth request success: " + jsonObject);

        User user = JsonConverter.newUser(jsonObject);
        if (user.getId() != User.UNKNOWN_ID) {
            Preferences.setup(this, user);
            // Only non-legacy accounts get their data reloaded through LoadDataService.
            if (!user.getSettings().isLegacyModeEnabled()) {
                Intent intent = new Intent(getBaseContext(), LoadDataService.class);
                startService(intent);
            }
        }
    }

    /**
     * Posted to the UI thread because it is called from network callbacks.
     */
    private void showToast(final int resId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SpanToast.showText(MainActivity.this, resId);
            }
        });
    }

    /**
     * Maps adapter item ids to new fragment instances; the long id is cast to int for the switch,
     * and any unlisted id falls back to the home fragment, so the result is never null.
     */
    @NotNull
    private Fragment getFragment(long itemId) {
        Fragment result;

        switch ((int) itemId) {
            case MenuAdapter.ID_CONTACTS:
                result = ContactFragment.newInstance();
                break;
            case MenuAdapter.ID_HOME:
                result = HomeFragment.newInstance();
                break;
            case MenuAdapter.ID_TERMS:
                result = WebFragment.newInstance(getString(R.string.terms_and_condition_url));
                break;
            case MenuAdapter.ID_ABOUT:
                result = WebFragment.newInstance(getString(R.string.about_url));
                break;
            case MenuAdapter.ID_SETTINGS:
                result = SettingsFragment.newInstance();
                break;
            default:
                result = HomeFragment.newInstance();
        }
        return result;
    }
}
