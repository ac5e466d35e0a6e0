package nl.calteria.Declaree.model.data.bill;

/**
 * A VAT rate, or a VAT amount on a bill. id, percentage and enabled describe the rate; amount and
 * billVatId belong to the bill's VAT line, where billVatId 0 means the line is not on the server
 * yet.
 */
public class Vat {

    private int mId;
    private int mPercentage;
    private boolean mIsEnabled;
    private double mAmount;
    private int mBillVatId;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getPercentage() {
        return mPercentage;
    }

    public void setPercentage(int percentage) {
        mPercentage = percentage;
    }

    public boolean isEnabled() {
        return mIsEnabled;
    }

    public void setIsEnabled(boolean isEnabled) {
        mIsEnabled = isEnabled;
    }

    public double getAmount() {
        return mAmount;
    }

    public void setAmount(double amount) {
        mAmount = amount;
    }

    public int getBillVatId() {
        return mBillVatId;
    }

    public void setBillVatId(int billVatId) {
        mBillVatId = billVatId;
    }
}
