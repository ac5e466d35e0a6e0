/*
 * Adds VAT handling to the resource expense screen. A confirmation dialog guards replacing an
 * existing VAT and calls the subclass's updateVat only on OK. Two helpers write an amount into
 * R.id.txtVat using the two-decimal format.
 */
package nl.calteria.Declaree.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import nl.calteria.Declaree.R;
import nl.calteria.Declaree.model.data.Currency;
import nl.calteria.Declaree.model.data.bill.Vat;

/**
 * Base activity with Vat
 */
public abstract class BaseVatExpenseactivity extends BaseResourceExpenseActivity {

    /**
     * Asks user about overriding existing vat field.
     * @param vat Vat to apply when the user confirms
     */
    protected void showVatIsNotEmptyDialog(final Vat vat) {
        // Cancel only dismisses, so the existing VAT stays; on OK the dialog is dismissed before
        // updateVat runs.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.vat_already_exist);
        alertDialogBuilder
                .setMessage(R.string.do_you_want_to_everride_existing_vat)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        updateVat(vat);
                    }
                }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * Applies the VAT the user confirmed; subclasses implement it.
     */
    protected abstract void updateVat(Vat userVat);

    /**
     * Shows the vat amount in R.id.txtVat.
     * @param vat Double Vat.
     */
    protected void updateVatView(double vat) {
        // Throws IllegalArgumentException when the layout lacks R.id.txtVat. For example, 21 is
        // shown as 21.00 with the locale's decimal separator.
        TextView txtVat = (TextView) findViewById(R.id.txtVat);

        if (txtVat == null)
            throw new IllegalArgumentException("Activity, which exnteds BaseResourceExpenseActivity should contain vat" +
                    " holder with TextView (R.id.txtVat)");
        txtVat.setText(DECIMAL_FORMAT.format(vat));
    }

    protected void updateVatView(String ccy, double vat){
        // Same as the single-argument form, except that the currency code and the formatted amount
        // go through Currency.applyCurrency before display.
        TextView txtVat = (TextView) findViewById(R.id.txtVat);

        if (txtVat == null)
            throw new IllegalArgumentException("Activity, which exnteds BaseResourceExpenseActivity should contain vat" +
                    " holder with TextView (R.id.txtVat)");

        txtVat.setText(Currency.applyCurrency(ccy, DECIMAL_FORMAT.format(vat)));
    }
}
