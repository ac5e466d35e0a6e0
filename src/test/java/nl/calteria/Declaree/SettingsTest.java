/*
 * Drives the Settings screen of MainActivity under Robolectric against the test server, starting
 * from the logged-in intent that TestServer.logIn returns. setUp waits for the data load to start
 * and then opens Settings through the drawer, so each test begins on the Settings rows. A test
 * clicks a row with open, which builds the pick list from the intent main started for a result.
 * pick then clicks a row in that list and delivers the list's result back to main. The tests check
 * what main shows and what Preferences stored for the user.
 */
package nl.calteria.Declaree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import nl.calteria.Declaree.db.dao.BillDAO;
import nl.calteria.Declaree.model.data.Currency;
import nl.calteria.Declaree.model.data.User;
import nl.calteria.Declaree.model.data.bill.Bill;
import nl.calteria.Declaree.model.data.bill.SettingsItem;
import nl.calteria.Declaree.service.LoadDataService;
import nl.calteria.Declaree.ui.activity.AboutActivity;
import nl.calteria.Declaree.ui.activity.CurrencyListActivity;
import nl.calteria.Declaree.ui.activity.LoginActivity;
import nl.calteria.Declaree.ui.activity.MainActivity;
import nl.calteria.Declaree.ui.activity.SettingsListActivity;
import nl.calteria.Declaree.ui.activity.TagsListActivity;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

