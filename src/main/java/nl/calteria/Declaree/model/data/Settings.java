/*
 * Holds a flat set of settings (required-field flags, feature toggles, a currency string, mileage
 * and hourly rates, a default mileage category and a billable label and group list), each behind a
 * plain getter and setter that stores the value unchecked. User.isBillableEnabled combines
 * trackBillable with the billable group list to decide whether billable tracking applies to a
 * user. toString returns the JSON built by JsonConverter.newSettings, so its text reflects
 * whatever that converter reads from these getters.
 */
package nl.calteria.Declaree.model.data;

import java.util.ArrayList;
import java.util.List;

import nl.calteria.Declaree.model.data.bill.Category;
import nl.calteria.Declaree.model.data.json.JsonConverter;

public class Settings {

    /**
     * Created empty and never reassigned, and there is no setter; getBillableGroups hands out this
     * same instance, so the list is filled or cleared in place. User.isBillableEnabled treats an
     * empty list as no group restriction.
     */
    private List<Group> mBillableGroups = new ArrayList<>();

    public boolean isAppInputVat() {
        return appInputVat;
    }

    public void setAppInputVat(boolean appInputVat) {
        this.appInputVat = appInputVat;
    }

    public boolean isCategoryRequired() {
        return categoryRequired;
    }

    public void setCategoryRequired(boolean categoryRequired) {
        this.categoryRequired = categoryRequired;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public boolean isDescriptionRequired() {
        return descriptionRequired;
    }

    public void setDescriptionRequired(boolean descriptionRequired) {
        this.descriptionRequired = descriptionRequired;
    }

    public boolean isTagRequired() {
        return tagRequired;
    }

    public void setTagRequired(boolean tagRequired) {
        this.tagRequired = tagRequired;
    }

    public boolean isTagEnabled() {
        return isTagEnabled;
    }

    /**
     * The setter keeps the isTagEnabled field name, so it is setIsTagEnabled while the getter is
     * isTagEnabled.
     */
    public void setIsTagEnabled(boolean isTagEnabled) {
        this.isTagEnabled = isTagEnabled;
    }

    public boolean isResourceRequired() {
        return resourceRequired;
    }

    public void setResourceRequired(boolean resourceRequired) {
        this.resourceRequired = resourceRequired;
    }

    public boolean isPaymentMethodRequired() {
        return isPaymentMethodRequired;
    }

    public void setPaymentMethodRequired(boolean isPaymentMethodRequired) {
        this.isPaymentMethodRequired = isPaymentMethodRequired;
    }

    /**
     * Stored as a raw int with no range check; this class defines no constants for its values.
     */
    public int getDefaultMileageUnit() {
        return defaultMileageUnit;
    }

    public void setDefaultMileageUnit(int defaultMileageUnit) {
        this.defaultMileageUnit = defaultMileageUnit;
    }

    public Category getDefaultMileageCategory() {
        return defaultMileageCategory;
    }

    public void setDefaultMileageCategory(Category defaultMileageCategory) {
        this.defaultMileageCategory = defaultMileageCategory;
    }

    /**
     * The per-mile and per-km rates are independent fields, and nothing here converts one into the
     * other, so setting one leaves the other unchanged.
     */
    public double getRatePerMile() {
        return ratePerMile;
    }

    public void setRatePerMile(double ratePerMile) {
        this.ratePerMile = ratePerMile;
    }

    public double getRatePerKm() {
        return ratePerKm;
    }

    public void setRatePerKm(double ratePerKm) {
        this.ratePerKm = ratePerKm;
    }

    public double getDefaultHourlyCharge() {
        return defaultHourlyCharge;
    }

    public void setDefaultHourlyCharge(double defaultHourlyCharge) {
        this.defaultHourlyCharge = defaultHourlyCharge;
    }

    /**
     * Fields without initializers start at Java defaults: false for the flags, 0 and 0.0 for the
     * numbers, and null for currency and defaultMileageCategory until set.
     */
    private boolean appInputVat;
    private String currency;
    private boolean categoryRequired;
    private boolean descriptionRequired;
    private boolean tagRequired;
    private boolean isTagEnabled;
    private boolean resourceRequired;
    private boolean isPaymentMethodRequired;
    private boolean isPaymentMethodEnabled;
    private int defaultMileageUnit;
    private Category defaultMileageCategory;
    private double ratePerMile;
    private double ratePerKm;
    private double defaultHourlyCharge;

    public boolean isPaymentMethodEnabled() {
        return isPaymentMethodEnabled;
    }

    public void setPaymentMethodEnabled(boolean isPaymentMethodEnabled) {
        this.isPaymentMethodEnabled = isPaymentMethodEnabled;
    }

    /**
     * Unlike the other toggles, legacy mode starts enabled, so a freshly constructed Settings
     * reports true until setLegacyModeEnabled(false) is called.
     */
    private boolean isLegacyModeEnabled = true;

    public boolean isLegacyModeEnabled() {
        return isLegacyModeEnabled;
    }

    public void setLegacyModeEnabled(boolean isLegacyModeEnabled) {
        this.isLegacyModeEnabled = isLegacyModeEnabled;
    }

    private boolean isManagerFixed = false;

    public boolean isManagerFixed() {
        return isManagerFixed;
    }

    public void setManagerFixed(boolean isManagerFixed) {
        this.isManagerFixed = isManagerFixed;
    }

    private boolean isMileageEnabled = false;

    public boolean isMileageEnabled() {
        return isMileageEnabled;
    }

    public void setMileageEnabled(boolean isMileageEnabled) {
        this.isMileageEnabled = isMileageEnabled;
    }

    private boolean isCompensationEnabled = false;

    public boolean isCompensationEnabled() {
        return isCompensationEnabled;
    }

    public void setCompensationEnabled(boolean isCompensationEnabled) {
        this.isCompensationEnabled = isCompensationEnabled;
    }

    private boolean isSignatureRequired = false;

    public boolean isSignatureRequired() {
        return isSignatureRequired;
    }

    public void setSignatureRequired(boolean isSignatureRequired) {
        this.isSignatureRequired = isSignatureRequired;
    }

    private boolean isMileageDistanceFixed = false;

    public boolean isMileageDistanceFixed() {
        return isMileageDistanceFixed;
    }

    public void setMileageDistanceFixed(boolean isMileageDistanceFixed) {
        this.isMileageDistanceFixed = isMileageDistanceFixed;
    }

    private boolean isOneTagPerReport = false;

    public boolean isOneTagPerReport() {
        return isOneTagPerReport;
    }

    public void setOneTagPerReport(boolean isOneTagPerReport) {
        this.isOneTagPerReport = isOneTagPerReport;
    }

    /**
     * Master switch read first by User.isBillableEnabled; while false, billable tracking is off
     * regardless of the billable groups.
     */
    private boolean trackBillable = false;

    public boolean isTrackBillable() {
        return trackBillable;
    }

    public void setTrackBillable(boolean trackBillable) {
        this.trackBillable = trackBillable;
    }

    /**
     * Starts null; no default label is supplied here.
     */
    private String billableLabel;

    public String getBillableLabel() {
        return billableLabel;
    }

    public void setBillableLabel(String billableLabel) {
        this.billableLabel = billableLabel;
    }

    /**
     * Returns the live list, not a copy, so additions by the caller change what
     * User.isBillableEnabled sees.
     */
    public List<Group> getBillableGroups() {
        return mBillableGroups;
    }

    @Override
    public String toString() {
        // Builds a fresh JSON object on every call, so the text always reflects the current field
        // values.
        return JsonConverter.newSettings(this).toString();
    }
}
