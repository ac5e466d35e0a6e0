/*
 * Describes a currency by country, short code, symbol, name, favourite flag and order. Two
 * currencies are equal when their short codes match, and this equality is what getCurrency relies
 * on to find the stored entry for a code among all currencies CurrencyDAO returns for the app
 * language. Sorting uses the country name instead. Static helpers add or strip a "code " prefix on
 * amount strings.
 */
package nl.calteria.Declaree.model.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

import nl.calteria.Declaree.DeclareeApplication;
import nl.calteria.Declaree.db.dao.CurrencyDAO;

public class Currency implements CurrencyBase, Comparable<Currency> {


    private String country;
    private String shortCode;
    private String symbol;
    private String currency;
    private boolean isFavorite;
    private int order;

    @Override
    public String toString() {
        // Shows the country name, so lists that display the object show the country.
        return country;
    }

    @Override
    public int compareTo(Currency currency) {
        // Orders by country alone, while equals compares short codes, so two entries can compare
        // as 0 without being equal.
        return this.getCountry().compareTo(currency.getCountry());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Currency currency = (Currency) o;

        // Two currencies whose short codes are both null also count as equal.
        return !(shortCode != null ? !shortCode.equals(currency.shortCode) : currency.shortCode != null);

    }

    @Override
    public int hashCode() {
        // Uses the same field as equals, so equal currencies share a hash code.
        return shortCode != null ? shortCode.hashCode() : 0;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getShortCode() {
        return shortCode;
    }

    public void setShortCode(String shortCode) {
        this.shortCode = shortCode;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    @Override
    public int getType() {
        // Every Currency reports TYPE_CURRENCY from CurrencyBase.
        return TYPE_CURRENCY;
    }

    public static String applyCurrency(@NonNull String currency, @NonNull String amount) {
        // Example: applyCurrency("EUR", "12.50") returns "EUR 12.50".
        return currency + " " + amount;
    }
    public static String removeCurrency(@NonNull String currency, @NonNull String amount) {
        String currencyWithSpace = currency + " ";
        // Strips only a leading code followed by a space, e.g. "EUR 12.50" gives "12.50", while
        // "12.50" comes back unchanged.
        return amount.startsWith(currencyWithSpace) ? amount.replaceFirst(currencyWithSpace, "") : amount;
    }

    @Nullable
    public static Currency getCurrency(@NonNull DeclareeApplication application, String originalCurrency) {
        // A probe holding only the short code is enough, because indexOf compares entries with
        // equals, which looks only at shortCode.
        Currency temp = new Currency();
        temp.setShortCode(originalCurrency);
        List<Currency> currencyList = CurrencyDAO.getAll(application.getLanguage());
        int indexOfCurrency = currencyList.indexOf(temp);
        // Returns null when no stored currency has this code.
        return indexOfCurrency != -1 ? currencyList.get(indexOfCurrency) : null;
    }
}
