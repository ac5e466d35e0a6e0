/*
 * Reads and writes a per-language currency list in the currencies table. getAll filters rows by
 * the language's toString() text and parses each with CurrencyTable.parseCurrency. save stamps
 * every currency in a list with one language and inserts them inside a single explicit transaction
 * on the Database its callback receives.
 */
package nl.calteria.Declaree.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import nl.calteria.Declaree.db.Database;
import nl.calteria.Declaree.db.Query;
import nl.calteria.Declaree.db.table.CurrencyTable;
import nl.calteria.Declaree.model.data.Currency;
import nl.calteria.Declaree.model.data.Language;

public class CurrencyDAO {

    private CurrencyDAO() {
    }

    /**
     * A null language returns an empty list without touching the database. The list is final so
     * the anonymous Query can add to it, and it is returned once executeQuery has been called.
     */
    public static List<Currency> getAll(@Nullable final Language lang) {
        final List<Currency> currencies = new ArrayList<>();
        if (lang != null) {
            Database.getInstance().executeQuery(new Query() {
                @Override
                public void run(Database db) {
                    String where = "language = ?";
                    String[] whereArgs = new String[]{lang.toString()};
                    String orderBy = "language DESC";
                    Cursor cursor = db.query("currencies", null, where, whereArgs, null, null, orderBy);
                    // moveToFirst followed by an isAfterLast loop handles an empty result: with no
                    // rows, isAfterLast is already true and the loop body never runs.
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        Currency currency = CurrencyTable.parseCurrency(cursor);
                        currencies.add(currency);
                        cursor.moveToNext();
                    }
                    cursor.close();
                }
            });
        }
        return currencies;
    }

    /**
     * lang is dereferenced for each currency, so it must be non-null whenever the list is
     * non-empty; an empty list never touches it. Rows are inserted as given, with no check for
     * currencies already stored for that language.
     */
    public static void save(final List<Currency> currencies, final Language lang) {
        Database.getInstance().executeQuery(new Query() {
            @Override
            public void run(Database db) {
                // endTransaction sits in finally so the transaction is closed even when an insert
                // throws; setTransactionSuccessful is reached only after every currency has been
                // inserted.
                db.beginTransaction();
                try {
                    for (Currency currency : currencies) {
                        ContentValues cv = new CurrencyTable.Builder()
                                .setCountry(currency.getCountry())
                                .setCurrency(currency.getCurrency())
                                .setOrder(currency.getOrder())
                                .setShortCode(currency.getShortCode())
                                .setSymbol(currency.getSymbol())
                                .setIsFavorite(currency.isFavorite())
                                .setLanguage(lang.toString())
                                .build();
                        db.insert("currencies", null, cv);
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        });
    }
}
