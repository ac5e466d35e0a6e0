/*
 * Shows one expense bill and lets the user view it, edit it or add a new one; the launching intent
 * sets the mode and can ask for a gallery or camera photo right away. onCreate sets up crash
 * reporting once, reads the extras and builds the form from the user's settings. In view mode it
 * then fills the form from the bill in the intent and disables the inputs; the edit menu item
 * turns them back on. Currency, date, tags, category, payment method and VAT go into mBill as they
 * change, while description, amount and the billable flag are copied only on save. Saving
 * validates every rule, then stores a new bill with a local id and hash, or updates the edited one
 * and keeps its bill-VAT ids, uploads, and finishes with RESULT_SAVED.
 */
package nl.calteria.Declaree.ui.activity;

import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import nl.calteria.Declaree.DeclareeApplication;
import nl.calteria.Declaree.Preferences;
import nl.calteria.Declaree.R;
import nl.calteria.Declaree.db.dao.BillDAO;
import nl.calteria.Declaree.db.dao.CurrencyDAO;
import nl.calteria.Declaree.db.dao.ReportDAO;
import nl.calteria.Declaree.model.data.Currency;
import nl.calteria.Declaree.model.data.Report;
import nl.calteria.Declaree.model.data.Settings;
import nl.calteria.Declaree.model.data.User;
import nl.calteria.Declaree.model.data.bill.Bill;
import nl.calteria.Declaree.model.data.bill.Category;
import nl.calteria.Declaree.model.data.bill.PaymentMethod;
import nl.calteria.Declaree.model.data.bill.Tag;
import nl.calteria.Declaree.model.data.bill.Vat;
import nl.calteria.Declaree.model.data.json.JsonConverter;
import nl.calteria.Declaree.ui.activity.util.SettingsListHelper;
import nl.calteria.Declaree.ui.dialog.MessageDialog;
import nl.calteria.Declaree.ui.dialog.VatDialogFragment;
import nl.calteria.Declaree.ui.view.WarningsInitializer;
import nl.calteria.Declaree.utils.DialogUtils;
import nl.calteria.Declaree.utils.KeyboardUtils;
import nl.calteria.Declaree.utils.NetworkUtils;
import nl.calteria.Declaree.utils.SpanToast;
import nl.calteria.Declaree.utils.SpanUtils;
import nl.calteria.Declaree.utils.log.L;

import org.jetbrains.annotations.NotNull;

