package nl.calteria.Declaree.model.data.bill;

import nl.calteria.Declaree.model.data.json.JsonConverter;

/**
 * A price per distance unit. It is shown in settings lists with the rate and unit as second
 * title, e.g. "0.19 / km".
 */
public class MileageRate implements SettingsItem {

    private int mId;
    private String mName;
    /**
     * A Units.Index value.
     */
    private int mUnit;
    private double mRate;
    private Category mCategory;

    @Override
    public String toString() {
        return JsonConverter.newMileageRate(this).toString();
    }

    @Override
    public int getViewType() {
        return ITEM_TWO_TITLES;
    }

    @Override public TwoTitlesData getData() {
        TwoTitlesData data = new TwoTitlesData();
        data.setId(mId);
        data.setName(mName);
        data.setSecondaryName(DECIMAL_FORMAT.format(mRate) + " / " + Units.valueOf(mUnit).getUnitShortName());
        return data;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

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

    public Category getCategory() {
        return mCategory;
    }

    public void setCategory(Category category) {
        mCategory = category;
    }

    /**
     * Id 0, the JSON reader's value for a missing rate, counts as empty.
     */
    public static boolean isEmpty(MileageRate mileageRate) {
        return mileageRate == null || mileageRate.getId() == 0;
    }
}
