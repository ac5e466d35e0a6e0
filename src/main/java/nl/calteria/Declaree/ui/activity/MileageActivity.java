/*
 * Lets the user add, view or edit a mileage expense: a distance priced by a mileage rate, with one
 * or more dates, tags, category, report and billable flag. onCreate reads the mode, builds the
 * form with defaults and, in view mode, swaps in the bill from the extras and disables the fields;
 * the Edit action turns them back on. Distance and dates come back through onActivityResult from
 * DistanceActivity and DatePickerActivity, and picking a rate converts the stored distance to the
 * rate's unit and reprices it. Saving validates the form and writes one bill per picked date
 * before uploading and finishing. mBill, mMode and mPickedDates carry the state between these
 * steps.
 */
package nl.calteria.Declaree.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import nl.calteria.Declaree.Preferences;
import nl.calteria.Declaree.R;
import nl.calteria.Declaree.db.dao.BillDAO;
import nl.calteria.Declaree.db.dao.ReportDAO;
import nl.calteria.Declaree.model.data.Report;
import nl.calteria.Declaree.model.data.Settings;
import nl.calteria.Declaree.model.data.User;
import nl.calteria.Declaree.model.data.bill.Bill;
import nl.calteria.Declaree.model.data.bill.Category;
import nl.calteria.Declaree.model.data.bill.Location;
import nl.calteria.Declaree.model.data.bill.MileageRate;
import nl.calteria.Declaree.model.data.bill.SettingsItemComparator;
import nl.calteria.Declaree.model.data.bill.Tag;
import nl.calteria.Declaree.model.data.bill.Units;
import nl.calteria.Declaree.ui.activity.util.SettingsListHelper;
import nl.calteria.Declaree.ui.dialog.MessageDialog;
import nl.calteria.Declaree.ui.view.WarningsInitializer;
import nl.calteria.Declaree.utils.KeyboardUtils;
import nl.calteria.Declaree.utils.NetworkUtils;
import nl.calteria.Declaree.utils.SpanToast;
import nl.calteria.Declaree.utils.SpanUtils;
import nl.calteria.Declaree.utils.log.L;

