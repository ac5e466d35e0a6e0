/*
 * Migration worker for the stored preferences. On moving from version 1 to version 2, it wipes
 * every preference unless both the credentials entry and the user entry are present.
 */
package nl.calteria.Declaree.model.migration;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;

/**
 * Migrate from previous data structure
 */
public class DeclareePrefsWorker implements MigrationManager.Worker {

  @Override
  public void onUpdate(@NonNull SharedPreferences preferences, int oldVersion, int newVersion) {
    // Only versions below 2 need work, and updateTo2 reports the version that has been reached.
    if (oldVersion < 2) {
      oldVersion = updateTo2(preferences);
    }
  }

  // Clear old data
  private int updateTo2(SharedPreferences preferences) {
    final String PREF_KEY_CREDENTIALS = "credentials";
    final String PREF_KEY_USER = "user";

    String credentials = preferences.getString(PREF_KEY_CREDENTIALS, null);
    String user = preferences.getString(PREF_KEY_USER, null);

    if (credentials == null || user == null) {
      // This also clears MigrationManager's version key. That key is written again after onUpdate
      // returns.
      preferences.edit().clear().commit();
    }

    return 2;
  }
}
