/*
 * Keeps a version number inside the preferences themselves. When the stored version is below
 * newVersion, it runs the worker and then records newVersion.
 */
package nl.calteria.Declaree.model.migration;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;

public class MigrationManager {
  private static final String KEY_PREFERENCES_VERSION = "migration_manager_key_preferences_version";

  public static void checkPreferences(@NonNull SharedPreferences preferences, int newVersion, @NonNull Worker worker) {
    // A missing key counts as version 1, so with newVersion 2 a fresh install runs the worker
    // once.
    int oldVersion = preferences.getInt(KEY_PREFERENCES_VERSION, 1);
    if (oldVersion < newVersion) {
      worker.onUpdate(preferences, oldVersion, newVersion);
      // The version is written after the worker, so a worker that clears the preferences does not
      // lose it.
      SharedPreferences.Editor edit = preferences.edit();
      edit.putInt(KEY_PREFERENCES_VERSION, newVersion);
      edit.commit();
    }
  }

  public interface Worker {
    void onUpdate(@NonNull SharedPreferences preferences, int oldVersion, int newVersion);
  }
}
