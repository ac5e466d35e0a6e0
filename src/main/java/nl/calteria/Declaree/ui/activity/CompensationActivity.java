/*
 * Creates, shows and edits a compensation expense, whose total is a unit count times a rate plus
 * at most one VAT entry. onCreate reads the mode from the intent and builds the shared views. In
 * add mode it then applies the user's first sorted compensation type; in view mode it loads the
 * bill from the extras and locks the fields, and the Edit menu item unlocks them later. Text
 * watchers on the units and rate fields rewrite the total field and call updateVat, which rebuilds
 * the bill's VAT list. Saving validates the bill against its compensation type, writes it through
 * BillDAO as new or updated, uploads and finishes.
 */
package nl.calteria.Declaree.ui.activity;

import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import nl.calteria.Declaree.DeclareeApplication;
import nl.calteria.Declaree.Preferences;
import nl.calteria.Declaree.R;
import nl.calteria.Declaree.db.dao.BillDAO;
import nl.calteria.Declaree.db.dao.ReportDAO;
import nl.calteria.Declaree.model.data.Currency;
import nl.calteria.Declaree.model.data.Report;
import nl.calteria.Declaree.model.data.User;
import nl.calteria.Declaree.model.data.bill.Bill;
import nl.calteria.Declaree.model.data.bill.Category;
import nl.calteria.Declaree.model.data.bill.CompensationType;
import nl.calteria.Declaree.model.data.bill.Resource;
import nl.calteria.Declaree.model.data.bill.SettingsItemComparator;
import nl.calteria.Declaree.model.data.bill.Tag;
import nl.calteria.Declaree.model.data.bill.Vat;
import nl.calteria.Declaree.ui.activity.util.SettingsListHelper;
import nl.calteria.Declaree.ui.dialog.MessageDialog;
import nl.calteria.Declaree.ui.dialog.SingleVatDialogFragment;
import nl.calteria.Declaree.ui.dialog.VatDialogFragment;
import nl.calteria.Declaree.ui.view.WarningsInitializer;
import nl.calteria.Declaree.utils.DialogUtils;
import nl.calteria.Declaree.utils.KeyboardUtils;
import nl.calteria.Declaree.utils.NetworkUtils;
import nl.calteria.Declaree.utils.ParseUtils;
import nl.calteria.Declaree.utils.SpanToast;
import nl.calteria.Declaree.utils.SpanUtils;
import nl.calteria.Declaree.utils.ValidationException;
import nl.calteria.Declaree.utils.log.L;

/**
 * mBill, mUser, mMode, the decimal and date formats and the image path lists are used here but
 * declared in the VAT expense base class. The listener interfaces route view clicks, dialog
 * buttons, date picks and VAT picks back into this activity.
 */
