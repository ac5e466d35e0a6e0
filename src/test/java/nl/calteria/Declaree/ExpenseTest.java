/*
 * End-to-end Robolectric tests that drive the expense screens against a BackendServer started for
 * each test through TestServer. They cover adding expenses from home with a camera or gallery
 * photo, editing and deleting from the list, VAT rates, required fields, legacy mode, report
 * filters and paging, screen recreation, photo orientation and offline thumbnails. Robolectric
 * does not launch started activities, so each helper reads the intent an activity started from its
 * shadow, builds the next activity from that intent, and hands results back with receiveResult.
 * Every save is followed by TestServer.runSync, and server-side checks poll server.expenses()
 * through waitFor until the expected expense appears.
 */
package nl.calteria.Declaree;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.function.Predicate;

import declaree.server.BackendServer;
import nl.calteria.Declaree.adapter.LegacyModeBillAdapter;
import nl.calteria.Declaree.db.dao.BillDAO;
import nl.calteria.Declaree.model.data.Currency;
import nl.calteria.Declaree.model.data.User;
import nl.calteria.Declaree.model.data.bill.Bill;
import nl.calteria.Declaree.model.data.bill.SettingsItem;
import nl.calteria.Declaree.service.SyncDataService;
import nl.calteria.Declaree.ui.activity.BillDetailActivity;
import nl.calteria.Declaree.ui.activity.BillListActivity;
import nl.calteria.Declaree.ui.activity.CurrencyListActivity;
import nl.calteria.Declaree.ui.activity.ImagePreviewActivity;
import nl.calteria.Declaree.ui.activity.MainActivity;
import nl.calteria.Declaree.ui.activity.ResourcePreviewActivity;
import nl.calteria.Declaree.ui.activity.SettingsListActivity;
import nl.calteria.Declaree.ui.activity.VatListActivity;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

