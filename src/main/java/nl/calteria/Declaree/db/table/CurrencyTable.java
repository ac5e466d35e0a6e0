/*
 * Describes the currencies table and maps its rows to Currency objects and back. The create query
 * defines eight columns with an autoincrementing id. parseCurrency reads six of them into a new
 * Currency, and Builder assembles ContentValues for writes. Builder has no id setter, so SQLite
 * assigns the id.
 */
package nl.calteria.Declaree.db.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;

import nl.calteria.Declaree.model.data.Currency;

public class CurrencyTable {
    public static final String TABLE = "currencies";
    public static final String COLUMN_ID = "id";
    /**
     * Stored as column_order, since order on its own is an SQL keyword.
     */
    public static final String COLUMN_ORDER = "column_order";
    /**
     * Holds 1 or 0, written by Builder.setIsFavorite and read back by parseCurrency.
     */
    public static final String COLUMN_IS_FAVORITE = "isFavorite";
    public static final String COLUMN_SHORT_CODE = "shortCode";
    public static final String COLUMN_SYMBOL = "symbol";
    public static final String COLUMN_COUNTRY = "country";
    public static final String COLUMN_CURRENCY = "currency";
    public static final String COLUMN_LANGUAGE = "language";

    private CurrencyTable() {
    }

    @NonNull
    public static String getCreateTableQuery() {
        // With AUTOINCREMENT, an inserted row gets an id larger than any this table has used
        // before, even after deletions.
        return "CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_ORDER + " INTEGER, "
                + COLUMN_IS_FAVORITE + " INTEGER, "
                + COLUMN_SHORT_CODE + " TEXT, "
                + COLUMN_SYMBOL + " TEXT, "
                + COLUMN_COUNTRY + " TEXT, "
                + COLUMN_CURRENCY + " TEXT, "
                + COLUMN_LANGUAGE + " TEXT " + ");";
    }

    @NonNull
    public static String getDropTableQuery() {
        return "DROP TABLE IF EXISTS " + TABLE;
    }

    /**
     * Reads only country, currency, order, short code, symbol and the favorite flag, so the
     * returned Currency gets neither the row's id nor its language. The cursor must sit on a row
     * that has these six columns.
     */
    public static Currency parseCurrency(Cursor cursor) {
        int indexCountry = cursor.getColumnIndex(COLUMN_COUNTRY);
        int indexCurrency = cursor.getColumnIndex(COLUMN_CURRENCY);
        int indexOrder = cursor.getColumnIndex(COLUMN_ORDER);
        int indexShortCode = cursor.getColumnIndex(COLUMN_SHORT_CODE);
        int indexSymbol = cursor.getColumnIndex(COLUMN_SYMBOL);
        int indexIsFavorite = cursor.getColumnIndex(COLUMN_IS_FAVORITE);

        Currency currency = new Currency();
        currency.setCountry(cursor.getString(indexCountry));
        currency.setCurrency(cursor.getString(indexCurrency));
        currency.setOrder(cursor.getInt(indexOrder));
        currency.setShortCode(cursor.getString(indexShortCode));
        currency.setSymbol(cursor.getString(indexSymbol));
        // Any nonzero value counts as favorite: 1 gives true, and 0 or NULL gives false.
        currency.setFavorite(cursor.getInt(indexIsFavorite) != 0);

        return currency;
    }

    /**
     * Each setter puts one column and returns the builder. build returns the same ContentValues
     * instance, so it reflects every setter called before or after.
     */
    public static final class Builder {
        private final ContentValues mValues;

        public Builder() {
            mValues = new ContentValues();
        }

        public Builder setCountry(String country) {
            mValues.put(COLUMN_COUNTRY, country);
            return this;
        }

        public Builder setCurrency(String currency) {
            mValues.put(COLUMN_CURRENCY, currency);
            return this;
        }

        public Builder setOrder(int order) {
            mValues.put(COLUMN_ORDER, order);
            return this;
        }

        public Builder setShortCode(String shortCode) {
            mValues.put(COLUMN_SHORT_CODE, shortCode);
            return this;
        }

        public Builder setSymbol(String symbolCode) {
            mValues.put(COLUMN_SYMBOL, symbolCode);
            return this;
        }

        public Builder setIsFavorite(boolean isFavorite) {
            // SQLite has no boolean type, so the flag is stored as 1 for true and 0 for false.
            mValues.put(COLUMN_IS_FAVORITE, isFavorite ? 1 : 0);
            return this;
        }

        public Builder setLanguage(String language) {
            mValues.put(COLUMN_LANGUAGE, language);
            return this;
        }

        public ContentValues build() {
            return mValues;
        }
    }
}
