/*
 * Type constants for items that implement getType, where Currency returns TYPE_CURRENCY.
 */
package nl.calteria.Declaree.model.data;

public interface CurrencyBase {


    int TYPE_CURRENCY_INDEX = 0;
    int TYPE_CURRENCY = 1;


    int getType();
}
