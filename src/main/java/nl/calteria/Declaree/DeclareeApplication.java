/*
 * Sets up the app once per process, in a fixed order: the log tag first, then the
 * stored-preferences migration, crash reporting, clearing the image cache when needed, the shared
 * static context, the database, and last the language and currency list. Later steps depend on
 * earlier ones: the currency seeding reads and writes through the database, which needs the
 * context set just before it. The chosen language is cached in an instance field, and a flag
 * records whether a database migration has started.
 */
package nl.calteria.Declaree;

import android.app.Application;
import android.content.Context;

import java.util.List;
import java.util.Locale;

import nl.calteria.Declaree.db.Database;
import nl.calteria.Declaree.db.DeclareeSQLiteHelper;
import nl.calteria.Declaree.db.dao.CurrencyDAO;
import nl.calteria.Declaree.model.data.Currency;
import nl.calteria.Declaree.model.data.Language;
import nl.calteria.Declaree.model.migration.DeclareePrefsWorker;
import nl.calteria.Declaree.model.migration.MigrationManager;
import nl.calteria.Declaree.model.xml.CurrenciesParser;
import nl.calteria.Declaree.utils.Cache;
import nl.calteria.Declaree.utils.log.L;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formUri = "https://www.crashreports.example/acra/acra.php", logcatArguments = {"-t", "200", "-v", "long",
        "ActivityManager:I", "declaree:V", "*:S"})
public class DeclareeApplication extends Application {
    public static final String FLAVOR_DECLAREE = "declaree";
    public static final String FLAVOR_WHITELABEL = "whitelabel";

    private boolean mIsDatabaseMigrationStarted = false;

    private Language language;

    // Static, so code without a Context of its own can reach the application context through
    // getContext(); it is null until onCreate assigns it.
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else so that messages logged during the later setup steps use the
        // build flavor as their tag.
        L.LOG_TAG = BuildConfig.FLAVOR;
        // Runs before ACRA.init and before any other preference read, so later code sees
        // preferences already upgraded to Preferences.VERSION.
        checkPreferencesMigration();

        ACRA.init(this);
        // A system property points crash reports at another server (the tests and the start use
        // this machine).
        String crashReportUri = System.getProperty("declaree.acra.uri");
        // When the property is absent, the form URI from the class annotation stays in effect.
        if (crashReportUri != null) {
            ACRA.getConfig().setFormUri(crashReportUri);
        }

        if (Cache.shouldClearImageCache(this)) {
            Cache.clearImageCache(this);
        }
        // Must come before Database.initialize and createLanguageAndCurrencies, which rely on the
        // database helper built from this context.
        context = getApplicationContext();
        Database.initialize(new DeclareeSQLiteHelper(context));
        createLanguageAndCurrencies();
    }

    private void checkPreferencesMigration() {
        MigrationManager.checkPreferences(Preferences.getPreferences(this), Preferences.VERSION, new DeclareePrefsWorker());
    }

    // Picks NL when the device locale's language equals Language.NL's string, ignoring case; any
    // other language, for example German, falls back to EN. The currency list is parsed and saved
    // only when the database holds none for that language. So later launches reuse the saved rows,
    // and a language switch seeds a second set.
    public void createLanguageAndCurrencies() {
        String languageStr = Locale.getDefault().getLanguage();

        if (languageStr.equalsIgnoreCase(Language.NL.toString())) {
            language = Language.NL;
        } else {
            language = Language.EN;
        }

        List<Currency> savedCurrencyList = CurrencyDAO.getAll(language);
        if (savedCurrencyList.isEmpty()) {
            CurrenciesParser currenciesParser = new CurrenciesParser();
            List<Currency> currencyList = currenciesParser.parse(this, language);
            CurrencyDAO.save(currencyList, language);
        }
    }

    // Gives the value set by createLanguageAndCurrencies; if that has not run yet, it resolves the
    // language from the locale with the same NL-or-EN rule and caches it.
    public Language getLanguage() {
        if (language != null) {
            return language;
        } else {
            String languageStr = Locale.getDefault().getLanguage();
            if (languageStr.equalsIgnoreCase(Language.NL.toString())) {
                language = Language.NL;
            } else {
                language = Language.EN;
            }
            return language;
        }
    }

    public static Context getContext() {
        return context;
    }

    public boolean isIsDatabaseMigrationStarted() {
        return mIsDatabaseMigrationStarted;
    }

    public void setIsDatabaseMigrationStarted(boolean isDatabaseMigrationStarted) {
        this.mIsDatabaseMigrationStarted = isDatabaseMigrationStarted;
    }
}
