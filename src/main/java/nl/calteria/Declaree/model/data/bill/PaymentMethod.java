/*
 * Represents a payment method with an id, name, enabled flag and type code (PERSONAL 0 or BUSINESS
 * 1, defaulting to PERSONAL). For settings lists it shows as a single title, with getData carrying
 * id and name. Id 0 marks "no payment method": getNonePaymentMethod builds such a placeholder with
 * a localized name, and isEmpty treats it like null. clone copies all four fields into a new
 * instance.
 */
package nl.calteria.Declaree.model.data.bill;

import android.app.Activity;

import nl.calteria.Declaree.R;
import nl.calteria.Declaree.model.data.json.JsonConverter;

public class PaymentMethod implements Cloneable, SettingsItem, Enableable {

    public static final int UNKNOWN_ID = 0;

    private String mName;
    private long mId = UNKNOWN_ID;
    private boolean mIsEnabled;
    /**
     * Starts as PERSONAL; setType stores any int without checking it against Type.
     */
    private int mType = Type.PERSONAL;

    @Override
    public String toString() {
        return JsonConverter.newPaymentMethod(this).toString();
    }

    @Override
    public int getViewType() {
        return SettingsItem.ITEM_SINGLE_TITLE;
    }

    @Override public Data getData() {
        Data data = new Data();
        data.setId(mId);
        data.setName(mName);
        return data;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    /**
     * Copies all four fields; none of them is a mutable object, so the copy shares no state with
     * the original.
     */
    @Override protected PaymentMethod clone() {
        PaymentMethod payment = new PaymentMethod();
        payment.setId(mId);
        payment.setName(mName);
        payment.setEnabled(mIsEnabled);
        payment.setType(mType);
        return payment;
    }

    /**
     * The placeholder is enabled so it passes isEnabled filters, and its type stays at the
     * PERSONAL default.
     */
    public static PaymentMethod getNonePaymentMethod(Activity activity) {
        PaymentMethod paymentMethodNone = new PaymentMethod();
        paymentMethodNone.setId(UNKNOWN_ID);
        paymentMethodNone.setName(activity.getString(R.string.None));
        paymentMethodNone.setEnabled(true);
        return paymentMethodNone;
    }

    @Override public boolean isEnabled() {
        return mIsEnabled;
    }

    public void setEnabled(boolean isEnabled) {
        mIsEnabled = isEnabled;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public interface Type {
        int PERSONAL = 0;
        int BUSINESS = 1;
    }

    /**
     * Null and id 0 both count as empty.
     */
    public static boolean isEmpty(PaymentMethod paymentMethod) {
        return paymentMethod == null || paymentMethod.getId() == UNKNOWN_ID;
    }
}
