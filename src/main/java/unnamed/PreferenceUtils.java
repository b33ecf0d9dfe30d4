/*
 * Writes one boolean into the app's default shared preferences.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Values in the app's default shared preferences.
 */
public class PreferenceUtils {

    @SuppressWarnings("deprecation")
    public static void saveBoolean(Context context, String key, boolean value) {
        // apply() updates the in-memory value at once and writes to disk in the background,
        // without reporting failure.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }
}
