/*
 * Each get or put names its prefs file, which is opened by name in private mode on every call.
 * Reads give 0 or "" for absent keys, and callers treat that as a first run. Writes use apply, so
 * a new value is visible at once in memory and reaches disk asynchronously.
 */
package renbedor.LiCore;

import android.content.Context;
import android.content.SharedPreferences;

/** Values kept in the app's private SharedPreferences, each under a key in the named prefs file. */
public class LiSharedPrefrences {
    private final Context context;

    public LiSharedPrefrences(Context context) {
        // Keeping the application context avoids holding on to an activity for as long as this
        // object lives in LiCoreManager.
        this.context = context.getApplicationContext();
    }

    private SharedPreferences prefs(String prefsName) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public long getLongValueFromSharedPref(String key, String prefsName) {
        return prefs(prefsName).getLong(key, 0);
    }

    public void putLongValueToSharedPref(String key, long value, String prefsName) {
        prefs(prefsName).edit().putLong(key, value).apply();
    }

    public float getFloatValueFromSharedPref(String key, String prefsName) {
        return prefs(prefsName).getFloat(key, 0);
    }

    public void putFloatValueToSharedPref(String key, float value, String prefsName) {
        prefs(prefsName).edit().putFloat(key, value).apply();
    }

    /** "" when the key is absent. */
    public String getStringValueFromSharedPref(String key, String prefsName) {
        return prefs(prefsName).getString(key, "");
    }

    public void putStringValueToSharedPref(String key, String value, String prefsName) {
        prefs(prefsName).edit().putString(key, value).apply();
    }
}
