/*
 * Loads the list of currencies from a bundled plist asset chosen by language, using Android's SAX
 * element listeners. Each dict at plist/dict/array/dict appends a new Currency. Each key element
 * records which field comes next in currentKey. The following string, true and integer elements
 * fill in the most recently appended Currency. IO and parse errors are logged, and whatever was
 * parsed up to that point is returned.
 */
package nl.calteria.Declaree.model.xml;

import android.content.Context;
import android.content.res.AssetManager;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import nl.calteria.Declaree.model.data.Currency;
import nl.calteria.Declaree.model.data.Language;
import nl.calteria.Declaree.utils.IOUtils;
import nl.calteria.Declaree.utils.log.L;

import org.jetbrains.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CurrenciesParser {

    /**
     * Starts at 0, which matches no KEY_ value, so string values before any recognised key are
     * ignored. It is not reset between parse calls.
     */
    private int currentKey;
    /**
     * These are arbitrary distinct markers that are compared only against each other.
     */
    private int KEY_SHORT_CODE = 1000;
    private int KEY_SYMBOL = 2000;
    private int KEY_COUNTRY = 3000;
    private int KEY_CURRENCY = 4000;

    public List<Currency> parse(Context context, Language language) {

        List<Currency> currencyList = new ArrayList<>();
        // This is null for languages other than EN and NL.
        InputStream inputStream = getInputStream(context, language);

        RootElement root = new RootElement("plist");
        Element dict = root.getChild("dict").getChild("array").getChild("dict");

        dict.setStartElementListener(new ElementListener() {
            @Override
            public void start(Attributes attributes) {
                // Each dict element appends an empty Currency, and the text callbacks below fill
                // the last entry in the list.
                currencyList.add(new Currency());
            }

            @Override
            public void end() {
            }
        });

        dict.getChild("key").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // Keys match ignoring case. An unrecognised key leaves currentKey as it was.
                if ("Shortcode".equalsIgnoreCase(body)) {
                    currentKey = KEY_SHORT_CODE;
                } else if ("Symbol".equalsIgnoreCase(body)) {
                    currentKey = KEY_SYMBOL;
                } else if ("Country".equalsIgnoreCase(body)) {
                    currentKey = KEY_COUNTRY;
                } else if ("Currency".equalsIgnoreCase(body)) {
                    currentKey = KEY_CURRENCY;
                }

            }
        });

        dict.getChild("string").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                if (!currencyList.isEmpty()) {
                    Currency currency = currencyList.get(currencyList.size() - 1);

                    // A string following an unrecognised key lands in the field of the last
                    // recognised key.
                    if (currentKey == KEY_SHORT_CODE) {
                        currency.setShortCode(body);
                    } else if (currentKey == KEY_SYMBOL) {
                        currency.setSymbol(body);
                    } else if (currentKey == KEY_COUNTRY) {
                        currency.setCountry(body);
                    } else if (currentKey == KEY_CURRENCY) {
                        currency.setCurrency(body);
                    }
                }
            }
        });

        // Any true element in the dict marks the currency as a favourite; currentKey is not
        // checked.
        dict.getChild("true").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                if (!currencyList.isEmpty()) {
                    Currency currency = currencyList.get(currencyList.size() - 1);
                    currency.setFavorite(true);
                }
            }
        });

        dict.getChild("integer").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                if (!currencyList.isEmpty()) {
                    Currency currency = currencyList.get(currencyList.size() - 1);
                    // The order defaults to 0 when the body is missing or not a number. For
                    // example, " 3 " becomes 3 after trim, and "x" is logged and gives 0.
                    int order = 0;
                    if (body != null) {
                        try {
                            order = Integer.parseInt(body.trim());
                        } catch (NumberFormatException e) {
                            L.d(e.toString());
                        }
                    }
                    currency.setOrder(order);
                }
            }
        });

        // A failure partway through still returns the currencies parsed so far, and the stream is
        // closed in every case.
        try {
            Xml.parse(inputStream, Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (IOException e) {
            L.d(e.toString());
        } catch (SAXException e) {
            L.d(e.toString());
        } finally {
            IOUtils.close(inputStream);
        }
        return currencyList;
    }

    @Nullable
    private InputStream getInputStream(Context context, Language language) {
        InputStream inputStream = null;
        AssetManager assetManager = context.getAssets();

        try {
            // Languages are compared by reference.
            if (Language.EN == language) {
                inputStream = assetManager.open("currencies/Currencies-en.plist");
            } else if (Language.NL == language) {
                inputStream = assetManager.open("currencies/Currencies-nl.plist");
            }

        } catch (IOException e) {
            L.d(e.toString());
        }

        return inputStream;
    }
}