public class MileageActivity extends BaseExpenseActivity
        implements View.OnClickListener, DatePickerDialog.OnDateSetListener,
        MessageDialog.MessageDialogListener {

    /**
     * Keys shared with DistanceActivity: handleDistanceClick sends them and handleOnActivityResult
     * reads the same keys from the returned intent.
     */
    public static final String EXTRA_DISTANCE = "extra_distance";
    public static final String EXTRA_LOCATIONS = "extra_locations";
    public static final String EXTRA_ROUNDTRIP = "extra_roundtrip";
    public static final String EXTRA_UNIT = "extra_unit";
    /**
     * onActivityResult uses this code to tell date-picker results apart from DistanceActivity
     * results.
     */
    public static final int REQUEST_DATE_PICKER = 3344;

    /**
     * Epoch-millis dates to save, one bill per entry. Only year, month and day are used (see
     * setBillExpenseDate). initDateView seeds it with the initial date, and initViewMode replaces
     * that with the stored bill's date.
     */
    private List<Long> mPickedDates = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The guard stops a recreated activity from setting up Crashlytics a second time.
        if (!Fabric.isInitialized()) {
            Crashlytics crashlyticsKit = new Crashlytics.Builder()
                    .core(new CrashlyticsCore.Builder().disabled(false).build())
                    .build();

            Fabric.with(this, crashlyticsKit);
        }

        setContentView(R.layout.ac_mileage);
        // Sets mMode, which the view-mode check below and the menu and save logic depend on.
        handleExtras();
        initActionBar();
        initView();

        // initView has already put defaults on a new bill. initViewMode then replaces mBill with
        // the bill from the extras, so those defaults never reach a viewed bill.
        if (mMode == MODE_VIEW) {
            initViewMode();
        }
    }

    @Override
    protected SettingsListHelper onCreateSettingsListHelper() {
        // Binds the settings helper to the mileage bill type, so the tag, category and rate lists
        // it serves belong to mileage expenses.
        return new SettingsListHelper(this, SettingsListActivity.BILL_TYPE_MILEAGE_EXPENSE);
    }

    @Override
    public void onMileageRate(SettingsListHelper settingsListHelper, MileageRate selectedMileageRate) {
        // An empty selection is ignored, so the bill keeps its current rate, distance and amount.
        if (!MileageRate.isEmpty(selectedMileageRate)) {
            updateMileageRate(selectedMileageRate);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        KeyboardUtils.hideKeyboard(this);
    }

    /**
     * Handle results of started activities
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled result or missing data leaves the form and mPickedDates unchanged.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == DistanceActivity.REQUEST_CODE) {
                handleOnActivityResult(data);
            } else if (requestCode == REQUEST_DATE_PICKER) {
                // The returned list replaces the earlier selection completely. More than one date
                // shows the MULTIPLE text, none clears the field, and exactly one shows that date
                // formatted.
                mPickedDates = DatePickerActivity.getResult(data);
                int pickedDatesCount = mPickedDates.size();

                if (pickedDatesCount > 1) {
                    updateDateView(getString(R.string.MULTIPLE));
                } else if (pickedDatesCount == 0) {
                    updateDateView("");
                } else {
                    updateDateView(mPickedDates.get(0));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean isShow;

        // An expired user or a bill that cannot be edited gets no Save or Edit item, only what the
        // superclass adds. Otherwise add and edit modes show Save and view mode shows Edit.
        User user = Preferences.getUser(this);

        if (user.isExpired()) {
            isShow = super.onPrepareOptionsMenu(menu);
        } else if (!mBill.canEdit()) {
            isShow = super.onPrepareOptionsMenu(menu);
        } else {
            MenuInflater inflater = getMenuInflater();
            if (mMode == MODE_EDIT || mMode == MODE_ADD) {
                inflater.inflate(R.menu.menu_save, menu);
            } else if (mMode == MODE_VIEW) {
                inflater.inflate(R.menu.menu_edit, menu);
            }
            isShow = super.onPrepareOptionsMenu(menu);
        }
        return isShow;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Returns false for ids not listed here so other handlers can still process them.
        boolean isHandled = true;

        switch (id) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // The Up button just closes the screen and discards unsaved input.
                finish();
                break;

            case R.id.actionEdit:
                // invalidateOptionsMenu makes onPrepareOptionsMenu run again now that mMode is
                // MODE_EDIT, so the Save item is inflated.
                initEditMode();
                invalidateOptionsMenu();
                break;

            case R.id.actionSave:
                handleSavedClick();
                break;

            default:
                isHandled = false;
        }

        return isHandled;
    }

    /**
     * Listener for onClick events
     *
     * @param v in view
     */
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.txtRemoveExpense:
                handleRemoveExpenseClick();
                break;

            case R.id.txtDate:
                // Passes the current selection to the picker; the result replaces mPickedDates in
                // onActivityResult.
                DatePickerActivity.startForResult(this, REQUEST_DATE_PICKER, mPickedDates);
                break;

            case R.id.distanceHolder:
                handleDistanceClick();
                break;

            case R.id.linMileageRate:
                // Opens the settings list in mileage-rate mode for the mileage bill type, under
                // the helper's request code rather than one handled in this class's
                // onActivityResult.
                SettingsListActivity.startForResult(this, SettingsListHelper.REQUEST_CODE, SettingsListActivity.MODE_MILEAGE_RATE,
                        SettingsListActivity.BILL_TYPE_MILEAGE_EXPENSE);
                break;
        }
    }

    // =================================================================================================================
    // Methods for/from SuperClass/Interface
    // =================================================================================================================

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Only the label changes here; mPickedDates and mBill are left as they are.
        updateDateView(year, monthOfYear, dayOfMonth);
    }

    private void updateDateView(final long time) {
        // Splits the millis into year, month and day in the default time zone, then reuses the
        // formatting overload.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        updateDateView(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Used for the multiple-dates and no-date texts, which are not dates and so are shown as
     * given.
     */
    private void updateDateView(final String text) {
        TextView txtDate = findViewById(R.id.txtDate);
        txtDate.setText(text);
    }

    @Override
    protected void updateDateView(final int year,
                                  final int monthOfYear,
                                  final int dayOfMonth) {
        // getInstance starts at the current moment and only the date fields are replaced.
        // monthOfYear is zero-based, as DatePicker and Calendar both use.
        Calendar calendar = Calendar.getInstance();

        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        // Update view
        TextView txtDate = findViewById(R.id.txtDate);
        txtDate.setText(dateFormat.format(calendar.getTime()));
    }

    @Override
    public void onPositiveButtonClick(MessageDialog dialog) {
        // Dismissing with state loss allowed keeps the callback from failing if the activity state
        // has already been saved.
        dialog.dismissAllowingStateLoss();
        // Only the delete confirmation deletes; the OK of any other dialog just closes it.
        if (dialog.getActionId() == ACTION_REMOVE_EXPENSE) {
            handleDeleteBill();
        }
    }

    @Override
    public void onNegativeButtonClick(MessageDialog dialog) {
        dialog.dismissAllowingStateLoss();
    }

    /**
     * Init actionbar view
     */
    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        // The Up arrow sends android.R.id.home, which onOptionsItemSelected handles by finishing.
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(SpanUtils.createSizeSpan(this, R.string.mileage_axpense, R.dimen.text_big));
    }

    /**
     * Initialize view
     */
    private void initView() {
        // The type is set first so every bill saved from this screen, new or extra-date copies, is
        // a mileage expense.
        mBill.setType(SettingsListActivity.BILL_TYPE_MILEAGE_EXPENSE);

        KeyboardUtils.hideKeyboard(this);
        findViewById(R.id.distanceHolder).setOnClickListener(this);
        findViewById(R.id.txtDate).setOnClickListener(this);
        findViewById(R.id.txtRemoveExpense).setOnClickListener(this);
        findViewById(R.id.txtDate).setOnClickListener(this);

        initDateView();

        // The helper's initial tag and category go onto the bill. The user's default tags below
        // overwrite them when present.
        mBill.setTag1(getSettingsListHelper().initTagView());
        mBill.setCategory(getSettingsListHelper().initCategoryView());

        Settings settings = mUser.getSettings();

        // Setting default project
        Tag tag1 = Preferences.getDefaultTag1(this, mUser);
        if (!Tag.isEmpty(tag1)) {
            getSettingsListHelper().updateTagView(tag1);
            mBill.setTag1(tag1);
        }

        Tag tag2 = Preferences.getDefaultTag2(this, mUser);
        if (!Tag.isEmpty(tag2)) {
            getSettingsListHelper().updateTagView(tag2);
            mBill.setTag2(tag2);
        }

        // Legacy mode hides the reports row; the report view is also only set up when
        // mIsLegacyModeEnabled is false.
        if (settings.isLegacyModeEnabled()) {
            findViewById(R.id.reportsHolder).setVisibility(View.GONE);
            findViewById(R.id.dividerReports).setVisibility(View.GONE);
        }

        // With billable disabled the panel is hidden; otherwise its title comes from the user's
        // billable label setting.
        if (!mUser.isBillableEnabled()) {
            findViewById(R.id.panelBillable).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.txtBillableTitle)).setText(mUser.getSettings().getBillableLabel());
        }

        // Runs after the category setup, because picking a default rate can replace the category
        // through updateCategory.
        initMileageRates();

        if (!mIsLegacyModeEnabled) {
            initReportView();
        }
    }

    /**
     * Picks the first rate after sorting as the default. The rate row is hidden when there are
     * zero or one rates, since there is nothing to choose. With no rates the bill keeps no rate,
     * and handleOnActivityResult then prices distance at 0.
     */
    private void initMileageRates() {
        View linMileageRate = findViewById(R.id.linMileageRate);
        linMileageRate.setOnClickListener(this);

        List<MileageRate> mileageRates = mUser.getMileageRates();
        // Sorts the returned list in place with SettingsItemComparator, so index 0 is the first
        // rate in that order.
        Collections.sort(mileageRates, new SettingsItemComparator());
        int mileageRateSize = mileageRates.size();

        if (mileageRateSize <= 1) {
            linMileageRate.setVisibility(View.GONE);
        }

        if (mileageRateSize != 0) {
            MileageRate mileageRate = mileageRates.get(0);
            updateMileageRate(mileageRate);
        }
    }

    /**
     * Converts the bill's distance from its current unit to the rate's unit, then prices it:
     * amount = distance * rate. With equal units, 12.5 at rate 0.20 gives 2.5, shown as "2.50".
     * The amount only goes to the text view; handleSavedClick reads it back from there through
     * obtainAmount.
     */
    private void updateMileageRate(MileageRate mileageRate) {
        mBill.setMileageRate(mileageRate);
        updateCategory(mileageRate);

        // convert distance to the rate's unit, calculate new amount
        int oldUnitId = mBill.getUnit();
        int newUnitId = mileageRate.getUnit();
        Units oldUnit = Units.valueOf(oldUnitId);
        Units newUnit = Units.valueOf(newUnitId);

        double oldDistance = mBill.getDistance();
        double distance = oldUnit.convertTo(oldDistance, newUnit);

        // multiply distance by rate
        double rate = mileageRate.getRate();
        double amount = distance * rate;
        // update amount, distance and unit
        updateDistanceAndAmountViews(newUnit, distance, amount);
        // Unit and distance are stored after conversion, so the next rate change converts from
        // this rate's unit and not from the old one.
        mBill.setUnit(newUnitId);
        mBill.setDistance(distance);

        TextView txtMileageRate = findViewById(R.id.txtMileageRate);
        txtMileageRate.setText(mileageRate.getName());
    }

    private void updateDistanceAndAmountViews(Units newUnit, double distance, double amount) {
        TextView txtDistance = findViewById(R.id.txtDistance);

        // Two decimals with grouping, using the default locale's separators, which obtainAmount
        // and isFieldsValid parse back with the same locale. For example 1234.5 becomes "1,234.50"
        // in an English locale.
        DecimalFormat df = new DecimalFormat("#,##0.00");
        // The unit name follows a space. NumberFormat.parse stops at the first character it cannot
        // read, so "12.50" plus the suffix parses back as 12.5.
        String distanceStr = df.format(distance) + " " + newUnit.getUnitShortName();
        txtDistance.setText(distanceStr);

        TextView txtAmount = findViewById(R.id.txtAmount);
        String amountStr = df.format(amount);
        txtAmount.setText(amountStr);
    }

    /**
     * Category precedence: the rate's own category, then the user's default mileage category. If
     * both are empty the view shows None and the bill's category is left unchanged.
     */
    private void updateCategory(MileageRate mileageRate) {
        Category category = mileageRate.getCategory();

        if (!Category.isEmpty(category)) {
            mBill.setCategory(category);
            updateCategoryView(category.getName());
        } else {
            category = mUser.getSettings().getDefaultMileageCategory();

            if (!Category.isEmpty(category)) {
                mBill.setCategory(category);
                updateCategoryView(category.getName());
            } else {
                updateCategoryView(getString(R.string.None));
            }
        }
    }

    @Override
    protected Calendar initDateView() {
        // The superclass's initial date becomes the first picked date, so a save with no picker
        // interaction still stores one bill.
        Calendar cal = super.initDateView();
        mPickedDates.add(cal.getTimeInMillis());

        return cal;
    }

    /**
     * Handle extras passed in the intent
     */
    private void handleExtras() {
        // Without the extra the screen opens in view mode, which expects a bill in the extras.
        mMode = getIntent().getIntExtra("EXTRAS_MODE", MODE_VIEW);
    }

    /**
     * Locations, distance and roundtrip are sent only when the bill already has locations; the
     * unit and mode are always sent.
     */
    private void handleDistanceClick() {
        Intent intent = new Intent(this, DistanceActivity.class);
        intent.putExtra("extra_mode", mMode);

        if (mBill != null) {
            if (mBill.getLocationList() != null && !mBill.getLocationList().isEmpty()) {
                intent.putParcelableArrayListExtra(EXTRA_LOCATIONS, (ArrayList<? extends Parcelable>) mBill.getLocationList());
                intent.putExtra(EXTRA_DISTANCE, mBill.getDistance());
                intent.putExtra(EXTRA_ROUNDTRIP, mBill.isRoundtrip());
            }
        }

        intent.putExtra(EXTRA_UNIT, mBill.getUnit());

        startActivityForResult(intent, DistanceActivity.REQUEST_CODE);
    }

    private void initViewMode() {
        // The bill from the extras replaces the one initView prepared.
        mBill = getBillFromExtras();

        // The report is loaded by id only outside legacy mode and only for a positive report id.
        if (!mIsLegacyModeEnabled && mBill.getReportId() > 0) {
            Report report = ReportDAO.getReportById(mBill.getReportId());
            mBill.setReport(report);
        }

        // add warnings if any
        WarningsInitializer warningView = new WarningsInitializer(getBaseContext());
        warningView.addWarnings(mBill.getComment(),
                mBill.getViolations(),
                (ViewGroup) findViewById(R.id.linMain));

        EditText etDescription = findViewById(R.id.inputDescription);
        etDescription.setText(mBill.getDescription());
        etDescription.setEnabled(false);

        // Date of expense
        long currentDate = mBill.getExpenseDate();
        // The single pick becomes the stored bill's date, replacing the one initDateView added, so
        // a later save keeps the bill's own date.
        mPickedDates.clear();
        mPickedDates.add(currentDate);
        String dateOfExpense = dateFormat.format(currentDate);
        TextView textViewDate = findViewById(R.id.txtDate);
        textViewDate.setClickable(false);
        textViewDate.setText(dateOfExpense);

        if (!Tag.isEmpty(mBill.getTag1())) {
            getSettingsListHelper().updateTagView(mBill.getTag1());
        }

        if (!Tag.isEmpty(mBill.getTag2())) {
            getSettingsListHelper().updateTagView(mBill.getTag2());
        }

        if (!Category.isEmpty(mBill.getCategory())) {
            updateCategoryView(mBill.getCategory().getName());
        } else {
            updateCategoryView(getString(R.string.None));
        }

        View linMileageRate = findViewById(R.id.linMileageRate);
        linMileageRate.setEnabled(false);

        MileageRate mileageRate = mBill.getMileageRate();
        TextView textViewMileageRate = findViewById(R.id.txtMileageRate);

        // A bill without a rate hides the rate row and shows None.
        if (MileageRate.isEmpty(mileageRate)) {
            linMileageRate.setVisibility(View.GONE);
            textViewMileageRate.setText(getString(R.string.None));
        } else {
            textViewMileageRate.setText(mileageRate.getName());
        }

        // Shows the stored amount as saved rather than recomputing it from the current rate.
        Units unit = Units.valueOf(mBill.getUnit());
        updateDistanceAndAmountViews(unit, mBill.getDistance(), mBill.getAmount());

        // Disable UI elements in view mode
        findViewById(R.id.txtDate).setEnabled(false);
        findViewById(R.id.tagsHolder).setEnabled(false);
        findViewById(R.id.categoryHolder).setEnabled(false);
        findViewById(R.id.reportsHolder).setEnabled(false);
        findViewById(R.id.distanceHolder).setEnabled(false);
        findViewById(R.id.txtRemoveExpense).setVisibility(View.GONE);

        CheckBox cbBillable = findViewById(R.id.cbBillable);
        cbBillable.setChecked(mBill.isBillable());
        cbBillable.setEnabled(false);

        if (!mIsLegacyModeEnabled) {
            Report report = mBill.getReport();

            // A report that is null or has Report.UNKNOWN_ID is shown as None.
            if (report != null && report.getId() != Report.UNKNOWN_ID) {
                updateReportView(report.getName());
            } else {
                updateReportView(getString(R.string.None));
            }
        }
    }

    /**
     * Override mode from view to edit
     */
    private void initEditMode() {
        // Switching mMode makes the next save call BillDAO.update instead of adding a new bill.
        mMode = MODE_EDIT;

        if (mBill != null) {
            // copy current model state
            Bill.clone(mBill, mBill);
            // The report before editing is kept in mOldBillReport before any field can change it.
            mOldBillReport = mBill.getReport();
        }

        TextView txtDate = findViewById(R.id.txtDate);
        txtDate.setClickable(true);

        View linMileageRate = findViewById(R.id.linMileageRate);
        linMileageRate.setEnabled(true);
        // The rate row is made visible even if view mode hid it because the bill had no rate.
        linMileageRate.setVisibility(View.VISIBLE);

        findViewById(R.id.inputDescription).setEnabled(true);
        findViewById(R.id.txtDate).setEnabled(true);
        findViewById(R.id.tagsHolder).setEnabled(true);
        findViewById(R.id.categoryHolder).setEnabled(true);
        findViewById(R.id.reportsHolder).setEnabled(true);
        findViewById(R.id.distanceHolder).setEnabled(true);
        findViewById(R.id.cbBillable).setEnabled(true);

        // The remove option appears only when the bill's status is not in
        // Bill.NOT_DELETED_STATUSES; otherwise it stays hidden as view mode left it.
        List<Integer> NOT_DELETED_STATUSES = Arrays.asList(Bill.NOT_DELETED_STATUSES);

        // show the remove option only for statuses outside the not-deleted list
        if (!NOT_DELETED_STATUSES.contains(mBill.getStatus())) {
            findViewById(R.id.txtRemoveExpense).setVisibility(View.VISIBLE);
        }
    }

    private void handleOnActivityResult(Intent data) {
        // A missing distance extra reads as 0, which isFieldsValid then rejects as shorter than
        // 0.5.
        double distance = data.getDoubleExtra(EXTRA_DISTANCE, 0);
        boolean isRoundTrip = data.getBooleanExtra(EXTRA_ROUNDTRIP, false);
        List<Location> locations = data.getParcelableArrayListExtra(EXTRA_LOCATIONS);

        MileageRate mileageRate = mBill.getMileageRate();
        // The returned distance is priced in the current rate's unit, for example 15.0 at 0.21
        // gives 3.15. Without a rate it keeps the bill's unit and is priced at 0.
        boolean noRate = MileageRate.isEmpty(mileageRate);
        Units unit = Units.valueOf(noRate ? mBill.getUnit() : mileageRate.getUnit());
        double amount = noRate ? 0 : distance * mileageRate.getRate();

        updateDistanceAndAmountViews(unit, distance, amount);
        // Unlike updateMileageRate, this path also stores the amount on the bill. The location
        // list is replaced, not merged.
        mBill.setAmount(amount);
        mBill.setDistance(distance);
        mBill.setRoundtrip(isRoundTrip);
        mBill.setLocationList(locations);
    }

    private String obtainDescription() {
        EditText etDescription = findViewById(R.id.inputDescription);
        // Trimmed so spaces alone count as empty in the required-description check.
        return etDescription.getText().toString().trim();
    }

    /**
     * Reads the displayed, rounded amount, so the saved amount matches the two-decimal text. A
     * parse failure is logged and gives 0.
     */
    private double obtainAmount() {
        double money = 0;

        try {
            TextView txtAmount = findViewById(R.id.txtAmount);
            String amountStr = txtAmount.getText().toString().trim();
            // the amount is shown with locale grouping/decimal separators
            money = NumberFormat.getInstance(Locale.getDefault()).parse(amountStr).doubleValue();
        } catch (ParseException e) {
            L.d(e.toString());
        }

        return money;
    }

    private void showMessageDialog(String title, String message) {
        DialogFragment messageDialog = new MessageDialog.Builder()
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok))
                .build();

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(messageDialog, "MessageDialog");
        // commitAllowingStateLoss lets the dialog be added even after the activity state has been
        // saved.
        ft.commitAllowingStateLoss();
    }

    /**
     * Validate form/view values before saving
     *
     * @return Boolean true - values are valid
     */
    private boolean isFieldsValid() {
        // Check Description
        final Settings settings = mUser.getSettings();
        // Checks run in order and the first failure is reported: description (when required, empty
        // and then shorter than MIN_DESCRIPTION_CHAR), distance, project tag, category.
        String details = obtainDescription();

        if (settings.isDescriptionRequired()) {
            if (details.isEmpty()) {
                SpanToast.showText(this, R.string.Please_enter_description);
                return false;
            } else if (details.length() < MIN_DESCRIPTION_CHAR) {
                SpanToast.showText(this, R.string.Description_need_3_char);
                return false;
            }
        }

        //check distance >= 0.5
        NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
        TextView txtDistance = findViewById(R.id.txtDistance);
        String distanceStr = txtDistance.getText().toString().trim();
        double distance = 0;
        try {
            // The distance is parsed from the shown text, so its unit is whatever the current rate
            // or bill uses. Text that cannot be parsed leaves 0 and fails the check below.
            distance = format.parse(distanceStr).doubleValue();
        } catch (ParseException e) {
            L.v(e.toString());
        }

        if (distance < 0.5) {
            showMessageDialog(getString(R.string.distance_too_short),
                    getString(R.string.distance_should_be_0_5_at_least));
            return false;
        } else if (settings.isTagRequired() && Tag.isEmpty(mBill.getTag1())) {
            SpanToast.showText(this, R.string.Select_a_project);
            return false;
        } else if (settings.isCategoryRequired() && Category.isEmpty(mBill.getCategory())) {
            SpanToast.showText(this, R.string.Select_a_category);
            return false;
        }
        return true;
    }

    @SuppressWarnings("UnnecessaryReturnStatement")
    private void handleSavedClick() {
        // An invalid form keeps the activity open so the user can correct it.
        if (!isFieldsValid()) {
            return;
        }

        // Description, amount and billable flag are copied onto mBill once and then shared by
        // every bill saveBills writes.
        mBill.setDescription(obtainDescription());
        mBill.setAmount(obtainAmount());

        CheckBox cbBillable = findViewById(R.id.cbBillable);
        mBill.setIsBillable(cbBillable.isChecked());

        // Bills are stored locally before uploadData runs; RESULT_SAVED then tells the list screen
        // something was saved.
        saveBills();
        uploadData();
        setResult(BillListActivity.RESULT_SAVED);
        finish();
    }

    /**
     * mBill is reused for every date. The first date goes through editOrAddBill; each later date
     * gets a fresh id and hash and is saved as a new bill. For example, three dates in edit mode
     * update the original bill with the first date and add two new bills.
     */
    private void saveBills() {
        int counter = 0;

        for (Long time : mPickedDates) {
            setBillExpenseDate(time);

            if (counter == 0) {
                editOrAddBill();
            } else {
                addNewBill();
            }

            counter++;
        }
    }

    /**
     * Keeps the time of day of the bill's current expense date, or of now when that date is 0, and
     * replaces only the year, month and day. For example, a bill at 14:30 on the 3rd with the 10th
     * picked becomes 14:30 on the 10th.
     */
    private void setBillExpenseDate(Long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);

        Calendar expenseDateCalendar = Calendar.getInstance();
        long receiptDate = mBill.getExpenseDate() == 0 ? System.currentTimeMillis() : mBill.getExpenseDate();
        expenseDateCalendar.setTimeInMillis(receiptDate);
        expenseDateCalendar.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

        receiptDate = expenseDateCalendar.getTimeInMillis();
        mBill.setExpenseDate(receiptDate);
    }

    private void editOrAddBill() {
        // Add mode creates a new local record with a random hash and sync status 0. Edit mode
        // updates the record by id after marking it as updated if it was already synced. Any other
        // mode writes nothing.
        if (mMode == MODE_ADD) {
            Answers.getInstance().logCustom(new CustomEvent("Created Mileage Expense"));

            mBill.setId(Bill.createLocalId());
            mBill.setHash(UUID.randomUUID().toString());
            mBill.setSyncStatus(0);
            BillDAO.save(mBill);
        } else if (mMode == MODE_EDIT) {
            Answers.getInstance().logCustom(new CustomEvent("Updated Mileage Expense"));

            mBill.setSyncStatusToUpdatedIfSynced();
            BillDAO.update(mBill.getId(), mBill);
        }
    }

    private void addNewBill() {
        // A new local id and hash make this a separate record, not an overwrite of the bill saved
        // for the previous date.
        mBill.setId(Bill.createLocalId());
        mBill.setHash(UUID.randomUUID().toString());
        mBill.setSyncStatus(0);
        BillDAO.save(mBill);
    }

    private void handleRemoveExpenseClick() {
        // Online, removal is always offered. Offline, it is offered only for a bill with sync
        // status 0; otherwise the no-internet toast is shown. Confirming the dialog deletes
        // through onPositiveButtonClick.
        if (NetworkUtils.isOn(this)) {
            showDeleteExpenseDialog();
        } else if (mBill.getSyncStatus() == 0) {
            showDeleteExpenseDialog();
        } else {
            showToast(R.string.no_internet);
        }
    }
}
