/*
 * Models a user: name and username fields, an int id, organization name and id, an expired flag,
 * per-user defaults (payment method, two tags, category, currency, approver) and one Settings
 * object. Reference lists for VATs, categories, tag levels, tags, payment methods, compensation
 * types, mileage rates and groups start empty and are returned live for callers to fill.
 * getEnabledVats filters the VAT list. isBillableEnabled combines the Settings billable flag and
 * billable groups with the user's own groups through isInGroups. setSettings must run before
 * getSettings or isBillableEnabled is relied on.
 */
package nl.calteria.Declaree.model.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import nl.calteria.Declaree.model.data.bill.Category;
import nl.calteria.Declaree.model.data.bill.CompensationType;
import nl.calteria.Declaree.model.data.bill.MileageRate;
import nl.calteria.Declaree.model.data.bill.PaymentMethod;
import nl.calteria.Declaree.model.data.bill.Tag;
import nl.calteria.Declaree.model.data.bill.TagLevel;
import nl.calteria.Declaree.model.data.bill.Vat;
import nl.calteria.Declaree.model.data.json.JsonConverter;

public class User {
    /**
     * Starts null; isBillableEnabled dereferences it directly, so calling that method before
     * setSettings throws a NullPointerException.
     */
    private Settings mSettings;

    /**
     * Each list is created empty and its getter returns this same instance, so callers populate
     * and clear them in place; there are no setters for them.
     */
    private List<Vat> mVatList = new ArrayList<>();
    private List<Category> mCategoryList = new ArrayList<>();
    private List<TagLevel> mTagLevelList = new ArrayList<>();
    private List<Tag> mTagList = new ArrayList<>();
    private List<PaymentMethod> mPaymentMethods = new ArrayList<>();
    private List<CompensationType> mCompensationTypes = new ArrayList<>();
    private List<MileageRate> mMileageRates = new ArrayList<>();
    private List<Group> mGroups = new ArrayList<>();

    private String mUsername;
    private String mLastName;
    private String mFirstName;
    private String mFullName;

    /**
     * Unset user id is -1, whereas Category, PaymentMethod and CompensationType use 0 as their
     * unknown id.
     */
    public static final int UNKNOWN_ID = -1;
    private int mId = UNKNOWN_ID;

    private String mOrganizationName;
    /**
     * The organization id is a long while the user id is an int.
     */
    private long mOrganizationId;
    private boolean mIsExpired;

    @Override
    public String toString() {
        // Serializes through JsonConverter.newUser on every call, so the output tracks the current
        // state.
        return JsonConverter.newUser(this).toString();
    }

    /**
     * Null until set; PaymentMethod.isEmpty treats null and a method with id 0 the same way.
     */
    public @Nullable
    PaymentMethod getDefaultPaymentMethod() {
        return mDefaultPaymentMethod;
    }

    public void setDefaultPaymentMethod(PaymentMethod defaultPaymentMethod) {
        mDefaultPaymentMethod = defaultPaymentMethod;
    }


    public Tag getDefaultTag1() {
        return mDefaultTag1;
    }

    public void setDefaultTag1(Tag defaultTag1) {
        mDefaultTag1 = defaultTag1;
    }

    public Tag getDefaultTag2() {
        return mDefaultTag2;
    }

    public void setDefaultTag2(Tag defaultTag2) {
        mDefaultTag2 = defaultTag2;
    }

    /**
     * All default selections start null and are stored unchecked; nothing here verifies that they
     * appear in the matching lists.
     */
    private PaymentMethod mDefaultPaymentMethod;
    private Tag mDefaultTag1;
    private Tag mDefaultTag2;
    private Approver mSubmitTo;
    private String mDefaultCurrency;

    public @Nullable String getDefaultCurrency() {
        return mDefaultCurrency;
    }

    public void setDefaultCurrency(String defaultCurrency) {
        mDefaultCurrency = defaultCurrency;
    }

    public @Nullable Category getDefaultCategory() {
        return mDefaultCategory;
    }

    public void setDefaultCategory(Category defaultCategory) {
        mDefaultCategory = defaultCategory;
    }

    private Category mDefaultCategory;

    @NonNull
    public Settings getSettings() {
        return mSettings;
    }

    public boolean isExpired() {
        return mIsExpired;
    }

    public void setExpired(boolean expired) {
        mIsExpired = expired;
    }

    public void setSettings(Settings settings) {
        mSettings = settings;
    }

    public List<Vat> getVatList() {
        return mVatList;
    }

    /**
     * Builds a new list on each call holding only VATs whose isEnabled is true, in their original
     * order. Changing the result does not touch mVatList, and it is empty when no VAT is enabled.
     */
    public List<Vat> getEnabledVats() {
        ArrayList<Vat> vats = new ArrayList<>();
        for (Vat vat : mVatList) {
            if (vat.isEnabled()) {
                vats.add(vat);
            }
        }
        return vats;
    }

    public List<Category> getCategoryList() {
        return mCategoryList;
    }

    public List<TagLevel> getTagLevelList() {
        return mTagLevelList;
    }

    public List<Tag> getTagList() {
        return mTagList;
    }

    public List<PaymentMethod> getPaymentMethodList() {
        return mPaymentMethods;
    }

    public List<CompensationType> getCompensationTypes() {
        return mCompensationTypes;
    }

    public List<MileageRate> getMileageRates() {
        return mMileageRates;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public String getFullName() {
        return mFullName;
    }

    public void setFullName(String fullName) {
        mFullName = fullName;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getOrganizationName() {
        return mOrganizationName;
    }

    public void setOrganizationName(String organizationName) {
        mOrganizationName = organizationName;
    }

    public long getOrganizationId() {
        return mOrganizationId;
    }

    public void setOrganizationId(long organizationId) {
        mOrganizationId = organizationId;
    }

    public Approver getSubmitTo() {
        return mSubmitTo;
    }

    public void setSubmitTo(Approver submitTo) {
        mSubmitTo = submitTo;
    }

    public List<Group> getGroups() {
        return mGroups;
    }

    /**
     * Kept separately from mTagList; the setter does not compare it with the list size.
     */
    private int tagsCount;

    public int getTagsCount() {
        return tagsCount;
    }

    public void setTagsCount(int tagsCount) {
        this.tagsCount = tagsCount;
    }

    /**
     * Worked cases: trackBillable false gives false. trackBillable true with no billable groups
     * gives true for every user. With billable groups [A, B], a user in [B] gets true and a user
     * in [C] gets false.
     */
    public boolean isBillableEnabled() {
        return mSettings.isTrackBillable() && (mSettings.getBillableGroups().isEmpty() || isInBillableGroup());
    }

    private boolean isInBillableGroup() {
        return isInGroups(mSettings.getBillableGroups());
    }

    /**
     * Returns true at the first group that mGroups contains, using List.contains and therefore
     * Group.equals. An empty argument gives false, which is why isBillableEnabled checks for
     * emptiness first.
     */
    public boolean isInGroups(@NonNull List<Group> groups) {
        for (Group group: groups) {
            if (mGroups.contains(group)) {
                return true;
            }
        }

        return false;
    }
}