public class CompensationActivity extends BaseVatExpenseactivity implements View.OnClickListener,
        MessageDialog.MessageDialogListener, TextWatcher, DatePickerDialog.OnDateSetListener,
        SingleVatDialogFragment.Interface {

    /**
     * Codes attached to each ValidationException thrown by the validators; onSaveClicked shows
     * only the exception's message.
     */
    private static final int DESCRIPTION_MISSED = 1;
    private static final int WRONG_HOURS = 2;
    private static final int PROJECT_MISSED = 3;
    private static final int CATEGORY_MISSED = 4;
    private static final int FILE_MISSED = 5;
    private static final int WRONG_AMOUNT = 6;
    /**
     * Written to the total field, with the currency symbol, whenever the units or the rate are
     * empty or zero.
     */
    public static final String EMPTY_VALUE = "0.00";
    public final static double AMOUNT_MIN_VALUE = 0.5;
    /**
     * Stays empty until initCurrency finds the currency. It is added to amounts by
     * Currency.applyCurrency and removed by removeCurrency before parsing, so every parse of a
     * money field depends on it matching what was written.
     */
    private String currencySymbol = "";
    /**
     * The total field, written by the watchers and by updateVat. On save it is read back through
     * obtainAmount, which looks the same view up by id.
     */
    private EditText mEditAmount;
    /**
     * Built once, on the first VAT click, from the user's VAT list and reused on later clicks.
     */
    private SingleVatDialogFragment vatDialogFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fabric is set up only when it is not already initialized, so recreating the activity
        // does not start it again.
        if (!Fabric.isInitialized()) {
            Crashlytics crashlyticsKit = new Crashlytics.Builder()
                    .core(new CrashlyticsCore.Builder().disabled(false).build()).build();
            Fabric.with(this, crashlyticsKit);
        }
        setContentView(R.layout.ac_compensation);
        // The mode must be known before the branch below. initView runs in every mode and fills
        // mBill with defaults; view mode then replaces mBill from the extras, so those defaults
        // stick only to new bills.
        handleExtras();
        initView();

        // Only add and view get setup here. Edit mode is entered from view mode through the Edit
        // menu item, which calls initEditMode.
        if (mMode == MODE_ADD) {
            initCompensationView();
        } else if (mMode == MODE_VIEW) {
            initViewMode();
        }
        initActionBar();
    }

    @Override
    protected SettingsListHelper onCreateSettingsListHelper() {
        return new SettingsListHelper(this, SettingsListActivity.BILL_TYPE_COMPENSATION);
    }

    @Override
    public void onCompensationType(SettingsListHelper helper, CompensationType settingsItem) {
        // Passing true resets tags and category to the type's defaults. The panels are rebuilt,
        // which clears the description and units and reapplies the type's rate and VAT.
        mBill.setCompensationType(settingsItem);
        changeCompensationType(settingsItem, true);
        TextView txtCompensation = (TextView) findViewById(R.id.txtCompensation);
        txtCompensation.setText(settingsItem.getName());
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Expired users and bills that cannot be edited get no extra items. Otherwise Save is
        // shown in add and edit mode and Edit in view mode.
        User user = Preferences.getUser(this);
        if (user.isExpired()) {
            return super.onPrepareOptionsMenu(menu);
        }

        if (!mBill.canEdit()) {
            return super.onPrepareOptionsMenu(menu);
        }
        MenuInflater inflater = getMenuInflater();
        if (mMode == MODE_EDIT || mMode == MODE_ADD) {
            inflater.inflate(R.menu.menu_save, menu);
        } else if (mMode == MODE_VIEW) {
            inflater.inflate(R.menu.menu_edit, menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation closes with RESULT_OK without saving anything.
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.actionEdit:
                initEditMode();
                // The menu is rebuilt so onPrepareOptionsMenu, now seeing MODE_EDIT, swaps Edit
                // for Save.
                invalidateOptionsMenu();
                break;
            case R.id.actionSave:
                onSaveClicked();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onPositiveButtonClick(MessageDialog dialogFragment) {
        // The dialog is dismissed for every action. Only the remove-expense action then does
        // anything.
        dialogFragment.dismissAllowingStateLoss();

        int actionId = dialogFragment.getActionId();
        switch (actionId) {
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
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txtRemoveExpense:
                onRemoveExpenseClick();
                break;
            case R.id.linCompensation:
                // The type picker is wired only when the user has more than one type, and in view
                // mode it is disabled, so the type cannot change after creation.
                SettingsListActivity.startForResult(this, SettingsListHelper.REQUEST_CODE, SettingsListActivity.MODE_COMPENSATION_TYPE,
                        SettingsListActivity.BILL_TYPE_COMPENSATION);
                break;
            case R.id.holderVat: {
                showChooseVatDialog();
                // The keyboard is hidden after the VAT dialog has been queued.
                KeyboardUtils.hideActivityKeyboard(this);
            }
            break;
            case R.id.txtDate:
                // The picked date comes back through onDateSet.
                DialogUtils.showDateDialog(this, mBill.getExpenseDate(), this);
                break;
            case R.id.imgAddPhoto:
                showAddImageDialog();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any edit clears the error shown on the total field.
        hideTotalError();
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        updateDateView(year, monthOfYear, dayOfMonth);
    }

    @Override
    protected void updateVat(Vat vat) {
        // With fixed units the hours field is hidden and emptied; the rate alone is the subtotal.
        CompensationType type = mBill.getCompensationType();
        double hours = type != null && type.isNumberFixed() ? 1 : obtainHours();
        double charge = obtainCharge();
        double subTotal = hours * charge;
        List<Vat> vatList = mBill.getVatList();
        // With no VAT or a zero subtotal, the given VAT is stored as is, the shown VAT amount
        // becomes 0 and the total field is left alone.
        if (vat == null || subTotal <= 0) {
            updateVatViewAndList(currencySymbol, vat);
        } else {
            // The float literal makes the division fractional, so a percentage of 21 gives 0.21.
            double multiplier = (vat.getPercentage() / 100F);
            double subTotalVat = subTotal * multiplier;
            // A fresh entry holds this bill's amount. Its billVatId is not set here; in edit mode
            // onSaveClicked copies it from the bill as opened.
            Vat vatEntity = new Vat();
            vatEntity.setPercentage(vat.getPercentage());
            vatEntity.setAmount(subTotalVat);
            vatEntity.setId(vat.getId());

            // Clearing first keeps exactly one VAT entry on the bill.
            vatList.clear();
            vatList.add(vatEntity);
            updateVatView(currencySymbol, subTotalVat);
            updateVatTitleView(vat);
            double expenseTotal = subTotal + subTotalVat;
            mEditAmount.setText(Currency.applyCurrency(currencySymbol, DECIMAL_FORMAT.format(expenseTotal)));
        }
    }

    /**
     * Shows the VAT's percentage in the title and a zero amount. The list is left holding just
     * this VAT, or nothing when it is null.
     */
    private void updateVatViewAndList(String currencySymbol, Vat vat) {
        List<Vat> vatList = mBill.getVatList();
        updateVatTitleView(vat);
        updateVatView(currencySymbol, 0);
        vatList.clear();
        if (vat != null) {
            vatList.add(vat);
        }
    }

    /**
     * Setup shared by every mode. Defaults come from the user's settings, and the listeners added
     * here stay attached in all modes.
     */
    private void initView() {
        KeyboardUtils.hideKeyboard(this);
        mBill.setType(SettingsListActivity.BILL_TYPE_COMPENSATION);
        mEditAmount = (EditText) findViewById(R.id.editAmount);
        final EditText editRate = ((EditText) findViewById(R.id.editRate));
        final EditText editHours = ((EditText) findViewById(R.id.editHours));

        // Each watcher is given the other field, so a change to either one can recompute units ×
        // rate.
        editHours.addTextChangedListener(getHoursTextWatcher(editRate));
        editRate.addTextChangedListener(getRateTextWatcher(editHours));

        // On focus the rate shows the bare number with the cursor at the end, so only digits are
        // edited. On losing focus it is formatted again with the currency symbol. Each setText
        // fires the rate watcher, which recomputes the total.
        editRate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                double charge = obtainCharge();
                if (hasFocus) {
                    editRate.setText(DECIMAL_FORMAT_EMPTY.format(charge));
                    editRate.setSelection(editRate.length());
                } else {
                    editRate.setText(Currency.applyCurrency(currencySymbol, DECIMAL_FORMAT.format(charge)));
                }
            }
        });
        initDateView();
        // These helper defaults are overwritten when a type is applied with true, and mBill itself
        // is replaced in view mode.
        mBill.setTag1(getSettingsListHelper().initTagView());
        mBill.setCategory(getSettingsListHelper().initCategoryView());
        // Uses the user's default currency; initViewMode runs this again with the bill's own
        // currency.
        initCurrency(mUser.getSettings().getCurrency());

        findViewById(R.id.txtRemoveExpense).setOnClickListener(this);
        findViewById(R.id.holderVat).setOnClickListener(this);
        findViewById(R.id.imgAddPhoto).setOnClickListener(this);
        findViewById(R.id.txtDate).setOnClickListener(this);
        // When billable is enabled, the checkbox label comes from the user's settings.
        if (!mUser.isBillableEnabled()) {
            findViewById(R.id.panelBillable).setVisibility(View.GONE);
        } else {
            final TextView txtBillableTitle = (TextView) findViewById(R.id.txtBillableTitle);
            txtBillableTitle.setText(mUser.getSettings().getBillableLabel());
        }
        // The report picker exists only outside legacy mode; in legacy mode it is hidden along
        // with its divider.
        if (!mIsLegacyModeEnabled) {
            initReportView();
        } else {
            findViewById(R.id.reportsHolder).setVisibility(View.GONE);
            findViewById(R.id.dividerReports).setVisibility(View.GONE);
        }
    }


    private TextWatcher getRateTextWatcher(final EditText editHours) {
        // Recomputes the total after each change to the rate text.
        return new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Nothing happens while the bill has no compensation type, so rate text set before
                // a type is applied is ignored.
                if (mBill == null || mBill.getCompensationType() == null) {
                    return;
                }
                // With fixed units the total is the rate alone. Example: "12,50" becomes "12.50"
                // after the comma replace and symbol removal, and the total shows 12.50.
                if (mBill.getCompensationType().isNumberFixed()) {
                    double rate;
                    String strRate = "0";
                    try {
                        strRate = s.toString().trim()
                                .replace(",", ".");
                        strRate = Currency.removeCurrency(currencySymbol, strRate);
                    } catch (NumberFormatException e) {
                        L.d("" + e);
                    }
                    if (strRate.length() == 0) {
                        mEditAmount.setText(Currency.applyCurrency(currencySymbol, EMPTY_VALUE));
                    } else {
                        rate = ParseUtils.parseDouble(strRate);
                        // A zero rate writes 0.00. The VAT is still recomputed below, and
                        // updateVat then takes its zero-subtotal path.
                        if (rate == 0) {
                            mEditAmount.setText(Currency.applyCurrency(currencySymbol, EMPTY_VALUE));
                        } else {
                            mEditAmount.setText(Currency.applyCurrency(currencySymbol, DECIMAL_FORMAT.format(rate)));
                        }
                        // VAT is recomputed only once a VAT has been chosen.
                        if (!mBill.getVatList().isEmpty()) {
                            updateVat(mBill.getVatList().get(0));
                        }
                    }
                } else {
                    // Variable units: empty units give 0.00 and leave the VAT untouched.
                    String strHours = editHours.getText().toString();
                    if (strHours.length() == 0) {
                        mEditAmount.setText(Currency.applyCurrency(currencySymbol, EMPTY_VALUE));
                    } else {
                        double hours = ParseUtils.parseDouble(strHours);
                        double rate;

                        String strRate = s.toString();
                        if (strRate.length() == 0) {
                            mEditAmount.setText(Currency.applyCurrency(currencySymbol, EMPTY_VALUE));
                        } else {
                            rate = ParseUtils.parseDouble(Currency.removeCurrency(currencySymbol, strRate));
                            // Zero units give 0.00. Otherwise, for example, 2 units at 15.00 give
                            // 30.00 and clear any total error.
                            if (hours == 0) {
                                mEditAmount.setText(Currency.applyCurrency(currencySymbol, EMPTY_VALUE));
                            } else {
                                mEditAmount.setText(
                                        Currency.applyCurrency(currencySymbol, DECIMAL_FORMAT.format(hours * rate)));
                                hideTotalError();
                            }
                            // Also reached for zero units, where updateVat shows a zero VAT amount
                            // and keeps the chosen VAT.
                            if (!mBill.getVatList().isEmpty()) {
                                updateVat(mBill.getVatList().get(0));
                            }
                        }
                    }
                }
            }
        };
    }

    private TextWatcher getHoursTextWatcher(final EditText editRate) {
        // Recomputes the total after each change to the units text. The rate is read through
        // obtainCharge, which strips the currency symbol and accepts a decimal comma.
        return new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Cleared units show 0.00 and, if a VAT is chosen, send it through updateVat,
                // which then shows a zero VAT amount. initTopPanel triggers this path when it
                // empties the field.
                if (s.length() == 0) {
                    mEditAmount.setText(Currency.applyCurrency(currencySymbol, EMPTY_VALUE));
                    if (mBill.getVatList().size() > 0) {
                        updateVat(mBill.getVatList().get(0));
                    }
                } else {
                    String strHours = s.toString();
                    double hours = ParseUtils.parseDouble(strHours);
                    double rate = obtainCharge();
                    // A zero or unparseable rate shows 0.00 and does not touch the VAT.
                    if (rate == 0) {
                        mEditAmount.setText(Currency.applyCurrency(currencySymbol, EMPTY_VALUE));
                    } else {
                        // Example: 4 units at 10.00 give 40.00.
                        mEditAmount
                                .setText(Currency.applyCurrency(currencySymbol, DECIMAL_FORMAT.format(hours * rate)));
                        hideTotalError();
                        if (!mBill.getVatList().isEmpty()) {
                            updateVat(mBill.getVatList().get(0));
                        }
                    }
                }
            }
        };
    }

    /**
     * Add-mode variant: picks the default type for a new bill.
     */
    private void initCompensationView() {
        List<CompensationType> compensationTypes = mUser.getCompensationTypes();
        // Sorts the returned list in place, so the first type after sorting becomes the default.
        Collections.sort(compensationTypes, new SettingsItemComparator());
        // The picker is shown only when there is a choice between types.
        if (compensationTypes.size() > 1) {
            final View linComp = findViewById(R.id.linCompensation);
            linComp.setVisibility(View.VISIBLE);
            linComp.setOnClickListener(this);
        }

        // With no types, no type is set and the rate watcher stays inactive.
        if (compensationTypes.size() >= 1) {
            CompensationType settingsItem = compensationTypes.get(0);
            mBill.setCompensationType(settingsItem);
            TextView txtCompensation = (TextView) findViewById(R.id.txtCompensation);
            txtCompensation.setText(settingsItem.getName());
            changeCompensationType(settingsItem, true);

        }
    }

    /**
     * View-mode variant. The picker is shown but disabled, and passing false keeps the stored
     * bill's tags and category. The type panel puts the type's default VAT in the list, so the
     * stored VAT is put back after it.
     */
    private void initCompensationView(Bill bill) {
        CompensationType settingsItem = bill.getCompensationType();
        // The stored VAT is captured first, because initTopPanel's updateVat replaces the bill's
        // VAT list.
        Vat storedVat = bill.getVatList().isEmpty() ? null : bill.getVatList().get(0);
        final View linComp = findViewById(R.id.linCompensation);
        linComp.setVisibility(View.VISIBLE);
        linComp.setEnabled(false);
        TextView txtCompensation = (TextView) findViewById(R.id.txtCompensation);
        txtCompensation.setText(settingsItem.getName());
        changeCompensationType(settingsItem, false);
        // Shows a zero VAT amount; initViewMode later shows the amount of the entry the list then
        // holds.
        updateVatViewAndList(currencySymbol, storedVat);
    }

    /**
     * An unknown code leaves both the symbol and the bill's currency unchanged.
     */
    private void initCurrency(String shortCode) {
        DeclareeApplication application = (DeclareeApplication) getApplication();
        Currency currency = Currency.getCurrency(application, shortCode);
        if (currency != null) {
            currencySymbol = currency.getSymbol();
            mBill.setCurrency(currency.getShortCode());
        }
    }

    /**
     * The order matters. The top panel clears the description and units and applies the rate and
     * VAT, the bottom panel applies tags and category only when the flag is true, and the file
     * panel follows.
     */
    private void changeCompensationType(CompensationType settingsItem, boolean updateProjectAndCategory) {
        initTopPanel(settingsItem);
        initBottomPanel(settingsItem, updateProjectAndCategory);
        initFilePanel(settingsItem);
    }

    private void initTopPanel(CompensationType settingsItem) {
        EditText inputDescription = (EditText) findViewById(R.id.inputDescription);
        // Cleared each time a type is applied; view mode fills it again afterwards.
        inputDescription.setText(null);
        if (!settingsItem.isDescriptionEnabled()) {
            findViewById(R.id.divideDescription).setVisibility(View.GONE);
            inputDescription.setVisibility(View.GONE);
        } else {
            findViewById(R.id.divideDescription).setVisibility(View.VISIBLE);
            inputDescription.setVisibility(View.VISIBLE);
        }

        final TextView txtUnitTitle = (TextView) findViewById(R.id.txtUnitTitle);
        txtUnitTitle.setText(settingsItem.getUnit(getBaseContext()));
        EditText editHours = (EditText) findViewById(R.id.editHours);
        // Emptying the units fires the units watcher, which resets the total to 0.00.
        editHours.setText(null);

        if (settingsItem.isNumberFixed()) {
            findViewById(R.id.divideUnits).setVisibility(View.GONE);
            findViewById(R.id.holderUnits).setVisibility(View.GONE);
        } else {
            findViewById(R.id.divideUnits).setVisibility(View.VISIBLE);
            findViewById(R.id.holderUnits).setVisibility(View.VISIBLE);
        }

        final EditText editRate = (EditText) findViewById(R.id.editRate);

        // The rate stays editable unless the type fixes it. Setting its text below fires the rate
        // watcher.
        editRate.setEnabled(!settingsItem.isRateFixed());
        editRate.setTextColor(!settingsItem.isRateFixed() ?
                getResources().getColor(android.R.color.black) :
                getResources().getColor(R.color.gray));
        editRate.setText(Currency.applyCurrency(currencySymbol, DECIMAL_FORMAT.format(settingsItem.getRate())));

        if (settingsItem.isVatFixed()) {
            findViewById(R.id.dividerVat).setVisibility(View.GONE);
            findViewById(R.id.holderVat).setVisibility(View.GONE);
        } else {
            findViewById(R.id.dividerVat).setVisibility(View.VISIBLE);
            findViewById(R.id.holderVat).setVisibility(View.VISIBLE);
        }
        // Applies the type's default VAT. With the units just emptied its amount is zero until the
        // next edit of units or rate; fixed units take it from the rate now.
        updateVat(settingsItem.getVat());
    }

    private void initBottomPanel(CompensationType compensationType, boolean changeBillData) {
        // The whole bottom panel is hidden only in legacy mode with neither tags nor categories
        // enabled.
        if (mIsLegacyModeEnabled && !compensationType.isTagEnabled() && !compensationType.isCategoryEnabled()) {
            findViewById(R.id.linBottomPanel).setVisibility(View.GONE);
        } else {
            findViewById(R.id.linBottomPanel).setVisibility(View.VISIBLE);
        }

        View tagsHolder = findViewById(R.id.tagsHolder);
        // A fixed tag is also hidden, since its value comes from the type.
        if (!compensationType.isTagEnabled() || compensationType.isTagFixed()) {
            tagsHolder.setVisibility(View.GONE);
        } else {
            tagsHolder.setVisibility(View.VISIBLE);
            tagsHolder.setEnabled(!compensationType.isTagFixed());
        }

        // The type's tags are copied even when empty, so any tag from an earlier type is replaced.
        if (changeBillData) {
            Tag tag1 = compensationType.getTag1();
            if (!Tag.isEmpty(tag1)) {
                getSettingsListHelper().updateTagView(tag1);
            }
            mBill.setTag1(tag1);

            Tag tag2 = compensationType.getTag2();
            if (!Tag.isEmpty(tag2)) {
                getSettingsListHelper().updateTagView(tag2);
            }
            mBill.setTag2(tag2);
        }

        View categoryHolder = findViewById(R.id.categoryHolder);
        if (!compensationType.isCategoryEnabled() || compensationType.isCategoryFixed()) {
            categoryHolder.setVisibility(View.GONE);
            findViewById(R.id.dividerReports).setVisibility(View.GONE);
        } else {
            categoryHolder.setVisibility(View.VISIBLE);
            findViewById(R.id.dividerReports).setVisibility(View.VISIBLE);
        }
        if (changeBillData) {
            Category category = compensationType.getCategory();
            // An empty type category becomes the "none" category, so the bill gets a category
            // object after every type change.
            if (Category.isEmpty(category)) {
                category = Category.getNoneCategory(this);
            }
            updateCategoryView(category.getName());
            mBill.setCategory(category);
        }
    }

    private void initFilePanel(CompensationType compensationType) {
        if (!compensationType.isFilesEnabled()) {
            findViewById(R.id.holderResources).setVisibility(View.GONE);
        } else {
            findViewById(R.id.holderResources).setVisibility(View.VISIBLE);
        }
    }

    private void initViewMode() {
        // From here mBill is the bill from the extras; the defaults set by initView apply only to
        // the discarded object.
        mBill = getBillFromExtras();
        initCurrency(mBill.getCurrency());
        initCompensationView(mBill);
        // The report is loaded only when reports are in use and the bill has a positive report id.
        if (!mIsLegacyModeEnabled && mBill.getReportId() > 0) {
            mBill.setReport(ReportDAO.getReportById(mBill.getReportId()));
        }
        WarningsInitializer initializer = new WarningsInitializer(getBaseContext());
        initializer.addWarnings(mBill.getComment(), mBill.getViolations(), (ViewGroup) findViewById(R.id.linMain));

        EditText inputDescription = (EditText) findViewById(R.id.inputDescription);
        inputDescription.setText(mBill.getDescription());
        inputDescription.setEnabled(false);

        EditText editHours = (EditText) findViewById(R.id.editHours);
        EditText editRate = (EditText) findViewById(R.id.editRate);
        // Units and rate are filled after initCompensationView has cleared them. Their watchers
        // fire and rewrite the total and possibly the VAT entry, so the stored amount is set again
        // just below and wins.
        editHours.setText(DECIMAL_FORMAT_EMPTY.format(mBill.getNumber()));
        editRate.setText(Currency.applyCurrency(currencySymbol, DECIMAL_FORMAT.format(mBill.getCharge())));

        EditText editAmount = (EditText) findViewById(R.id.editAmount);
        editAmount.setText(Currency.applyCurrency(currencySymbol, DECIMAL_FORMAT.format(mBill.getAmount())));

        String date = dateFormat.format(mBill.getExpenseDate());
        TextView txtDate = (TextView) findViewById(R.id.txtDate);
        txtDate.setClickable(false);
        txtDate.setText(date);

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

        // Shows the first VAT entry as the list now stands; after the watchers above this may be
        // an entry rebuilt by updateVat.
        List<Vat> vatList = mBill.getVatList();
        if (!vatList.isEmpty()) {
            Vat vat = vatList.get(0);
            updateVatView(currencySymbol, vat.getAmount());
            updateVatTitleView(vat);
        }

        // Locks every input; initEditMode unlocks them again according to the type's fixed flags.
        inputDescription.setEnabled(false);
        txtDate.setEnabled(false);
        findViewById(R.id.holderVat).setEnabled(false);
        findViewById(R.id.tagsHolder).setEnabled(false);
        findViewById(R.id.categoryHolder).setEnabled(false);
        findViewById(R.id.reportsHolder).setEnabled(false);
        findViewById(R.id.imgAddPhoto).setVisibility(View.GONE);
        findViewById(R.id.txtRemoveExpense).setVisibility(View.GONE);
        editHours.setEnabled(false);
        editRate.setEnabled(false);
        CheckBox cbBillable = (CheckBox) findViewById(R.id.cbBillable);
        cbBillable.setChecked(mBill.isBillable());
        cbBillable.setEnabled(false);
        // Shows both the bill's existing resources and the images stored locally under its id.
        loadBillImage(mBill.getResourceList());
        loadNewBillImage(mBill.getId());

        if (!mIsLegacyModeEnabled) {
            Report report = mBill.getReport();
            // Unknown or missing reports display as "None".
            if (report != null && report.getId() != Report.UNKNOWN_ID) {
                updateReportView(report.getName());
            } else {
                updateReportView(getString(R.string.None));
            }
        }

    }

    private void initActionBar() {
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        setTitle(SpanUtils.createSizeSpan(this, R.string.expense, R.dimen.text_big));
    }

    private void initEditMode() {
        // Keeps the bill's report from before editing in mOldBillReport. The type picker and
        // description rules stay as they were set up in view mode.
        mMode = MODE_EDIT;
        mOldBillReport = mBill.getReport();
        CompensationType compensationType = mBill.getCompensationType();
        initFilePanel(compensationType);
        findViewById(R.id.imgAddPhoto).setVisibility(View.VISIBLE);
        findViewById(R.id.txtDate).setClickable(true);
        findViewById(R.id.txtDate).setEnabled(true);
        findViewById(R.id.tagsHolder).setEnabled(true);
        findViewById(R.id.categoryHolder).setEnabled(true);
        findViewById(R.id.reportsHolder).setEnabled(true);
        findViewById(R.id.inputDescription).setEnabled(true);
        findViewById(R.id.cbBillable).setEnabled(true);
        // Units, rate and VAT become editable only where the type does not fix them.
        findViewById(R.id.editHours).setEnabled(!compensationType.isNumberFixed());
        findViewById(R.id.editRate).setEnabled(!compensationType.isRateFixed());
        findViewById(R.id.holderVat).setEnabled(compensationType.isVatFixed() ? false : true);

        final List<Integer> notDeletedStatuses = Arrays.asList(Bill.NOT_DELETED_STATUSES);
        // The remove link is shown only when the bill's status is not in NOT_DELETED_STATUSES.
        if (!notDeletedStatuses.contains(mBill.getStatus())) {
            findViewById(R.id.txtRemoveExpense).setVisibility(View.VISIBLE);
        }
    }

    private void handleExtras() {
        // 1: view, 2: edit, 3: create
        mMode = getIntent().getIntExtra("EXTRAS_MODE", MODE_VIEW);
    }

    @Override
    public void onVatSelected(Vat vat) {
        // A zero or empty VAT amount is replaced directly; otherwise the base class asks first
        // through showVatIsNotEmptyDialog.
        if (isVatEmpty()) {
            updateVat(vat);
        } else {
            showVatIsNotEmptyDialog(vat);
        }
    }

    private void hideTotalError() {
        final EditText editAmount = (EditText) findViewById(R.id.editAmount);
        editAmount.setError(null);
    }

    /**
     * Zero, negative or unparseable text all count as empty. The currency symbol shown before the
     * amount is stripped first.
     */
    private boolean isVatEmpty() {
        final TextView txtVat = (TextView) findViewById(R.id.txtVat);
        String amountString = txtVat.getText().toString().trim();
        // Starts at -1, so text that fails to parse counts as empty.
        float amount = -1;
        try {
            amount = Float.parseFloat(Currency.removeCurrency(currencySymbol, amountString).replace(",", "."));
        } catch (NumberFormatException e) {
        }
        return amount <= 0;
    }

    private void updateVatTitleView(Vat vat) {
        // With a non-zero percentage the title gets " (p%)" appended, the percentage printed by
        // Java string concatenation. A null VAT or 0% shows the plain title.
        String text = "";
        if (vat != null && vat.getPercentage() != 0) {
            text = vat.getPercentage() + "%";
        }
        final TextView txtVatTitle = (TextView) findViewById(R.id.txtVatTitle);
        txtVatTitle.setText(getString(R.string.vat) + (text.isEmpty() ? "" : " (" + text + ")"));
    }

    private void onRemoveExpenseClick() {
        // Online, deletion is always offered. Offline, it is offered only for sync status 0, the
        // status onSaveClicked gives a newly created bill.
        if (NetworkUtils.isOn(this)) {
            showDeleteExpenseDialog();
        } else if (mBill.getSyncStatus() == 0) {
            showDeleteExpenseDialog();
        } else {
            showToast(R.string.no_internet);
        }
    }

    private void showChooseVatDialog() {
        if (vatDialogFragment == null) {
            vatDialogFragment = SingleVatDialogFragment.newInstance(mUser.getVatList());
        }
        FragmentTransaction fTransaction = getFragmentManager().beginTransaction();
        // The same fragment instance is added on every click, tagged with VatDialogFragment's
        // class name.
        fTransaction.add(vatDialogFragment, VatDialogFragment.class.getName());
        fTransaction.commitAllowingStateLoss();
    }

    private String obtainDescription() {
        EditText inputDescription = (EditText) findViewById(R.id.inputDescription);
        return inputDescription.getText().toString().trim();
    }

    /**
     * Strips the currency symbol and turns a decimal comma into a point, so "12,50" parses as
     * 12.50. Unparseable text yields 0.
     */
    private double obtainAmount() {
        EditText editAmount = (EditText) findViewById(R.id.editAmount);
        double amount = 0;
        try {
            String totalString = editAmount.getText().toString().trim().replace(",", ".");
            amount = Double.parseDouble(Currency.removeCurrency(currencySymbol, totalString));
        } catch (NumberFormatException e) {
            L.d("" + e);
        }
        return amount;
    }

    /**
     * Same parsing as obtainAmount, applied to the rate field.
     */
    private double obtainCharge() {
        EditText editRate = (EditText) findViewById(R.id.editRate);
        double rate = 0;
        try {
            String chargeString = editRate.getText().toString().trim().replace(",", ".");
            rate = Double.parseDouble(Currency.removeCurrency(currencySymbol, chargeString));
        } catch (NumberFormatException e) {
            L.d("" + e);
        }
        return rate;
    }

    /**
     * Units carry no currency symbol, so only the decimal comma is converted; unparseable text
     * yields 0.
     */
    private double obtainHours() {
        EditText editHours = (EditText) findViewById(R.id.editHours);
        double hours = 0;
        try {
            String hoursString = editHours.getText().toString().trim().replace(",", ".");
            hours = Double.parseDouble(hoursString);
        } catch (NumberFormatException e) {
            L.d("" + e);
        }

        return hours;
    }

    private void onSaveClicked() {
        // Snapshot taken before validation, because the validators write description, number and
        // amount into mBill as they go.
        Bill tmpBill = new Bill();
        Bill.clone(mBill, tmpBill);
        try {
            CompensationType compensationType = mBill.getCompensationType();
            // Validators run in this order, and the first failure stops the save.
            validateDescription(compensationType);
            validateUnits(compensationType);
            validateAmount(compensationType);
            validateTag(compensationType);
            validateCategory(compensationType);
            validateFiles(compensationType);
        } catch (ValidationException e) {
            SpanToast.showText(getBaseContext(), e.getMessage());
            // The snapshot replaces mBill, undoing any partial writes made by earlier validators.
            mBill = tmpBill;
            return;
        }
        // The charge is read from the rate field only after validation passes.
        mBill.setCharge(obtainCharge());
        CheckBox cbBillable = (CheckBox) findViewById(R.id.cbBillable);
        mBill.setIsBillable(cbBillable.isChecked());
        if (mMode == MODE_ADD) {
            // New bills get a local id and a random hash, and sync status 0.
            mBill.setId(Bill.createLocalId());
            mBill.setHash(UUID.randomUUID().toString());
            mBill.setSyncStatus(0);

            BillDAO.save(mBill, newImagePathList);
            Answers.getInstance().logCustom(new CustomEvent("Created Compensation Expense"));

        } else if (mMode == MODE_EDIT) {
            // Edit path: the bill is marked as updated if it was already synced.
            mBill.setSyncStatusToUpdatedIfSynced();
            // The bill-VAT ids come from the bill as it was opened; updateVat made new entries.
            List<Vat> openedVats = getBillFromExtras().getVatList();
            for (Vat vat : mBill.getVatList()) {
                for (Vat persistedVat : openedVats) {
                    // Entries are matched by VAT id; unmatched entries keep whatever billVatId
                    // they had.
                    if (vat.getId() == persistedVat.getId()) {
                        vat.setBillVatId(persistedVat.getBillVatId());
                    }
                }
            }
            Answers.getInstance().logCustom(new CustomEvent("Updated Compensation Expense"));
            BillDAO.update(mBill, newImagePathList);
        }

        // Runs after both the create and update paths, and then closes with result RESULT_SAVED.
        uploadData();
        setResult(BillListActivity.RESULT_SAVED);
        finish();
    }

    private void validateDescription(CompensationType compensationType) throws ValidationException {
        // A disabled description takes the type's name. A required one must be non-empty and at
        // least MIN_DESCRIPTION_CHAR long after trimming. An optional empty one also falls back to
        // the type's name.
        if (!compensationType.isDescriptionEnabled()) {
            mBill.setDescription(compensationType.getName());
        } else if (compensationType.isDescriptionRequired()) {
            String description = obtainDescription();
            if (description.isEmpty()) {
                throw new ValidationException(DESCRIPTION_MISSED, getString(R.string.Please_enter_description));
            } else if (description.length() < MIN_DESCRIPTION_CHAR) {
                throw new ValidationException(DESCRIPTION_MISSED, getString(R.string.Description_need_3_char));
            }
            mBill.setDescription(description);
        } else {
            String description = obtainDescription();
            if (!description.isEmpty()) {
                mBill.setDescription(description);
            } else {
                mBill.setDescription(compensationType.getName());
            }

        }
    }

    private void validateUnits(CompensationType compensationType) {
        // With fixed units, 0 is stored as the number, and the rate alone makes the total.
        if (compensationType.isNumberFixed()) {
            mBill.setNumber(0);
        } else {
            String unit = compensationType.getUnit(getBaseContext());
            double hours = obtainHours();
            // Units must be positive whatever the limits.
            if (hours <= 0) {
                throw new ValidationException(WRONG_HOURS, String.format(getString(R.string.__should_be_more_than_0),
                        unit));
            }
            double min = compensationType.getMin();
            double max = compensationType.getMax();
            double step = compensationType.getStep();
            // When both min and max are 0 or below there are no limits. A max of 0 or below means
            // no upper bound.
            if (max <= 0 && min <= 0) {
                mBill.setNumber(hours);
            } else {
                if (hours < min) {
                    String text = getString(R.string.__should_be__or_more);
                    throw new ValidationException(WRONG_HOURS, String.format(text, unit,
                            DECIMAL_FORMAT_ABSENT.format(min)));
                } else if (max <= 0 || hours <= max) {
                    // The step is checked only inside the range. Example: with min 1, max 10 and
                    // step 0.5, 2.5 passes, 2.3 fails as not a multiple and 12 fails as more than
                    // 10.
                    if (step > 0) {
                        if (hours % step != 0) {
                            String text = getString(R.string.__should_be_a_multiple_of);
                            throw new ValidationException(WRONG_HOURS, String.format(text, unit,
                                    DECIMAL_FORMAT_ABSENT.format(step)));
                        }
                    }
                    mBill.setNumber(hours);
                } else {
                    String text = getString(R.string.__should_be__or_less);
                    throw new ValidationException(WRONG_HOURS, String.format(text, unit,
                            DECIMAL_FORMAT_ABSENT.format(max)));
                }
            }
        }
    }

    private void validateAmount(CompensationType compensationType) {
        // Stores the parsed total as it is; text that cannot be parsed is saved as 0.
        double amount = obtainAmount();
        mBill.setAmount(amount);
    }

    private void validateTag(CompensationType compensationType) throws ValidationException {
        // Only the first tag is checked when a tag is required.
        if (compensationType.isTagRequired()) {
            if (Tag.isEmpty(mBill.getTag1())) {
                throw new ValidationException(PROJECT_MISSED, getString(R.string.Select_a_project));
            }
        }
    }

    private void validateCategory(CompensationType compensationType) throws ValidationException {
        if (compensationType.isCategoryRequired()) {
            if (Category.isEmpty(mBill.getCategory())) {
                throw new ValidationException(CATEGORY_MISSED, getString(R.string.Select_a_category));
            }
        }
    }

    private void validateFiles(CompensationType compensationType) throws ValidationException {
        // Existing resources, the bill's stored image paths and newly added paths are summed, with
        // null lists counted as 0. A single attachment of any kind passes.
        if (compensationType.isFilesRequired()) {
            List<Resource> resourceList = mBill.getResourceList();
            int billResourceListSize = resourceList == null ? 0 : resourceList.size();
            int billPathListSize = billImagePathList == null ? 0 : billImagePathList.size();
            int newPathListSize = newImagePathList == null ? 0 : newImagePathList.size();
            int attachedResourcesSize = billPathListSize + newPathListSize + billResourceListSize;
            if (attachedResourcesSize <= 0) {
                throw new ValidationException(FILE_MISSED, getString(R.string.Select_at_least_1_photo));
            }
        }
    }
}
