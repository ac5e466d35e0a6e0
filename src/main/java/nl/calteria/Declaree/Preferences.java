/*
 * Stores the login state and the user's chosen defaults in one private SharedPreferences file,
 * with each object saved as its toString() text and read back through JsonConverter or the
 * Credentials constructor. Each default getter first tries the user's stored choice and falls back
 * to the matching default on the given User when nothing is stored or the stored JSON fails to
 * parse. All writes use commit(), so they finish synchronously before the method returns. clean()
 * wipes the whole file together with the process-wide Authenticator.
 */
package nl.calteria.Declaree;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.net.Authenticator;

import nl.calteria.Declaree.model.data.Credentials;
import nl.calteria.Declaree.model.data.Settings;
import nl.calteria.Declaree.model.data.User;
import nl.calteria.Declaree.model.data.bill.Category;
import nl.calteria.Declaree.model.data.bill.PaymentMethod;
import nl.calteria.Declaree.model.data.bill.Tag;
import nl.calteria.Declaree.model.data.json.JsonConverter;
import nl.calteria.Declaree.utils.log.L;

import org.json.JSONException;
import org.json.JSONObject;

public class Preferences {

    /**
     * Passed by DeclareeApplication to MigrationManager.checkPreferences as the target schema
     * version for this file.
     */
    public static final int VERSION = 2;

    /**
     * All keys below live in this one file. PREF_DEFAULT_TAG is a prefix that takes a tag index
     * suffix: 0 for the first tag, 1 for the second.
     */
    private static final String PREF_NAME = "pref.declaree";
    //credentials
    private static final String PREF_CREDENTIALS = "credentials";
    //user once logged in
    private static final String PREF_USER = "user";
    //settings once logged in
    private static final String PREF_SETTINGS = "settings";
    //user selected default tag
    private static final String PREF_DEFAULT_TAG = "default_tag_";
    //user selected default category
    private static final String PREF_DEFAULT_CATEGORY = "default_category";
    //user selected default currency
    private static final String PREF_DEFAULT_CURRENCY = "default_currency";
    //user selected default payment method
    private static final String PREF_DEFAULT_PAYMENT_METHOD = "default_payment_method";
    //user selected default project
    private static final String PREF_DEFAULT_PROJECT = "default_project";

    /**
     * Every read and write in this class goes through this file name, including the methods that
     * call context.getSharedPreferences with the same name directly.
     */
    public static SharedPreferences getPreferences(@NonNull Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void setup(Context mContext, @NonNull Credentials credentials) {
        SharedPreferences prefs = Preferences.getPreferences(mContext);
        SharedPreferences.Editor mEditor = prefs.edit();
        mEditor.putString(PREF_CREDENTIALS, credentials.toString());
        // commit() writes synchronously, so a getCredentials call made right after setup sees the
        // new value.
        mEditor.commit();
    }

    /**
     * notify that the current user credentials are invalid (deleted, ...)
     *
     * @param mContext
     */
    public static void notifyCredentialsExpired(Context mContext) {
        // Reads the stored credentials, marks them invalid and writes them back.
        // NetworkChangeReceiver starts no sync while credentials are invalid, and the stored
        // object is kept rather than removed.
        Credentials credentials = Preferences.getCredentials(mContext);
        credentials.setValid(false);

        SharedPreferences prefs = Preferences.getPreferences(mContext);
        SharedPreferences.Editor mEditor = prefs.edit();
        mEditor.putString(PREF_CREDENTIALS, credentials.toString());
        mEditor.commit();
    }

    /**
     * A null user is ignored. Otherwise the user and the user's settings are written in one
     * commit, so getUser and getSettings stay consistent with each other.
     */
    public static void setup(@NonNull Context context, @Nullable User user) {
        if (user != null) {
            SharedPreferences prefs = Preferences.getPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREF_USER, user.toString());
            editor.putString(PREF_SETTINGS, user.getSettings().toString());
            editor.commit();
        }
    }

    @NonNull
    public static Credentials getCredentials(@NonNull Context context) {
        // Never returns null: with no stored entry it returns Credentials.getEmptyInstance(), so
        // callers can test isEmpty() instead of checking for null.
        String jsonString = getPreferences(context).getString(PREF_CREDENTIALS, null);
        Credentials credentials;
        if (jsonString != null) {
            credentials = new Credentials(jsonString);
        } else {
            credentials = Credentials.getEmptyInstance();
        }
        return credentials;
    }

