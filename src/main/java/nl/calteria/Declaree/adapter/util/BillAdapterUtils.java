/*
 * Picks one of four icon pairs for a bill and sets it on the given view, taking the red variant of
 * the pair when the bill is flagged.
 */
package nl.calteria.Declaree.adapter.util;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.ImageView;

import nl.calteria.Declaree.R;
import nl.calteria.Declaree.model.data.bill.Bill;
import nl.calteria.Declaree.model.data.bill.PaymentMethod;

public class BillAdapterUtils {

    /**
     * Sets bill icon. The red variant is used when the bill has violations or a comment.
     *
     * @param bill      the bill
     * @param imageView the image view
     */
    public static void setBillIcon(@NonNull final Bill bill, @NonNull final ImageView imageView) {
        // The bill is flagged when its violations list is not empty or its comment is not empty;
        // TextUtils.isEmpty treats a null comment as empty, so null does not flag the bill.
        boolean hasViolation = bill.getViolations().size() > 0 || !TextUtils.isEmpty(bill.getComment());
        final PaymentMethod paymentMethod = bill.getPaymentMethod();
        // Payment method is checked before bill type, so a business payment gets the business icon
        // whatever the type is; a null payment method falls through to the type checks.
        if (paymentMethod != null && (paymentMethod.getType() == PaymentMethod.Type.BUSINESS)) {
            final int iconResId = hasViolation ? R.drawable.ic_business_red : R.drawable.ic_business;
            imageView.setImageResource(iconResId);
        } else if (bill.getType() == 1) {
            final int iconResId = hasViolation ? R.drawable.ic_car_red : R.drawable.ic_car;
            imageView.setImageResource(iconResId);
        } else if (bill.getType() == 2) {
            final int iconResId = hasViolation ? R.drawable.ic_compensation_red : R.drawable.ic_compensation;
            imageView.setImageResource(iconResId);
        } else {
            // Any type other than 1 or 2 lands here, so type 0 shows the expense icon.
            final int iconResId = hasViolation ? R.drawable.ic_expense_red : R.drawable.ic_expense;
            imageView.setImageResource(iconResId);
        }
    }

}
