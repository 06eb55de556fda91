package app.upload;

import android.content.SharedPreferences;

import ma.g_2;

/**
 * Wraps the SharedPreferences supplied at construction.
 */
public class PreferencesStore implements g_2 {
    public SharedPreferences preferences;

    public PreferencesStore(SharedPreferences pref) {
        preferences = pref;
    }
}
