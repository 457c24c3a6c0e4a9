package com.valdador.hdvideoplayer.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, such as "play_in_background", in its default shared preferences.
 */
public class SharedPreferencesUtility {

    private SharedPreferences preferences;

    public SharedPreferencesUtility(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    // False when the setting was never stored.
    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void setBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