public class BillDetailActivity extends BaseVatExpenseactivity implements View.OnClickListener, MessageDialog.MessageDialogListener,
        TextWatcher, DatePickerDialog.OnDateSetListener {

    /**
     * Sample amount, formatted with DECIMAL_FORMAT, used as the hint of both the total and the VAT
     * fields.
     */
    public static final float AMOUNT_EXAMPLE = 5.f;
    
    /**
     * Total amount input, read by obtainAmount; it is set in initView, so initViewMode and the VAT
     * methods only work after that call.
     */
    private EditText mInputTotal;
    /**
     * Created on the first VAT panel click and reused for every later click.
     */
    private VatDialogFragment vatDialogFragment;

    /**
     * Only when the screen opens on a photo request (EXTRAS_REQUEST_IMAGE) can the first result
     * close it on cancel; onActivityResult clears the flag after any result.
     */
    private boolean exitIfRequestIsCanceled = true;

    /*
   ----------------------------------------------
   Lifecycle
   ----------------------------------------------
    */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initView below reads mUser and mBill, and nothing in this method sets them first, so
        // they must be ready once super.onCreate returns.
        super.onCreate(savedInstanceState);

        // Fabric.with runs only while Fabric is not yet initialized, so a second onCreate in the
        // same process does not set up the kit again.
        if (!Fabric.isInitialized()) {
            Crashlytics crashlyticsKit = new Crashlytics.Builder()
                    .core(new CrashlyticsCore.Builder().disabled(false).build())
                    .build();

            Fabric.with(this, crashlyticsKit);
        }

        // The layout must be in place before handleExtras and initView, because both lead to
        // findViewById calls.
        setContentView(R.layout.ac_bill_detail);

        // handleExtras sets mMode, which initView (defaults in add mode), the view-mode branch and
        // the title all depend on.
        handleExtras(savedInstanceState);
        initView();
        // initViewMode swaps mBill for the bill in the intent, so the tag, category and payment
        // method that initView wrote into the earlier bill are replaced by the stored ones.
        if (mMode == MODE_VIEW) {
            initViewMode();
        }
        // The title follows mMode; initEditMode calls this again when the mode changes.
        initActionBarTitle();
    }

    @Override
    protected SettingsListHelper onCreateSettingsListHelper() {
        // The helper for tags, categories and payment methods is bound to the expense bill type.
        return new SettingsListHelper(this, SettingsListActivity.BILL_TYPE_EXPENSE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class sees every result first; this override only adds VAT, currency and cancel
        // handling.
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            // REQUEST_VAT is the request sent by startMultipleVatActivity; its result carries the
            // VAT list as JSON.
            if (requestCode == REQUEST_VAT) {
                // A RESULT_OK result is expected to carry data; the JSON is turned back into Vat
                // objects and goes through the list overload of updateVat.
                String vatExtras = data.getStringExtra("EXTRAS_USER_VAT_LIST");
                List<Vat> userVatList = JsonConverter.newUserVat(vatExtras);
                updateVat(userVatList);
            } else if (requestCode == REQUEST_CURRENCY) {
                // The returned currency short code goes into both the currency view and mBill.
                String currency = data.getStringExtra("EXTRAS_CURRENCY");
                updateCurrencyView(currency);
            }
        } else {
            // A cancel from any request other than REQUEST_SETTINGS_LIST and REQUEST_REPORT_LIST
            // closes the screen, but only while exitIfRequestIsCanceled is still true.
            if (requestCode != REQUEST_SETTINGS_LIST && requestCode != REQUEST_REPORT_LIST) {
                // Example: the screen opens with a camera request, the user cancels the camera,
                // and the activity closes with RESULT_OK instead of showing an empty form.
                if (exitIfRequestIsCanceled) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }

        // Cleared after the first result of any kind, so later cancels just return to the form.
        exitIfRequestIsCanceled = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Expired users and bills that cannot be edited get neither the save nor the edit item.
        User user = Preferences.getUser(this);
        if (!user.isExpired()) {
            if (mBill.canEdit()) {
                MenuInflater inflater = getMenuInflater();
                // Add and edit show save; view shows edit. Any other mode adds nothing.
                if (mMode == MODE_ADD || mMode == MODE_EDIT) {
                    inflater.inflate(R.menu.menu_save, menu);
                } else if (mMode == MODE_VIEW) {
                    inflater.inflate(R.menu.menu_edit, menu);
                }
                return super.onPrepareOptionsMenu(menu);
            }
        }
        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation leaves without saving anything typed, yet still reports RESULT_OK.
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.actionEdit:
                // invalidateOptionsMenu makes onPrepareOptionsMenu run again, so the edit item is
                // replaced by save now that mMode is MODE_EDIT.
                initEditMode();
                invalidateOptionsMenu();
                break;
            case R.id.actionSave:
                // The screen closes only if validation passes; otherwise the toasts from
                // doValidation stay on the form.
                onSaveClicked();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPositiveButtonClick(MessageDialog dialogFragment) {
        // Dismissing with state loss allowed keeps this from failing if the activity state has
        // already been saved.
        dialogFragment.dismissAllowingStateLoss();
        switch (dialogFragment.getActionId()) {
            // ACTION_REMOVE_EXPENSE is the action id of the delete confirmation dialog.
            case ACTION_REMOVE_EXPENSE:
                handleDeleteBill();
                break;
            default:
                break;
        }
    }

    @Override
    public void onNegativeButtonClick(MessageDialog dialogFragment) {
        dialogFragment.dismissAllowingStateLoss();
    }

    @Override
    public void onClick(View view) {
        // These listeners are set in initView; view mode disables or hides most of these views, so
        // only enabled ones reach here.
        switch (view.getId()) {
            case R.id.txtRemoveExpense:
                onRemoveExpenseClick();
                break;
            case R.id.txtDate:
                // The dialog opens on the bill's current expense date, and the chosen date comes
                // back through onDateSet.
                DialogUtils.showDateDialog(this, mBill.getExpenseDate(), this);
                break;
            case R.id.txtCurrency:
                startCurrencyListActivity();
                break;
            case R.id.vatPanel:
                // Hiding the keyboard and moving focus away makes the total field lose focus, so
                // its focus listener reformats the amount.
                showChooseVatDialog();
                KeyboardUtils.hideActivityKeyboard(this);
                clearFocus();
                break;
            case R.id.imgAddPhoto:
                showAddImageDialog();
                break;
        }
    }

    /*
    ----------------------------------------------
    TextChangeListeners
    ----------------------------------------------
     */

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Any edit of the total clears the error that showTotalError set.
        hideTotalError();
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        // DatePicker passes a zero-based month, which is handed on unchanged.
        updateDateView(year, monthOfYear, dayOfMonth);
    }

    /*
    ----------------------------------------------
    Private methods
    ----------------------------------------------
     */
    @Override
    protected void updateVat(Vat userVat) {
        // Splits the VAT out of a gross total for one percentage. Example: total 121 at 21% gives
        // vatValue 1.21, amountWithoutVat 100 and vat 21. An empty or unparsable total reads as 0
        // and gives a VAT of 0.
        double amount = obtainAmount();
        // Only a negative total shows 0, and then the bill's VAT list is left as it was.
        if (amount < 0) {
            updateVatView(0d);
        } else {
            double vatValue = ((double) userVat.getPercentage() / 100) + 1.0;
            double amountWithoutVat = (amount / vatValue);
            double vat = amount - amountWithoutVat;

            // A new Vat holds the computed amount, while the percentage and id are copied, so
            // onSaveClicked can still match the id against the bill as it was opened.
            Vat newVat = new Vat();
            newVat.setPercentage(userVat.getPercentage());
            newVat.setAmount(vat);
            newVat.setId(userVat.getId());

            // One percentage means exactly one entry, so the whole list is replaced.
            mBill.getVatList().clear();
            mBill.getVatList().add(newVat);

            updateVatView(vat);
            updateVatTitleView(userVat.getPercentage() + "%");
        }
    }

    private void initView() {
        // Settings decide which optional panels stay visible.
        Settings settings = mUser.getSettings();

        final TextView txtVat = (TextView) findViewById(R.id.txtVat);
        txtVat.setHint(DECIMAL_FORMAT.format(AMOUNT_EXAMPLE));

        mInputTotal = (EditText) findViewById(R.id.inputTotal);
        mInputTotal.setHint(DECIMAL_FORMAT.format(AMOUNT_EXAMPLE));
        // The amount is reformatted when focus leaves, unless it is zero, negative or unparsable;
        // such text is left as typed.
        mInputTotal.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if (!focus && !isAmountEmpty()) {
                    updateTotalFormatting();
                }
            }
        });
        // The activity itself is the TextWatcher, only so typing clears the total error.
        mInputTotal.addTextChangedListener(this);
        mInputTotal.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done key reformats, hides the keyboard and moves focus away, like a VAT
                // panel click.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateTotalFormatting();
                    KeyboardUtils.hideActivityKeyboard(BillDetailActivity.this);
                    clearFocus();

                    L.d("updateTotalFormatting");
                }
                // Returning false lets the keyboard's default Done handling run as well.
                return false;
            }
        });

        initDateView();

        // Each helper call sets up its view and returns the starting value, which is written into
        // the bill.
        mBill.setTag1(getSettingsListHelper().initTagView());
        mBill.setCategory(getSettingsListHelper().initCategoryView());
        mBill.setPaymentMethod(getSettingsListHelper().initPaymentMethodView());

        DeclareeApplication application = (DeclareeApplication) getApplication();
        // Only a currency whose short code matches the settings currency, ignoring case, is shown;
        // the first match wins, and with no match the field is left as it was.
        List<Currency> currencyList = CurrencyDAO.getAll(application.getLanguage());
        if (!currencyList.isEmpty()) {
            for (Currency currency : currencyList) {
                if (settings.getCurrency().equalsIgnoreCase(currency.getShortCode())) {
                    updateCurrencyView(currency.getShortCode());
                    break;
                }
            }
        }

        if (!settings.isAppInputVat()) {
            findViewById(R.id.vatPanel).setVisibility(View.GONE);
        }

        if (!settings.isTagEnabled()) {
            findViewById(R.id.tagsHolder).setVisibility(View.GONE);
        }

        if (!settings.isPaymentMethodEnabled()) {
            findViewById(R.id.paymentMethodHolder).setVisibility(View.GONE);
            findViewById(R.id.dividerPaymentMethodHolder).setVisibility(View.GONE);
        }

        // Legacy mode hides the report picker; initReportView below is skipped in the same case.
        if (settings.isLegacyModeEnabled()) {
            findViewById(R.id.reportsHolder).setVisibility(View.GONE);
            findViewById(R.id.dividerReports).setVisibility(View.GONE);
        }

        // The billable row is shown only when the user has it enabled, and it takes its label from
        // the settings.
        if (!mUser.isBillableEnabled()) {
            findViewById(R.id.panelBillable).setVisibility(View.GONE);
        } else {
            TextView txtBillableTitle = (TextView) findViewById(R.id.txtBillableTitle);
            txtBillableTitle.setText(mUser.getSettings().getBillableLabel());
        }

        findViewById(R.id.txtRemoveExpense).setOnClickListener(this);
        findViewById(R.id.vatPanel).setOnClickListener(this);
        findViewById(R.id.imgAddPhoto).setOnClickListener(this);
        findViewById(R.id.txtCurrency).setOnClickListener(this);
        findViewById(R.id.txtDate).setOnClickListener(this);

        // Defaults are applied after the helper set its starting values, so preference defaults
        // override them, and only for a new bill.
        if (mMode == MODE_ADD) {
            fillDefaultValues();
        }

        if (!mIsLegacyModeEnabled) {
            initReportView();
        }
    }

    private void initViewMode() {
        // From here on mBill is the bill passed in the intent, not the one initView filled.
        mBill = getBillFromExtras();

        if (!mIsLegacyModeEnabled) {
            // Load the report from the database by its id
            if (mBill.getReportId() > 0) {
                mBill.setReport(ReportDAO.getReportById(mBill.getReportId()));
            }
        }

        WarningsInitializer warningsInitializer = new WarningsInitializer(getBaseContext());
        // Comment and violation warnings are added into the main layout above the fields.
        warningsInitializer.addWarnings(mBill.getComment(), mBill.getViolations(),
                (ViewGroup) findViewById(R.id.linMain));

        EditText inputDescription = (EditText) findViewById(R.id.inputDescription);
        inputDescription.setText(mBill.getDescription());
        inputDescription.setEnabled(false);

        mInputTotal.setText(DECIMAL_FORMAT.format(mBill.getAmount()));

        String date = dateFormat.format(mBill.getExpenseDate());
        TextView txtDate = (TextView) findViewById(R.id.txtDate);
        // The date is made unclickable as well as disabled, so no date dialog can open.
        txtDate.setClickable(false);
        txtDate.setText(date);

        // Each non-empty tag goes to the same helper method, tag1 first, then tag2.
        if (!Tag.isEmpty(mBill.getTag1())) {
            getSettingsListHelper().updateTagView(mBill.getTag1());
        }

        if (!Tag.isEmpty(mBill.getTag2())) {
            getSettingsListHelper().updateTagView(mBill.getTag2());
        }

        // An empty category or payment method is shown as the None label.
        if (!Category.isEmpty(mBill.getCategory())) {
            updateCategoryView(mBill.getCategory().getName());
        } else {
            updateCategoryView(getString(R.string.None));
        }

        if (!PaymentMethod.isEmpty(mBill.getPaymentMethod())) {
            updatePaymentMethodView(mBill.getPaymentMethod().getName());
        } else {
            updatePaymentMethodView(getString(R.string.None));
        }

        List<Vat> userVatList = mBill.getVatList();
        // With one entry the VAT is worked out again from the shown total by the percentage path;
        // any other count, including none, goes through the summing path.
        if (userVatList.size() == 1) {
            updateVat(userVatList.get(0));
        } else {
            // updateVat clears the bill's list first, so it sums a copy.
            updateVat(new ArrayList<Vat>(userVatList));
        }

        // Every input is disabled and the photo and remove controls are hidden; initEditMode
        // reverses these steps.
        findViewById(R.id.holderResources).setVisibility(View.VISIBLE);
        findViewById(R.id.inputDescription).setEnabled(false);
        mInputTotal.setEnabled(false);
        findViewById(R.id.txtDate).setEnabled(false);
        findViewById(R.id.vatPanel).setEnabled(false);
        findViewById(R.id.tagsHolder).setEnabled(false);
        findViewById(R.id.categoryHolder).setEnabled(false);
        findViewById(R.id.reportsHolder).setEnabled(false);
        findViewById(R.id.paymentMethodHolder).setEnabled(false);
        findViewById(R.id.txtCurrency).setEnabled(false);
        findViewById(R.id.imgAddPhoto).setVisibility(View.GONE);
        findViewById(R.id.txtRemoveExpense).setVisibility(View.GONE);

        CheckBox cbBillable = (CheckBox) findViewById(R.id.cbBillable);
        cbBillable.setChecked(mBill.isBillable());
        cbBillable.setEnabled(false);

        // The bill's own currency replaces the settings currency that initView showed.
        updateCurrencyView(mBill.getCurrency());
        loadBillImage(mBill.getResourceList());
        loadNewBillImage(mBill.getId());

        // View mode always shows the VAT panel, even when input VAT is off in the settings.
        findViewById(R.id.vatPanel).setVisibility(View.VISIBLE);
        if (!mIsLegacyModeEnabled) {
            Report report = mBill.getReport();
            // A missing report or one with UNKNOWN_ID is shown as None.
            if (report != null && report.getId() != Report.UNKNOWN_ID) {
                updateReportView(report.getName());
            } else {
                updateReportView(getString(R.string.None));
            }
        }
    }

    private void initActionBarTitle() {
        // The action bar must exist; the title is sized with text_big, and a mode outside these
        // three keeps the current title.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        switch (mMode) {
            case MODE_VIEW:
                actionBar.setTitle(SpanUtils.createSizeSpan(this, R.string.Preview, R.dimen.text_big));
                break;
            case MODE_EDIT:
                actionBar.setTitle(SpanUtils.createSizeSpan(this, R.string.Edit, R.dimen.text_big));
                break;
            case MODE_ADD:
                actionBar.setTitle(SpanUtils.createSizeSpan(this, R.string.Add_Bill, R.dimen.text_big));
                break;
        }
    }

    private void initEditMode() {
        mMode = MODE_EDIT;
        // Keeps the report the bill had before editing started.
        mOldBillReport = mBill.getReport();

        TextView txtDate = (TextView) findViewById(R.id.txtDate);
        // Undoes the unclickable date from view mode, so the date dialog can open again.
        txtDate.setClickable(true);

        findViewById(R.id.holderResources).setVisibility(View.VISIBLE);
        findViewById(R.id.txtCurrency).setEnabled(true);
        findViewById(R.id.inputDescription).setEnabled(true);
        mInputTotal.setEnabled(true);
        findViewById(R.id.txtDate).setEnabled(true);
        findViewById(R.id.vatPanel).setEnabled(true);
        findViewById(R.id.tagsHolder).setEnabled(true);
        findViewById(R.id.categoryHolder).setEnabled(true);
        findViewById(R.id.paymentMethodHolder).setEnabled(true);
        findViewById(R.id.reportsHolder).setEnabled(true);
        findViewById(R.id.cbBillable).setEnabled(true);
        findViewById(R.id.imgAddPhoto).setVisibility(View.VISIBLE);

        // Enabling does not change visibility, so the VAT panel that view mode forced visible is
        // hidden again here when input VAT is off.
        if (!mUser.getSettings().isAppInputVat()) {
            findViewById(R.id.vatPanel).setVisibility(View.GONE);
        }

        initActionBarTitle();

        // The remove option appears only for statuses outside Bill.NOT_DELETED_STATUSES.
        List<Integer> notDeletedStatuses = Arrays.asList(Bill.NOT_DELETED_STATUSES);
        if (!notDeletedStatuses.contains(mBill.getStatus())) {
            findViewById(R.id.txtRemoveExpense).setVisibility(View.VISIBLE);
        }
    }

    private void handleExtras(Bundle savedInstanceState) {
        // 0 means no photo request, which also turns off closing on cancel.
        int requestImage = getIntent().getIntExtra("EXTRAS_REQUEST_IMAGE", 0);
        exitIfRequestIsCanceled = requestImage != 0;
        // REQUEST_IMAGE_FROM_GALLERY opens picture selection and REQUEST_IMAGE_FROM_CAMERA the
        // camera right away; their result reaches onActivityResult while exitIfRequestIsCanceled
        // is still true. A recreated screen asked already, and gets that result.
        switch (savedInstanceState == null ? requestImage : 0) {
            case REQUEST_IMAGE_FROM_GALLERY:
                onSelectPictureClicked();
                break;
            case REQUEST_IMAGE_FROM_CAMERA:
                onTakeImageClicked();
                break;
        }

        // The mode defaults to view; the intent must carry an extras bundle or this call fails.
        mMode = getIntent().getExtras().getInt("EXTRAS_MODE", MODE_VIEW);
    }


    private void fillDefaultValues() {
        // Set default currency
        User user = Preferences.getUser(this);
        // A null default keeps the currency chosen from the settings in initView.
        String currency = Preferences.getDefaultCurrency(this, user);
        if (currency != null) {
            updateCurrencyView(currency);
        }

        Tag tag1 = Preferences.getDefaultTag1(this, mUser);
        // A default tag is used only if it is not empty and applies to expenses; otherwise the
        // helper's starting tag stays.
        if (!Tag.isEmpty(tag1) && isTypeCorrect(tag1.getTypes())) {
            getSettingsListHelper().updateTagView(tag1);
            mBill.setTag1(tag1);
        }

        Tag tag2 = Preferences.getDefaultTag2(this, mUser);
        if (!Tag.isEmpty(tag2) && isTypeCorrect(tag2.getTypes())) {
            getSettingsListHelper().updateTagView(tag2);
            mBill.setTag2(tag2);
        }

        Category category = Preferences.getDefaultCategory(this, user);
        if (category != null && isTypeCorrect(category.getTypes())) {
            updateCategoryView(category.getName());
            mBill.setCategory(category);
        }

        // Unlike tags and category, the default payment method is not checked against the bill
        // type.
        PaymentMethod method = Preferences.getDefaultPaymentMethod(this, user);
        if (method != null) {
            updatePaymentMethodView(method.getName());
            mBill.setPaymentMethod(method);
        }
    }

    /**
     * This method checks whether a chosen default tag or category is available for
     * expenses (type == 0).
     *
     * @return true if the tag or category is available for expenses.
     */
    private boolean isTypeCorrect(List<Integer> types) {
        // An empty type list counts as open to every type. Example: [] gives true, and a list
        // holding BILL_TYPE_EXPENSE gives true.
        return (types.size() == 0) || types.contains(SettingsListActivity.BILL_TYPE_EXPENSE);
    }

    /**
     * Keeps the shown currency and mBill.currency in step; every currency change goes through
     * here.
     */
    private void updateCurrencyView(@NotNull String currency) {
        TextView txtCurrency = (TextView) findViewById(R.id.txtCurrency);
        txtCurrency.setText(currency);

        mBill.setCurrency(currency);
    }

    /**
     * Example: total empty and 21% chosen shows the total error; 0% with an empty total is
     * applied. VAT already shown asks for confirmation first.
     */
    public void onVatSelected(Vat userVat) {
        if (isAmountEmpty() && userVat.getPercentage() > 0) {
            showTotalError();
        } else if (isVatEmpty()) {
            updateVat(userVat);
        } else {
            showVatIsNotEmptyDialog(userVat);
        }
    }

    private void showTotalError() {
        mInputTotal.setError("Incorrect value");
    }

    private void hideTotalError() {
        mInputTotal.setError(null);
    }

    private boolean isAmountEmpty() {
        // Zero, negative and unparsable totals all count as empty, since obtainAmount returns 0 on
        // a parse failure.
        return obtainAmount() <= 0f;
    }

    /**
     * Reads the VAT that is shown, not the bill's list; text that fails to parse stays -1 and
     * counts as empty.
     */
    private boolean isVatEmpty() {
        TextView txtVat = (TextView) findViewById(R.id.txtVat);
        String amountString = txtVat.getText().toString().trim();

        float amount = -1;
        try {
            amount = Float.parseFloat(amountString);
        } catch (NumberFormatException e) {
        }
        return (amount <= 0);
    }

    /**
     * Entries with a zero amount are dropped. Example: 9% at 1.50, 21% at 4.20 and 0% at 0 give a
     * total of 5.70, the title "9%, 21%" and two entries in the bill.
     */
    private void updateVat(List<Vat> userVatList) {
        mBill.getVatList().clear();
        float total = 0;
        String title = "";

        for (Vat userVat : userVatList) {
            if (userVat.getAmount() != 0) {
                total += userVat.getAmount();
                if (title != null && !title.isEmpty()) {
                    title += ", ";
                }
                title += userVat.getPercentage();
                title += "%";
                mBill.getVatList().add(userVat);
            }

        }

        updateVatView(total);

        if (title != null && !title.isEmpty()) {
            updateVatTitleView(title);
        } else {
            // With no non-zero entries the title falls back to the plain VAT label.
            setEmptyVatTitle();
        }
    }

    private void setEmptyVatTitle() {
        TextView txtVatTitle = (TextView) findViewById(R.id.txtVatTitle);
        txtVatTitle.setText(getString(R.string.vat));
    }

    private void updateVatTitleView(String text) {
        TextView txtVatTitle = (TextView) findViewById(R.id.txtVatTitle);
        // Example: "21%" is shown as the VAT label followed by "(21%)".
        txtVatTitle.setText(getString(R.string.vat) + "(" + text + ")");
    }

    private void updateTotalFormatting() {
        // Text that does not parse is rewritten as a formatted 0 here; the focus listener skips
        // that case, but the Done key does not.
        mInputTotal.setText(DECIMAL_FORMAT.format(obtainAmount()));
    }

    private void clearFocus() {
        // The VAT title view is made focusable and takes focus, which pulls focus off the text
        // inputs.
        View dummyView = findViewById(R.id.vatTitle);
        dummyView.setFocusableInTouchMode(true);
        dummyView.setFocusable(true);
        dummyView.requestFocus();
    }

    private void onRemoveExpenseClick() {
        // Online, delete is always offered; offline, only for a bill with sync status 0, which
        // onSaveClicked gives new local bills.
        if (NetworkUtils.isOn(BillDetailActivity.this)){
            showDeleteExpenseDialog();
        } else {
            if (mBill.getSyncStatus() == 0){
                showDeleteExpenseDialog();
            } else {
                showToast(R.string.no_internet);
            }
        }
    }

    private void showChooseVatDialog() {
        if (vatDialogFragment == null) {
            // The enabled VATs are read once, when the dialog is first created.
            vatDialogFragment = VatDialogFragment.newInstance(this, mUser.getEnabledVats());
        }

        FragmentTransaction fTransaction = getFragmentManager().beginTransaction();
        fTransaction.add(vatDialogFragment, VatDialogFragment.class.getName());
        // Committing with state loss allowed avoids an exception if the state is already saved.
        fTransaction.commitAllowingStateLoss();
    }

    private String obtainDescription() {
        EditText inputDescription = (EditText) findViewById(R.id.inputDescription);
        return inputDescription.getText().toString().trim();
    }

    private double obtainAmount() {
        double amount = 0;
        try {
            // A comma decimal separator is turned into a point, so "12,50" reads as 12.5; parse
            // failures are logged and give 0.
            String totalString = mInputTotal.getText().toString().trim().replace(",", ".");
            amount = Double.parseDouble(totalString);
        } catch (NumberFormatException e) {
            L.d("" + e);
        }
        return amount;
    }

    /**
     * Only description, amount and billable are read from views here; every other field is already
     * in mBill.
     */
    private void onSaveClicked() {
        if (doValidation()) {
            mBill.setDescription(obtainDescription());
            mBill.setAmount(obtainAmount());

            CheckBox cbBillable = (CheckBox) findViewById(R.id.cbBillable);
            mBill.setIsBillable(cbBillable.isChecked());

            if (mMode == MODE_ADD) {
                // A new bill gets a local id, a random hash and sync status 0 before it is saved
                // with the newly added image paths.
                mBill.setId(Bill.createLocalId());
                mBill.setHash(UUID.randomUUID().toString());
                mBill.setSyncStatus(0);
                BillDAO.save(mBill, newImagePathList);
                Answers.getInstance().logCustom(new CustomEvent("Created Expense"));
            } else if (mMode == MODE_EDIT) {
                // The edited bill is marked as updated, but only if it was already synced.
                mBill.setSyncStatusToUpdatedIfSynced();
                // The bill-VAT ids come from the bill as it was opened; updateVat made new entries.
                List<Vat> openedVats = getBillFromExtras().getVatList();
                for (Vat vat : mBill.getVatList()) {
                    for (Vat v : openedVats) {
                        // Entries match by VAT id; an entry with no match keeps the bill-VAT id it
                        // has.
                        if (vat.getId() == v.getId()) {
                            vat.setBillVatId(v.getBillVatId());
                        }
                    }
                }
                BillDAO.update(mBill, newImagePathList);

                Answers.getInstance().logCustom(new CustomEvent("Updated Expense"));
            }

            // Upload runs before the screen closes, in both add and edit mode.
            uploadData();

            // RESULT_SAVED tells the caller a bill was saved.
            setResult(BillListActivity.RESULT_SAVED);
            finish();
        }
    }

    /**
     * Every check runs even after one fails, so the user sees a toast for each broken rule; any
     * failure makes the result false.
     */
    private boolean doValidation() {
        boolean result = true;

        Settings settings = mUser.getSettings();

        String description = obtainDescription();
        if (settings.isDescriptionRequired()) {
            if (description.isEmpty()) {
                SpanToast.showText(this, R.string.Please_enter_description);
                result = false;
            } else if (description.length() < MIN_DESCRIPTION_CHAR) {
                SpanToast.showText(this, R.string.Description_need_3_char);
                result = false;
            }
        }

        // An empty or unparsable total reads as 0, so it fails here whenever MIN_AMOUNT is above
        // 0.
        if (obtainAmount() < MIN_AMOUNT) {
            SpanToast.showText(this, R.string.Amount_should_be);
            result = false;
        }

        if (settings.isTagRequired() && Tag.isEmpty(mBill.getTag1())) {
            SpanToast.showText(this, R.string.Select_a_project);
            result = false;
        }

        if (settings.isCategoryRequired() && Category.isEmpty(mBill.getCategory())) {
            SpanToast.showText(this, R.string.Select_a_category);
            result = false;
        }

        if (settings.isPaymentMethodRequired() && PaymentMethod.isEmpty(mBill.getPaymentMethod())) {
            SpanToast.showText(this, R.string.you_need_to_pick_payment_method);
            result = false;
        }

        // validateBillVats returns true when the VAT is too large for the total.
        if (validateBillVats()) {
            SpanToast.showText(this, R.string.too_much_vat);
            result = false;
        }

        if (settings.isResourceRequired()) {
            // Any one of new images, stored resources or bill image paths meets the photo rule.
            boolean isNewPathListEmpty = (newImagePathList == null) || newImagePathList.isEmpty();
            boolean isResourceListEmpty = (mBill.getResourceList() == null) || mBill.getResourceList().isEmpty();
            boolean isBilledSpecificImagesEmpty = (billImagePathList == null) || billImagePathList.isEmpty();

            if (isNewPathListEmpty && isResourceListEmpty && isBilledSpecificImagesEmpty) {
                SpanToast.showText(this, R.string.Select_at_least_1_photo);
                result = false;
            }
        }

        Report report = mBill.getReport();
        // The report check runs only when the bill's report is set but has UNKNOWN_ID and the
        // one-tag-per-report setting is on.
        boolean isNoReportSelected = report != null && report.getId() == Report.UNKNOWN_ID;
        if (isNoReportSelected && settings.isOneTagPerReport()) {
            if (!report.canAddExpenseWithTags(
                    mBill.getTag1(), mBill.getTag2(), mUser.getSubmitTo())) {
                showSimpleMessageDialog(getString(R.string.Invalid_report),
                        getString(R.string.This_report_can_not_be_chosen));
                result = false;
            }
        }

        return result;
    }

    private boolean validateBillVats() {
        // For each VAT entry, the base amount is worked back from its VAT less one cent and
        // rounded down to cents; the check fails when the total less all VAT is below the sum of
        // those bases.
        double totalAmount = 0.0;
        double totalVat = 0.0;
        List<Vat> vatList = mBill.getVatList();

        for (Vat vat : vatList) {
            double amount = vat.getAmount();
            totalVat += amount;
            amount -= 0.01; // Take 1 cent off
            double perc = (vat.getPercentage()) / 100.0;
            // A 0% entry cannot be divided back, so its base is just its amount less one cent.
            double base = amount;

            if (perc > 0.0) {
                // Example: total 121, one 21% entry of 21: base floor(100 × 20.99 / 0.21) / 100 =
                // 99.95, and 121 − 21 = 100 is not below it, so the check passes. With a 25 entry
                // the base is 119 and 96 is below it, so it fails.
                base = Math.floor(100 * amount / perc) / 100;
            }
            totalAmount += base;
        }

        return obtainAmount() - totalVat < totalAmount;
    }

    public void startMultipleVatActivity() {
        List<Vat> userVatList = mUser.getVatList();
        Intent intent = new Intent(this, VatListActivity.class);
        // Both the user's VAT choices and the bill's current entries are passed as JSON strings.
        intent.putExtra("EXTRAS_USER_VAT_LIST", JsonConverter.newUserVat(userVatList).toString());
        intent.putExtra("EXTRAS_VAT_LIST", JsonConverter.newUserVat(mBill.getVatList()).toString());
        // The result is read in onActivityResult under request REQUEST_VAT.
        startActivityForResult(intent, REQUEST_VAT);
    }
}
