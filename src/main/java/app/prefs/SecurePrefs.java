/*
 * Opens a named SharedPreferences file with the given mode straight through the Context; nothing
 * else happens here.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The preference store that the push settings move to once it reports "succeeded". It is a
 * private preference file of its own name; until something sets that flag in it, the push
 * settings stay in their plain file.
 */
public class SecurePrefs {

    public static SharedPreferences getPreferences(Context context, String name, int mode) {
        return context.getSharedPreferences(name, mode);
    }
}
