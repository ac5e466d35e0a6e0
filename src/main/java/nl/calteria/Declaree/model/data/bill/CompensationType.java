/*
 * Describes a compensation type: an id and name, a unit code with min, max and step values, a
 * rate, and optional VAT, category and two tags, together with flags for whether the number, rate,
 * VAT, category, files, description and tags are enabled, required or fixed. Identity is by id
 * alone: equals and hashCode ignore every other field. For settings lists it shows as a single
 * title, with getData carrying only id and name. getUnit(Context) turns the unit code into a
 * localized label.
 */
package nl.calteria.Declaree.model.data.bill;

import android.content.Context;
import android.support.annotation.NonNull;

import nl.calteria.Declaree.R;
import nl.calteria.Declaree.model.data.json.JsonConverter;

public class CompensationType implements SettingsItem, Enableable {


    /**
     * Null and id 0 both count as empty.
     */
    public static boolean isEmpty(CompensationType type) {
        return type == null || type.getId() == UNKNOWN_ID;
    }

    @Override
    public String toString() {
        return JsonConverter.newCompensationType(this).toString();
    }

    @Override
    public int getViewType() {
        return SettingsItem.ITEM_SINGLE_TITLE;
    }

    /**
     * Returns a new plain Data with only the id and name.
     */
    @Override
    public Data getData() {
        Data data = new Data();
        data.setId(mId);
        data.setName(mName);
        return data;
    }

    /**
     * Because equals compares only ids, any two objects still at this id compare equal.
     */
    public static final int UNKNOWN_ID = 0;

    /**
     * Unit codes 0 to 4. UNIT_HOURS is 0, the int default, so a new instance reads as hours until
     * setUnit is called.
     */
    public static final int UNIT_HOURS = 0;
    public static final int UNIT_DAYS = 1;
    public static final int UNIT_DAYPARTS = 2;
    public static final int UNIT_MINUTES = 3;
    public static final int UNIT_TIMES = 4;

    private long mId = UNKNOWN_ID;
    private String mName;
    private boolean mNumberFixed;
    private double mMin;
    private int mUnit;
    private double mRate;
    private boolean mRateFixed;
    private boolean mVatFixed;
    private boolean mCategoryEnabled;
    private boolean mCategoryFixed;
    private boolean mCategoryRequired;
    private boolean mFilesEnabled;
    private boolean mFilesRequired;
    private boolean mDescriptionEnabled;
    private boolean mDescriptionRequired;
    /**
     * Min, max and step all start at 0.0, and nothing here checks that min is at most max or that
     * step is positive.
     */
    private double mMax;
    private double mStep;
    private boolean mIsEnabled;
    /**
     * VAT, category and both tags start null and are stored unchecked.
     */
    private Vat mVat;
    private Category mCategory;
    private boolean mTagEnabled;
    private boolean mTagRequired;
    private boolean mTagFixed;
    private Tag mTag1;
    private Tag mTag2;