import static nl.calteria.Declaree.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The Robolectric application. Its shadow records the services and activities that the code
     * under test starts, and the tests read those starts from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The activity holding the Settings views; open reads the intents it starts and pick hands
     * results back to it.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // setup runs create, start and resume with the login intent, so MainActivity starts as a
        // logged-in user.
        main = Robolectric.buildActivity(MainActivity.class, TestServer.logIn()).setup().get();
        // MainActivity stores the user of its token check, then starts the data load.
        waitFor(() -> {
            // getNextStartedService removes the start it returns, so the loop drops every started
            // service before the LoadDataService one.
            Intent service = shadowOf(app).getNextStartedService();
            return service != null && service.getComponent().getClassName().equals(LoadDataService.class.getName());
        });
        // Settings must be shown before any test runs, because text and tagRow look up views that
        // only exist once it is open.
        openSettings();
    }

    private void openSettings() {
        ListView drawer = main.findViewById(R.id.leftDrawer);
        // Clicks drawer positions 0 and then 2, passing each row's own id from the adapter.
        drawer.performItemClick(null, 0, drawer.getAdapter().getItemId(0));
        drawer.performItemClick(null, 2, drawer.getAdapter().getItemId(2));
        // Idling the main looper runs the work the clicks posted, so the Settings views exist when
        // the method returns.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, so the next test does not start while this one's server requests
        // are still open.
        TestServer.finishRequests();
    }

    @Test
    public void defaultCategoryTagsAndCurrencyChosenInSettingsAreStored() {
        // Each pick writes the default right away, and the last steps check those stored values
        // against what the user chose.
        pick(open(R.id.categoryHolder, SettingsListActivity.class), "Lodging");
        assertEquals("Lodging", text(R.id.txtCategory));
        pick(open(tagRow(0), TagsListActivity.class), "Harbour project");
        pick(open(tagRow(1), TagsListActivity.class), "Construction");

        CurrencyListActivity currencies = open(R.id.currencyHolder, CurrencyListActivity.class);
        ((SearchView) currencies.findViewById(R.id.searchView)).setQuery("Swiss", false);
        // names shows a Currency by its short code, so the two rows matching "Swiss" both read
        // CHF, and pick takes the first one.
        assertEquals(List.of("CHF", "CHF"), names(currencies));
        pick(currencies, "CHF");
        assertEquals("CHF", text(R.id.txtCurrency));

        // Reading the defaults back from Preferences shows the picks were stored as well as
        // displayed.
        User user = Preferences.getUser(app);
        assertEquals("Lodging", Preferences.getDefaultCategory(app, user).getName());
        assertEquals("Harbour project", Preferences.getDefaultTag1(app, user).getName());
        assertEquals("Construction", Preferences.getDefaultTag2(app, user).getName());
        assertEquals("CHF", Preferences.getDefaultCurrency(app, user));
    }

    @Test
    public void tagListIsSearchableAndUnderAParentShowsOnlyThatParentsTags() {
        // tagRow(0) is the top-level tag row, and its choice limits what tagRow(1) offers.
        TagsListActivity projects = open(tagRow(0), TagsListActivity.class);
        // The search action is clicked first, and the SearchView is then found by walking the
        // whole decor view.
        projects.findViewById(R.id.search).performClick();
        // The upper-case query "PROJ" still finds both "project" tags, which shows the filter
        // ignores case.
        searchView(projects.getWindow().getDecorView()).setQuery("PROJ", false);
        assertEquals(List.of("Harbour project", "Website project"), names(projects));
        pick(projects, "Website project");
        // Once "Website project" is the parent, the level-1 list offers "None" plus only that
        // parent's children.
        assertEquals(List.of("None", "Development", "Research"), names(open(tagRow(1), TagsListActivity.class)));
    }

    @Test
    public void tagsMissingFromTheUserAreLoadedFromTheServerByLevelAndParent() {
        User user = Preferences.getUser(app);
        // Removing every index-1 tag from the stored user means the level-1 lists can only be
        // filled from the server; openSettings rebuilds the rows from the changed user.
        user.getTagList().removeIf(tag -> tag.getIndex() == 1);
        Preferences.updateUser(app, user);
        openSettings();

        pick(open(tagRow(0), TagsListActivity.class), "None");
        // With the parent set to "None", every level-1 tag the server has is listed; under
        // "Harbour project", only its two children are.
        assertEquals(List.of("None", "Construction", "Design", "Development", "Research"),
                names(open(tagRow(1), TagsListActivity.class)));
        pick(open(tagRow(0), TagsListActivity.class), "Harbour project");
        assertEquals(List.of("None", "Construction", "Design"), names(open(tagRow(1), TagsListActivity.class)));
    }

    @Test
    public void pickListPulledToRefreshShowsTheServersList() {
        User stale = Preferences.getUser(app);
        // Dropping "Company card" from the stored user makes the local list differ from the
        // server's, so the refresh has a visible effect.
        stale.getPaymentMethodList().removeIf(method -> method.getName().equals("Company card"));
        Preferences.updateUser(app, stale);

        SettingsListActivity list = open(R.id.paymentMethodHolder, SettingsListActivity.class);
        // The list opens with the stored methods only, after a "None" row.
        assertEquals(List.of("None", "Own money"), names(list));
        pull(list);
        waitFor(() -> !PullToRefreshAttacher.get(list).isRefreshing());
        assertEquals(List.of("None", "Company card", "Own money"), names(list));
        // The stored user now holds two methods, which shows the refreshed list was saved; the
        // "None" row is not among them.
        assertEquals(2, Preferences.getUser(app).getPaymentMethodList().size());

        pick(list, "Company card");
        assertEquals("Company card", text(R.id.txtPaymentMethod));
        assertEquals("Company card", Preferences.getDefaultPaymentMethod(app, Preferences.getUser(app)).getName());
    }

    @Test
    public void failedRefreshEndsTheSpinnerWithAMessage() {
        SettingsListActivity list = open(R.id.categoryHolder, SettingsListActivity.class);
        List<String> before = names(list);

        // The try/finally makes sure the shared server stops failing even if the wait times out,
        // so later tests are not affected.
        TestServer.start().setFailing(true);
        try {
            pull(list);
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        } finally {
            TestServer.start().setFailing(false);
        }
        assertEquals(app.getString(R.string.cant_connect_to_serve), ShadowToast.getTextOfLatestToast());
        assertFalse(PullToRefreshAttacher.get(list).isRefreshing());
        // A failed refresh leaves the rows as they were before the pull.
        assertEquals(before, names(list));

        // Resetting the toasts keeps the next check from seeing the earlier message.
        ShadowToast.reset();
        // With no active network, one idle of the main looper is enough: the no_internet toast
        // shows and the spinner stops without any waitFor.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        pull(list);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertFalse(PullToRefreshAttacher.get(list).isRefreshing());
    }

    @Test
    public void logOutWithUnsyncedDataAsksFirstThenWipesAndShowsTheLoginForm() {
        Bill bill = new Bill();
        bill.setId(Bill.createLocalId());
        // Sync status 0 marks this bill as not uploaded, and that is what makes log out show its
        // warning first.
        bill.setSyncStatus(0);
        bill.setDescription("Unsynced taxi");
        BillDAO.save(bill);

        main.findViewById(R.id.txtLogOut).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.you_havent_upload_data_to_server_yet), shadowOf(dialog).getMessage().toString());
        // The negative button leaves everything in place: main stays open, and the bill and
        // credentials remain.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(main.isFinishing());
        assertFalse(BillDAO.getAll().isEmpty());
        assertTrue(Preferences.getCredentials(app).isValid());

        main.findViewById(R.id.txtLogOut).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After the positive button, main finishes and the bills, user and credentials are all
        // cleared.
        assertTrue(main.isFinishing());
        assertTrue(BillDAO.getAll().isEmpty());
        assertNull(Preferences.getUser(app));
        assertTrue(Preferences.getCredentials(app).isEmpty());

        Intent next = shadowOf(app).getNextStartedActivity();
        // Log out hands over to LoginActivity. When built from that intent, it shows its login
        // button.
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnLogin).getVisibility());
        // LoginActivity was the only activity started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void settingsShowsTheAccountTheDefaultsAndAboutTheVersion() {
        // The header rows show the logged-in account, the organization and the app version.
        assertEquals(TestServer.USERNAME, text(R.id.txtAccount));
        assertEquals("Test Organisation", text(R.id.txtOrganization));
        assertEquals("3.5.13", text(R.id.txtVersion));
        assertEquals("Meals", text(R.id.txtCategory));
        assertEquals("Own money", text(R.id.txtPaymentMethod));
        assertEquals("EUR", text(R.id.txtCurrency));
        // The level-1 tag row shows its label "Activity" in its txtName view.
        assertEquals("Activity", ((TextView) tagRow(1).findViewById(R.id.txtName)).getText().toString());

        // Without a default currency of the user's own, the organization's is shown and stored.
        User user = Preferences.getUser(app);
        // With the organization's currency set to GBP and the user's own default cleared, Settings
        // falls back to GBP and also stores it as the user's default.
        user.getSettings().setCurrency("GBP");
        user.setDefaultCurrency(null);
        Preferences.updateUser(app, user);
        openSettings();
        assertEquals("GBP", text(R.id.txtCurrency));
        assertEquals("GBP", Preferences.getDefaultCurrency(app, Preferences.getUser(app)));

        // About is started as a plain activity, not for a result, so it is read with
        // getNextStartedActivity.
        main.findViewById(R.id.txtAbout).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), started.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started).setup().get();
        assertEquals("Version 3.5.13", ((TextView) about.findViewById(R.id.txtVersion)).getText().toString());
        about.findViewById(R.id.txtPrivacy).performClick();
        // The privacy link starts a view intent whose data is the privacy_url string.
        assertEquals(app.getString(R.string.privacy_url), shadowOf(app).getNextStartedActivity().getData().toString());
    }

    /**
     * Clicks a row of Settings and runs the pick list it starts for a result, once the list has
     * loaded.
     */
    private <T extends Activity> T open(View row, Class<T> listClass) {
        // After the click, main must have started an activity for a result. Its intent is taken
        // from main's shadow, and the class check catches a row that opened the wrong list.
        row.performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(listClass.getName(), intent.getComponent().getClassName());
        // The list is built from that same intent, so any extras the row set reach it.
        T list = Robolectric.buildActivity(listClass, intent).setup().get();
        // Every list except the currency list is waited on until its pull-to-refresh spinner
        // stops, so names reads the loaded rows.
        if (listClass != CurrencyListActivity.class) {
            waitFor(() -> !PullToRefreshAttacher.get(list).isRefreshing());
        }
        return list;
    }

    /**
     * The same as above, but the Settings row is given by its view id.
     */
    private <T extends Activity> T open(int rowId, Class<T> listClass) {
        return open(main.findViewById(rowId), listClass);
    }

    /**
     * Clicks the named row of the pick list and hands its result back to Settings.
     */
    private void pick(Activity list, String name) {
        // indexOf finds the first row with that name. If the name is missing, the assertion
        // message lists the rows that were shown.
        int position = names(list).indexOf(name);
        assertTrue(name + " in " + names(list), position >= 0);
        // The row position is also passed as its id. Picking a row must finish the list.
        listView(list).performItemClick(null, position, position);
        assertTrue(list.isFinishing());
        // Hands main the list's result code and intent, as the framework would when the activity
        // started for a result returns.
        shadowOf(main).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    /**
     * Drags down from the top of the list, as a user pulls to refresh.
     */
    private void pull(Activity list) {
        ListView listView = listView(list);
        // The drag goes from y=1 down to half the list's height at x=10, with down, move and up 50
        // ms apart. A list of height 0 would give no travel.
        float end = listView.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        listView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 1, 0));
        listView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10, end, 0));
        listView.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10, end, 0));
    }

    private ListView listView(Activity list) {
        // The currency list keeps its ListView under R.id.listView, while the other pick lists use
        // R.id.list.
        return list.findViewById(list instanceof CurrencyListActivity ? R.id.listView : R.id.list);
    }

    private SearchView searchView(View view) {
        // A depth-first search that returns the first SearchView it meets, or null if the tree has
        // none.
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SearchView found = searchView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The tag rows inside tagsHolder carry their level as their view id, so level 0 and level 1
     * are found by that number.
     */
    private View tagRow(int level) {
        return main.findViewById(R.id.tagsHolder).findViewById(level);
    }

    private List<String> names(Activity list) {
        Adapter adapter = listView(list).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Each row gives its display name: a SettingsItem by its data's name, a Currency by
            // its short code, and anything else by toString.
            names.add(item instanceof SettingsItem ? ((SettingsItem) item).getData().getName()
                    : item instanceof Currency ? ((Currency) item).getShortCode() : item.toString());
        }
        return names;
    }

    private String text(int id) {
        // Reads the text shown in a view of main, such as a Settings row value.
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