    /**
     * Unlike setup(Context, User), this replaces only the stored user and leaves the stored
     * settings as they were; a null context or user makes it do nothing.
     */
    public static void updateUser(@Nullable Context context, @Nullable User user) {
        if (context != null && user != null) {
            SharedPreferences prefs = Preferences.getPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREF_USER, user.toString());
            editor.commit();
        }
    }

    @Nullable
    public static User getUser(Context context) {
        String jsonString = getPreferences(context).getString(PREF_USER, null);
        // Null means no user has been stored since the last clean(), that is, no one is logged in.
        return jsonString != null ? JsonConverter.newUser(jsonString) : null;
    }

    public static Settings getSettings(Context context) {
        String jsonString = getPreferences(context).getString(PREF_SETTINGS, "");
        return JsonConverter.newSettings(jsonString);
    }

    /**
     * Reads the key with index 0, "default_tag_0". A missing or unparsable value falls back to
     * user.getDefaultTag1().
     */
    public static Tag getDefaultTag1(Context context, @NonNull User user) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        Tag userSelectedDefaultTag1 = getUserSelectedDefaultTag(prefs, 0);
        if (userSelectedDefaultTag1 == null) {
            userSelectedDefaultTag1 = user.getDefaultTag1();
        }
        return userSelectedDefaultTag1;
    }

    public static void setDefaultTag1AsUser(Context context, @NonNull Tag mTag) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = prefs.edit();
        // This setter takes a non-null tag and has no remove branch, so the stored first tag can
        // only be replaced, or wiped by clean().
        mEditor.putString(PREF_DEFAULT_TAG + "0", mTag.toString());
        mEditor.commit();
    }

    public static Tag getDefaultTag2(Context context, @NonNull User user) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        Tag userSelectedDefaultTag2 = getUserSelectedDefaultTag(prefs, 1);
        if (userSelectedDefaultTag2 == null) {
            userSelectedDefaultTag2 = user.getDefaultTag2();
        }
        return userSelectedDefaultTag2;
    }

    /**
     * A null tag removes key "default_tag_1", so getDefaultTag2 falls back to the user's own
     * second default again.
     */
    public static void setDefaultTag2AsUser(Context context, @Nullable Tag mTag) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = prefs.edit();
        if (mTag != null) {
            mEditor.putString(PREF_DEFAULT_TAG + "1", mTag.toString());
        } else {
            mEditor.remove(PREF_DEFAULT_TAG + "1");
        }
        mEditor.commit();
    }

    @Nullable
    private static Tag getUserSelectedDefaultTag(SharedPreferences prefs, int i) {
        Tag tag = null;
        String jsonString = prefs.getString(PREF_DEFAULT_TAG + i, null);
        if (jsonString != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                tag = JsonConverter.newTag(jsonObject);
            } catch (JSONException e) {
                L.d(e.toString());
            }
        }
        return tag;
    }

    /**
     * The stored choice wins over user.getDefaultCategory(); a missing or unparsable entry gives
     * the user's default.
     */
    public static Category getDefaultCategory(Context context, @NonNull User user) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        Category mLastUserSelectedCategory = getUserSelectedDefaultCategory(prefs);
        if (mLastUserSelectedCategory == null) {
            mLastUserSelectedCategory = user.getDefaultCategory();
        }
        return mLastUserSelectedCategory;
    }

    @Nullable
    private static Category getUserSelectedDefaultCategory(SharedPreferences prefs) {
        Category category = null;

        // Same read pattern as the tag lookup: no entry or bad JSON both return null.
        String jsonString = prefs.getString(PREF_DEFAULT_CATEGORY, null);
        if (jsonString != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                category = JsonConverter.newCategory(jsonObject);
            } catch (JSONException e) {
                L.d(e.toString());
            }
        }
        return category;
    }

    public static void setDefaultCategoryAsUser(Context context, @NonNull Category category) {
        SharedPreferences prefs = Preferences.getPreferences(context);
        SharedPreferences.Editor mEditor = prefs.edit();
        mEditor.putString(PREF_DEFAULT_CATEGORY, category.toString());
        mEditor.commit();
    }

    /**
     * Currencies are stored as plain strings, so no parsing can fail here; only a missing key
     * triggers the fallback to user.getDefaultCurrency().
     */
    public static String getDefaultCurrency(@NonNull Context context, @NonNull User user) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String defaultCurrency = getUserSelectedDefaultCurrency(prefs);
        if (defaultCurrency == null) {
            defaultCurrency = user.getDefaultCurrency();
        }
        return defaultCurrency;
    }

    @Nullable
    private static String getUserSelectedDefaultCurrency(SharedPreferences prefs) {
        return prefs.getString(PREF_DEFAULT_CURRENCY, null);
    }

    public static void setDefaultCurrencyAsUser(Context context, @Nullable String currency) {
        SharedPreferences prefs = Preferences.getPreferences(context);
        SharedPreferences.Editor mEditor = prefs.edit();
        // In SharedPreferences, putting a null string removes the key, so passing null restores
        // the fallback to the user's default currency.
        mEditor.putString(PREF_DEFAULT_CURRENCY, currency);
        mEditor.commit();
    }

    public static PaymentMethod getDefaultPaymentMethod(Context context, @NonNull User user) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        PaymentMethod paymentMethod = getUserSelectedDefaultPaymentMethod(prefs);
        if (paymentMethod == null) {
            paymentMethod = user.getDefaultPaymentMethod();
        }
        return paymentMethod;
    }

    @Nullable
    private static PaymentMethod getUserSelectedDefaultPaymentMethod(SharedPreferences prefs) {
        PaymentMethod paymentMethodSelected = null;

        // Same pattern as the tag and category lookups: no entry or bad JSON both return null.
        String lastUserSelectedPaymentMethodJson = prefs.getString(PREF_DEFAULT_PAYMENT_METHOD, null);
        if (lastUserSelectedPaymentMethodJson != null) {
            try {
                JSONObject jsonObject = new JSONObject(lastUserSelectedPaymentMethodJson);
                paymentMethodSelected = JsonConverter.newPaymentMethod(jsonObject);
            } catch (JSONException e) {
                L.d(e.toString());
            }
        }
        return paymentMethodSelected;
    }

    public static void setDefaultPaymentMethodAsUser(Context context, @NonNull PaymentMethod paymentMethod) {
        SharedPreferences prefs = Preferences.getPreferences(context);
        SharedPreferences.Editor mEditor = prefs.edit();
        mEditor.putString(PREF_DEFAULT_PAYMENT_METHOD, paymentMethod.toString());
        mEditor.commit();
    }

    /**
     * Clears every key in the file, including credentials, user, settings and all stored defaults,
     * in one synchronous commit.
     */
    public static void clean(Context mContext) {
        SharedPreferences prefs = Preferences.getPreferences(mContext);
        SharedPreferences.Editor mEditor = prefs.edit();
        mEditor.clear();
        mEditor.commit();
        // Also removes any process-wide java.net Authenticator, so connections made after this no
        // longer get credentials supplied by it.
        Authenticator.setDefault(null);
    }
}