    /**
     * Only the exact class and mId take part, so two objects with id 7 but different names or
     * rates are equal, and List.contains or HashSet lookups match them.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CompensationType that = (CompensationType) o;

        return mId == that.mId;
    }

    /**
     * Folds the 64-bit id into an int by XOR-ing its high and low halves; for example, id 5 gives
     * 5. Equal ids give equal hashes, which matches equals.
     */
    @Override public int hashCode() {
        return (int) (mId ^ (mId >>> 32));
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public boolean isNumberFixed() {
        return mNumberFixed;
    }

    public void setNumberFixed(boolean numberFixed) {
        mNumberFixed = numberFixed;
    }

    public double getMin() {
        return mMin;
    }

    public void setMin(double min) {
        mMin = min;
    }

    /**
     * Returns the raw code; the getUnit(Context) overload below returns the display label.
     */
    public int getUnit() {
        return mUnit;
    }

    public void setUnit(int unit) {
        mUnit = unit;
    }

    public double getRate() {
        return mRate;
    }

    public void setRate(double rate) {
        mRate = rate;
    }

    public boolean isRateFixed() {
        return mRateFixed;
    }

    public void setRateFixed(boolean rateFixed) {
        mRateFixed = rateFixed;
    }

    public boolean isVatFixed() {
        return mVatFixed;
    }

    public void setVatFixed(boolean vatFixed) {
        mVatFixed = vatFixed;
    }

    public boolean isCategoryEnabled() {
        return mCategoryEnabled;
    }

    public void setCategoryEnabled(boolean categoryEnabled) {
        mCategoryEnabled = categoryEnabled;
    }

    public boolean isCategoryRequired() {
        return mCategoryRequired;
    }

    public void setCategoryRequired(boolean categoryRequired) {
        mCategoryRequired = categoryRequired;
    }

    public boolean isCategoryFixed() {
        return mCategoryFixed;
    }

    public void setCategoryFixed(boolean categoryFixed) {
        mCategoryFixed = categoryFixed;
    }

    public boolean isFilesEnabled() {
        return mFilesEnabled;
    }

    public void setFilesEnabled(boolean filesEnabled) {
        mFilesEnabled = filesEnabled;
    }

    public boolean isFilesRequired() {
        return mFilesRequired;
    }

    public void setFilesRequired(boolean filesRequired) {
        mFilesRequired = filesRequired;
    }

    public boolean isDescriptionEnabled() {
        return mDescriptionEnabled;
    }

    public void setDescriptionEnabled(boolean descriptionEnabled) {
        mDescriptionEnabled = descriptionEnabled;
    }

    public boolean isDescriptionRequired() {
        return mDescriptionRequired;
    }

    public void setDescriptionRequired(boolean descriptionRequired) {
        mDescriptionRequired = descriptionRequired;
    }

    public double getMax() {
        return mMax;
    }

    public void setMax(double max) {
        mMax = max;
    }

    public double getStep() {
        return mStep;
    }

    public void setStep(double step) {
        mStep = step;
    }

    public Vat getVat() {
        return mVat;
    }

    public void setVat(Vat vat) {
        mVat = vat;
    }

    public Category getCategory() {
        return mCategory;
    }

    public void setCategory(Category category) {
        mCategory = category;
    }

    public boolean isTagEnabled() {
        return mTagEnabled;
    }

    public void setTagEnabled(boolean tagEnabled) {
        mTagEnabled = tagEnabled;
    }

    public boolean isTagRequired() {
        return mTagRequired;
    }

    public void setTagRequired(boolean tagRequired) {
        mTagRequired = tagRequired;
    }

    public boolean isTagFixed() {
        return mTagFixed;
    }

    public void setTagFixed(boolean tagFixed) {
        mTagFixed = tagFixed;
    }

    public Tag getTag1() {
        return mTag1;
    }

    public void setTag1(Tag tag1) {
        mTag1 = tag1;
    }

    public Tag getTag2() {
        return mTag2;
    }

    public void setTag2(Tag tag2) {
        mTag2 = tag2;
    }

    @Override
    public boolean isEnabled() {
        return mIsEnabled;
    }

    public void setIsEnabled(boolean isEnabled) {
        mIsEnabled = isEnabled;
    }

    /**
     * Any code not listed, including UNIT_HOURS and an out-of-range value such as 7, falls to the
     * default and yields the hours string.
     */
    public String getUnit(@NonNull Context context) {
        switch (mUnit) {
            case UNIT_DAYPARTS:
                return context.getString(R.string.Dayparts);
            case UNIT_DAYS:
                return context.getString(R.string.Days);
            case UNIT_MINUTES:
                return context.getString(R.string.Minutes);
            case UNIT_TIMES:
                return context.getString(R.string.Times);
            default:
                return context.getString(R.string.hours);
        }
    }
}