import static nl.calteria.Declaree.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExpenseTest {
    /**
     * The one application shared by all screens, services and shadows in a test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;
    /**
     * Built lazily by home(), so each test logs in at most once.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // A fresh server for each test; the reports-mode test still allows for expenses left by
        // other tests.
        server = TestServer.start();
        // Makes Environment report external storage as mounted for the code under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers MediaScanner under the media store authority, so the app's resolver calls to
        // the media store reach it.
        Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
    }

    @After
    public void tearDown() throws Exception {
        TestServer.finishRequests();
    }

    @Test
    public void receiptFromTheGalleryWithCurrencyCategoryAndVatIsListedAndOnTheServer() throws Exception {
        // Item 1 chooses a photo from the gallery, so the new screen immediately starts a pick for
        // a result.
        BillDetailActivity detail = addFromHome(1);
        Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
        // The started intent wraps the actual ACTION_GET_CONTENT request in EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        File photo = new File(app.getCacheDir(), "gallery.jpg");
        writeJpeg(photo);
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Thumbnails are added asynchronously, so the test polls until exactly one appears.
        waitFor(() -> ((ViewGroup) detail.findViewById(R.id.imageHolder)).getChildCount() == 1);

        ((EditText) detail.findViewById(R.id.inputDescription)).setText("Hotel gallery");
        ((EditText) detail.findViewById(R.id.inputTotal)).setText("121");
        detail.findViewById(R.id.txtCurrency).performClick();
        pick(detail, CurrencyListActivity.class, R.id.listView, item -> item instanceof Currency && ((Currency) item).getShortCode().equals("USD"));
        assertEquals("USD", text(detail, R.id.txtCurrency));
        pickCategory(detail, "Lodging");
        detail.findViewById(R.id.vatPanel).performClick();
        ShadowLooper.idleMainLooper();
        // With a total of 121, item 2 gives 21.00: 121 includes 21% VAT, so the net amount is 121
        // / 1.21 = 100 and the VAT is 21.00.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("21.00", text(detail, R.id.txtVat));
        detail.findViewById(R.id.txtDate).performClick();
        // The date set here is checked later as the prefix of the server's expense_date,
        // "2026-03-14".
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2026, Calendar.MARCH, 14);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((CheckBox) detail.findViewById(R.id.cbBillable)).setChecked(true);

        ((ViewGroup) detail.findViewById(R.id.imageHolder)).getChildAt(0).performClick();
        // Item 0 of the thumbnail's dialog opens the photo in ImagePreviewActivity, which must
        // then load it into its image view.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ImagePreviewActivity preview = Robolectric.buildActivity(ImagePreviewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        waitFor(() -> ((ImageView) preview.findViewById(R.id.imgView)).getDrawable() != null);

        saveAndSync(detail);
        JSONObject bill = onServer("Hotel gallery");
        assertEquals(121, bill.getDouble("amount"), 0.001);
        assertEquals("USD", bill.getString("currency"));
        assertEquals("Lodging", bill.getJSONObject("category").getString("name"));
        JSONObject vat = bill.getJSONArray("bill_vats").getJSONObject(0);
        assertEquals(21, vat.getJSONObject("vat").getInt("percentage"));
        // The server stores the same 21.00 worked out on the screen.
        assertEquals(21, vat.getDouble("amount"), 0.01);
        assertEquals(1, bill.getJSONArray("resources").length());
        assertTrue(bill.getString("expense_date").startsWith("2026-03-14"));
        assertTrue(bill.getBoolean("billable"));

        BillListActivity bills = openList();
        // The expense must also show up in the list loaded for the user.
        waitFor(() -> rowOf(bills, "Hotel gallery") >= 0);
    }

    @Test
    public void editingTheAmountFromTheListChangesItThere() throws Exception {
        BillDetailActivity receipt = newCameraReceipt("Taxi edit", "30.00");
        receipt.findViewById(R.id.vatPanel).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        saveAndSync(receipt);
        // The id of the server's VAT line is kept, so the edit can be checked to update that line
        // rather than replace it.
        long vatLine = onServer("Taxi edit").getJSONArray("bill_vats").getJSONObject(0).getLong("id");
        BillListActivity bills = openList();
        BillDetailActivity detail = openRow(bills, "Taxi edit");
        assertEquals("30.00", text(detail, R.id.inputTotal));
        // A row opened from the list comes up in view mode (EXTRAS_MODE 1, checked in openRow),
        // with the total locked until Edit is chosen.
        assertFalse(detail.findViewById(R.id.inputTotal).isEnabled());
        ViewGroup thumbnails = detail.findViewById(R.id.imageHolder);
        thumbnails.getChildAt(0).performClick();
        // An uploaded photo opens in ResourcePreviewActivity, unlike the local photo in the first
        // test.
        ResourcePreviewActivity uploaded = Robolectric.buildActivity(ResourcePreviewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        waitFor(() -> ((ImageView) uploaded.findViewById(R.id.imgView)).getDrawable() != null);

        shadowOf(detail).clickMenuItem(R.id.actionEdit);
        detail.findViewById(R.id.txtCurrency).performClick();
        // A cancelled pick comes back with RESULT_CANCELED and no data.
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse("a cancelled pick keeps the edit open", detail.isFinishing());
        ((EditText) detail.findViewById(R.id.inputTotal)).setText("45.30");
        // The intent returned is the one the list started for a result, so it can be fed back to
        // the list below.
        Intent opened = saveAndSync(detail);
        assertEquals(45.3, onServer("Taxi edit").getDouble("amount"), 0);
        assertEquals("the edit keeps the VAT line", vatLine, onServer("Taxi edit").getJSONArray("bill_vats").getJSONObject(0).getLong("id"));

        // Hands the detail screen's result to the list as if the screen had returned, so the list
        // refreshes that row.
        shadowOf(bills).receiveResult(opened, shadowOf(detail).getResultCode(), null);
        waitFor(() -> rowOf(bills, "Taxi edit") >= 0 && ((Bill) listOf(bills).getItemAtPosition(rowOf(bills, "Taxi edit"))).getAmount() == 45.3);
    }

    @Test
    public void deletingFromTheListRemovesItThere() throws Exception {
        saveAndSync(newCameraReceipt("Parking delete", "7.00"));
        BillListActivity bills = openList();
        BillDetailActivity detail = openRow(bills, "Parking delete");
        shadowOf(detail).clickMenuItem(R.id.actionEdit);
        detail.findViewById(R.id.txtRemoveExpense).performClick();
        ShadowLooper.idleMainLooper();
        // idleMainLooper runs the pending fragment transaction; without it the "MessageDialog"
        // fragment could not be found yet.
        DialogFragment confirm = (DialogFragment) detail.getFragmentManager().findFragmentByTag("MessageDialog");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(detail::isFinishing);
        assertEquals(BillListActivity.RESULT_DELETE, shadowOf(detail).getResultCode());
        // Checked at once without waitFor, so the delete must have reached the server by the time
        // the screen finishes.
        assertNull(find(server.expenses(), "Parking delete"));

        // peekNextStartedActivity gives the intent the list used to open the row, which openRow
        // only peeked at and did not consume.
        shadowOf(bills).receiveResult(shadowOf(bills).peekNextStartedActivity(), BillListActivity.RESULT_DELETE, null);
        waitFor(() -> rowOf(bills, "Parking delete") < 0);
    }

    @Test
    public void cancelledPhotoClosesTheNewExpenseAndRequiredFieldsStopTheSave() throws Exception {
        BillDetailActivity cancelled = addFromHome(1);
        // Cancelling the first photo of a new expense must close the screen.
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());

        // An empty description together with the "None" category must raise both validation
        // toasts.
        BillDetailActivity detail = newCameraReceipt("", "10.00");
        pickCategory(detail, "None");
        // Cleared so the null check at the end sees only services started by this save.
        shadowOf(app).clearStartedServices();
        shadowOf(detail).clickMenuItem(R.id.actionSave);
        assertTrue(ShadowToast.showedToast("Please enter a description"));
        assertTrue(ShadowToast.showedToast("Select a category"));
        assertFalse(detail.isFinishing());
        // The failed save must queue nothing for upload and start no sync.
        assertTrue(BillDAO.getBillsForUpload().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void severalVatRatesComeFromTheVatList() throws Exception {
        BillDetailActivity detail = newCameraReceipt("Dinner vat list", "90.80");
        detail.findViewById(R.id.vatPanel).performClick();
        ShadowLooper.idleMainLooper();
        // Item 3 opens VatListActivity for several rates instead of applying one fixed rate.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        VatListActivity vats = startedForResult(detail, VatListActivity.class);
        ListView rows = vats.findViewById(R.id.listVat);
        ((EditText) rows.getChildAt(1).findViewById(R.id.editVatAmount)).setText("4.50");
        ((EditText) rows.getChildAt(2).findViewById(R.id.editVatAmount)).setText("6.30");
        // Amounts 4.50 and 6.30 were entered in rows 1 and 2, so the screen expects 4.50 + 6.30 =
        // 10.80, and a title naming only those rows' rates, 9% and 21%.
        shadowOf(vats).clickMenuItem(R.id.actionSave);
        // Passes the VAT list's result code and intent back to the detail screen.
        returnResult(detail, vats);
        assertEquals("10.80", text(detail, R.id.txtVat));
        assertEquals("VAT(9%, 21%)", text(detail, R.id.txtVatTitle));

        saveAndSync(detail);
        JSONArray billVats = onServer("Dinner vat list").getJSONArray("bill_vats");
        assertEquals(2, billVats.length());
        // The server keeps the two lines in the order they were entered.
        assertEquals(List.of(4.5, 6.3), List.of(billVats.getJSONObject(0).getDouble("amount"), billVats.getJSONObject(1).getDouble("amount")));

        BillDetailActivity opened = openRow(openList(), "Dinner vat list");
        assertEquals("10.80", text(opened, R.id.txtVat));
        shadowOf(opened).clickMenuItem(R.id.actionEdit);
        // Saving again without changes must not duplicate or drop the two VAT lines.
        saveAndSync(opened);
        assertEquals(2, onServer("Dinner vat list").getJSONArray("bill_vats").length());
    }

    @Test
    public void legacyModeListShowsItsRowsAndOpensAnExpense() throws Exception {
        saveAndSync(newCameraReceipt("Legacy lunch", "12.00"));
        // Enables legacy mode in the stored user; Preferences.setup saves it, and the list opened
        // afterwards picks it up.
        User user = Preferences.getUser(app);
        user.getSettings().setLegacyModeEnabled(true);
        Preferences.setup(app, user);

        BillListActivity bills = openList();
        waitFor(() -> rowOf(bills, "Legacy lunch") >= 0);
        assertTrue(listOf(bills).getAdapter() instanceof LegacyModeBillAdapter);
        // In legacy mode the action bar has no report-filter drop-down.
        assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, bills.getActionBar().getNavigationMode());
        assertEquals("12.00", text(openRow(bills, "Legacy lunch"), R.id.inputTotal));
    }

    @Test
    public void reportModeFiltersAndPaging() throws Exception {
        // Logs in directly over HTTP; the Authorization response header is the token for the posts
        // below.
        String token = connect("api/login", null, "username=" + TestServer.USERNAME + "&password=" + TestServer.PASSWORD)
                .getHeaderField("Authorization");
        long open = post(token, "reports", "report", new JSONObject().put("name", "Open report").put("hash", "open-report")).getLong("id");
        long sent = post(token, "reports", "report", new JSONObject().put("name", "Sent report").put("hash", "sent-report")).getLong("id");
        // Days 1 to 26 give "Open 1" the oldest date and "Open 26" the newest.
        for (int i = 1; i <= 26; i++) {
            post(token, "expenses", "expense", expense("Open " + i, i).put("report_id", open));
        }
        post(token, "expenses", "expense", expense("Sent 1", 1).put("report_id", sent));
        // Submitting moves "Sent 1" out of the open reports.
        post(token, "reports/" + sent + "/submit", "form", new JSONObject());
        // Without report_id this expense belongs to no report.
        post(token, "expenses", "expense", expense("Loose 1", 1));

        // The default list shows only expenses without a report: "Loose 1" is there, and neither
        // report's expenses are.
        BillListActivity bills = openList();
        waitFor(() -> rowOf(bills, "Loose 1") >= 0);
        assertEquals(-1, rowOf(bills, "Open 26"));
        assertEquals(-1, rowOf(bills, "Sent 1"));
        ListView list = listOf(bills);
        // Posted after the list loaded, so it can only appear after a pull-to-refresh.
        post(token, "expenses", "expense", expense("Loose 2", 2));
        // Waits for the first load's refresh to end, so the drag below starts a new one.
        waitFor(() -> !PullToRefreshAttacher.get(bills).isRefreshing());
        long now = SystemClock.uptimeMillis();
        // A drag from near the top down half the list's height is what the pull-to-refresh
        // attacher reacts to.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 50, list.getHeight() / 2f, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, 50, list.getHeight() / 2f, 0));
        waitFor(() -> rowOf(bills, "Loose 2") >= 0);

        // Filter 1 shows open reports' expenses. With a page size of 25 and newest first, 26
        // expenses leave only "Open 1" unloaded (26 - 25 = 1).
        bills.getActionBar().setSelectedNavigationItem(1);
        waitFor(() -> rowOf(bills, "Open 26") >= 0);
        assertEquals(25, list.getCount());
        assertEquals(-1, rowOf(bills, "Open 1"));
        // Robolectric does not scroll by itself, so the test selects the last loaded row and calls
        // the list's own scroll listener, read from AbsListView's private field, with
        // SCROLL_STATE_IDLE to load the next page.
        list.setSelection(24);
        ShadowLooper.idleMainLooper();
        Field scroll = AbsListView.class.getDeclaredField("mOnScrollListener");
        scroll.setAccessible(true);
        ((AbsListView.OnScrollListener) scroll.get(list)).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> rowOf(bills, "Open 1") >= 0);
        assertTrue(list.getCount() > 25); // other tests' unsubmitted expenses may be on the server too

        // Filter 2 shows submitted reports' expenses only.
        bills.getActionBar().setSelectedNavigationItem(2);
        waitFor(() -> rowOf(bills, "Sent 1") >= 0);
        assertEquals(-1, rowOf(bills, "Open 26"));
    }

    @Test
    public void aPhotoTakenWhileTheScreenWasRecreatedIsKept() throws Exception {
        home().findViewById(R.id.btnAddBill).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The controller is kept so the screen can be recreated before the camera result arrives.
        ActivityController<BillDetailActivity> screen = Robolectric.buildActivity(BillDetailActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Intent camera = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        // Writes the photo where the camera was told to, as a real camera would.
        writeJpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        // Recreation happens after the camera started but before its result, as when the device
        // rotates during capture.
        BillDetailActivity detail = screen.recreate().get();
        // Drains every request the recreated screen started; none may be a second camera capture.
        for (IntentForResult again; (again = shadowOf(detail).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals("the camera is asked once", MediaStore.ACTION_IMAGE_CAPTURE, again.intent.getAction());
        }
        // The result comes with no data, so the recreated screen must still know the output file
        // from before recreation.
        shadowOf(detail).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(() -> ((ViewGroup) detail.findViewById(R.id.imageHolder)).getChildCount() == 1);
    }

    @Test
    public void theVatPickerShownWhileTheScreenIsRecreatedStillPicks() {
        home();
        // Opened directly with EXTRAS_MODE 3, as home does, but without an image request extra, so
        // no photo is asked for.
        ActivityController<BillDetailActivity> screen = Robolectric.buildActivity(BillDetailActivity.class,
                new Intent(app, BillDetailActivity.class).putExtra("EXTRAS_MODE", 3)).setup();
        ((EditText) screen.get().findViewById(R.id.inputTotal)).setText("121");
        screen.get().findViewById(R.id.vatPanel).performClick();
        ShadowLooper.idleMainLooper();
        // The VAT dialog was shown by the old screen; clicking it after recreation must still set
        // the VAT on the new one.
        BillDetailActivity detail = screen.recreate().get();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("21.00", text(detail, R.id.txtVat));
    }

    @Test
    public void aTurnedPhotoFromTheGalleryIsSavedUpright() throws Exception {
        BillDetailActivity detail = addFromHome(1);
        Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
        // Tells MediaScanner.query which file the content uri below resolves to.
        MediaScanner.picked = new File(app.getCacheDir(), "turned.jpg");
        writeJpeg(MediaScanner.picked);
        ExifInterface exif = new ExifInterface(MediaScanner.picked.getPath());
        // Tags the 40 by 30 image as rotated 90 degrees.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // A content uri, not a file uri, so the app has to resolve the path through MediaScanner.
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        waitFor(() -> ((ViewGroup) detail.findViewById(R.id.imageHolder)).getChildCount() == 1);

        ((ViewGroup) detail.findViewById(R.id.imageHolder)).getChildAt(0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Bitmap saved = BitmapFactory.decodeFile(shadowOf(app).getNextStartedActivity().getStringExtra("EXTRAS_FILE"));
        // 30 wide and 40 high: the stored 40 by 30 bitmap was turned to match its EXIF
        // orientation.
        assertEquals(30, saved.getWidth());
        assertEquals(40, saved.getHeight());
    }

    @Test
    public void offlineEveryUploadedPhotoGetsItsThumbnail() throws Exception {
        BillDetailActivity detail = newCameraReceipt("Two photos", "20.00");
        detail.findViewById(R.id.imgAddPhoto).performClick();
        // Item 1 of the add-photo dialog chooses a second photo from the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        File photo = new File(app.getCacheDir(), "second.jpg");
        writeJpeg(photo);
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitFor(() -> ((ViewGroup) detail.findViewById(R.id.imageHolder)).getChildCount() == 2);
        saveAndSync(detail);
        assertEquals(2, onServer("Two photos").getJSONArray("resources").length());

        BillListActivity bills = openList();
        waitFor(() -> rowOf(bills, "Two photos") >= 0);
        // With no active network, opening the expense must still show a thumbnail for each of its
        // two uploaded photos.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(2, ((ViewGroup) openRow(bills, "Two photos").findViewById(R.id.imageHolder)).getChildCount());
    }

    // ---- the screens ----

    private MainActivity home() {
        // TestServer.logIn supplies the intent that starts home as a logged-in user.
        if (main == null) main = Robolectric.buildActivity(MainActivity.class, TestServer.logIn()).setup().get();
        return main;
    }

    /** Home's "Add expense" dialog: item 0 takes a photo, item 1 chooses one. */
    private BillDetailActivity addFromHome(int item) {
        home().findViewById(R.id.btnAddBill).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(BillDetailActivity.class.getName(), start.getComponent().getClassName());
        assertEquals(3, start.getIntExtra("EXTRAS_MODE", 0));
        // Request code 2000 means the camera and 1000 the gallery.
        assertEquals(item == 0 ? 2000 : 1000, start.getIntExtra("EXTRAS_REQUEST_IMAGE", 0));
        return Robolectric.buildActivity(BillDetailActivity.class, start).setup().get();
    }

    /** Adds an expense on a photo the camera wrote where it was told to. */
    private BillDetailActivity newCameraReceipt(String description, String total) throws Exception {
        BillDetailActivity detail = addFromHome(0);
        Intent camera = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera's EXTRA_OUTPUT uri is a file uri here, so its path is where the photo must be
        // written.
        writeJpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(detail).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(() -> ((ViewGroup) detail.findViewById(R.id.imageHolder)).getChildCount() == 1);
        ((EditText) detail.findViewById(R.id.inputDescription)).setText(description);
        ((EditText) detail.findViewById(R.id.inputTotal)).setText(total);
        return detail;
    }

    /** Saves, then runs the sync the screen started; returns the intent that opened the screen. */
    private Intent saveAndSync(BillDetailActivity detail) {
        // Cleared so any service seen after the save was started by this save.
        shadowOf(app).clearStartedServices();
        shadowOf(detail).clickMenuItem(R.id.actionSave);
        // The screen must report RESULT_SAVED before the sync runs.
        assertEquals(BillListActivity.RESULT_SAVED, shadowOf(detail).getResultCode());
        assertEquals(SyncDataService.State.UPLOAD_SUCCESS, TestServer.runSync());
        return detail.getIntent();
    }

    private void pickCategory(BillDetailActivity detail, String name) {
        detail.findViewById(R.id.categoryHolder).performClick();
        pick(detail, SettingsListActivity.class, R.id.list, item -> ((SettingsItem) item).getData().getName().equals(name));
        assertEquals(name, text(detail, R.id.txtCategory));
    }

    /** Clicks the first row the pick list started for a result shows that matches, and hands its result back. */
    private <T extends Activity> void pick(Activity detail, Class<T> cls, int listId, Predicate<Object> which) {
        T picker = startedForResult(detail, cls);
        ListView list = picker.findViewById(listId);
        // Keeps testing rows until a click on a matching row finishes the picker; the loop has no
        // other exit.
        for (int i = 0; !picker.isFinishing(); i++) {
            if (which.test(list.getItemAtPosition(i))) list.performItemClick(null, i, 0);
        }
        returnResult(detail, picker);
    }

    private <T extends Activity> T startedForResult(Activity from, Class<T> cls) {
        // Peeks rather than takes, so returnResult can later take the same intent with
        // getNextStartedActivityForResult.
        Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void returnResult(Activity to, Activity from) {
        // Takes the request intent that startedForResult only peeked at and answers it with the
        // picker's result.
        shadowOf(to).receiveResult(shadowOf(to).getNextStartedActivityForResult().intent,
                shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    private BillListActivity openList() {
        home().findViewById(R.id.btnExpenses).performClick();
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(BillListActivity.class.getName(), start.getComponent().getClassName());
        return Robolectric.buildActivity(BillListActivity.class, start).setup().get();
    }

    private BillDetailActivity openRow(BillListActivity bills, String description) {
        waitFor(() -> rowOf(bills, description) >= 0);
        listOf(bills).performItemClick(null, rowOf(bills, description), 0);
        Intent open = shadowOf(bills).peekNextStartedActivityForResult().intent;
        // Rows open in mode 1, the read-only view.
        assertEquals(1, open.getIntExtra("EXTRAS_MODE", 0));
        return Robolectric.buildActivity(BillDetailActivity.class, open).setup().get();
    }

    private static ListView listOf(BillListActivity bills) {
        return bills.findViewById(R.id.listView);
    }

    private static int rowOf(BillListActivity bills, String description) {
        ListView list = listOf(bills);
        for (int i = 0; i < list.getCount(); i++) {
            // Compares descriptions of the Bill items the adapter holds; -1 means no row matches
            // yet.
            if (description.equals(((Bill) list.getItemAtPosition(i)).getDescription())) return i;
        }
        return -1;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void writeJpeg(File file) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            // 40 wide and 30 high, the size the orientation test expects to see turned.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    // ---- the server ----

    private JSONObject onServer(String description) {
        // A one-element array so the lambda can hand the found expense out.
        JSONObject[] found = new JSONObject[1];
        waitFor(() -> (found[0] = find(server.expenses(), description)) != null);
        return found[0];
    }

    private static JSONObject find(JSONArray expenses, String description) {
        for (int i = 0; i < expenses.length(); i++) {
            // optString gives "" for an expense without a description, so such rows never match.
            if (description.equals(expenses.optJSONObject(i).optString("description"))) return expenses.optJSONObject(i);
        }
        return null;
    }

    private static JSONObject expense(String description, int day) throws Exception {
        return new JSONObject().put("description", description).put("amount", 10).put("currency", "EUR").put("type", 0)
                .put("expense_date", String.format("2026-03-%02dT10:00:00+01:00", day));
    }

    /** Posts {key: body} in the tests' organization; returns what the server answers under path. */
    private static JSONObject post(String token, String path, String key, JSONObject body) throws Exception {
        HttpURLConnection c = connect("api/v4/organizations/4/" + path, token, new JSONObject().put(key, body).toString());
        JSONObject answer = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // Unwraps the reply when it holds an object under the path's name, such as "reports"; any
        // other reply is returned whole.
        return answer.has(path) ? answer.getJSONObject(path) : answer;
    }

    private static HttpURLConnection connect(String path, String token, String body) throws Exception {
        // The server's host and port come from the declaree.host system property.
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + System.getProperty("declaree.host") + "/" + path).openConnection();
        // Enables a request body, which HttpURLConnection sends as a POST.
        c.setDoOutput(true);
        if (token != null) c.setRequestProperty("Authorization", token);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // Reading the response code sends the request; any status other than 200 fails the test
        // here.
        assertEquals(200, c.getResponseCode());
        return c;
    }

    /**
     * The device's media store as far as a camera intent needs it: starting one with a file
     * output asks it to scan the file (arg) into a uri, here the file's own. It also gives the file
     * of a photo picked from the gallery as a content uri.
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Answers with the file's own uri under EXTRA_STREAM, so the scanned file keeps its
            // path.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        /**
         * Static, so it keeps the last test's file; it has to be set before a content uri is
         * picked.
         */
        static File picked;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor row = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            // Every query, whatever the uri, returns one row holding picked's path in the DATA
            // column.
            row.addRow(new Object[]{picked.getPath()});
            return row;
        }

        /**
         * Returning true marks the provider as loaded.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
