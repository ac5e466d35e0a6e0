/*
 * Single-method contract for items that report an enabled flag; Category, CompensationType and
 * PaymentMethod implement it.
 */
package nl.calteria.Declaree.model.data.bill;

public interface Enableable {
    boolean isEnabled();
}
