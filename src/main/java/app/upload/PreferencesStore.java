/*
 * Stores tus upload URLs in SharedPreferences, keyed by fingerprint; apply() updates the in-memory
 * values at once and writes them to disk in the background.
 */
package app.upload;

import android.content.SharedPreferences;

import io.tus.java.client.TusURLStore;

import java.net.MalformedURLException;
import java.net.URL;

public class PreferencesStore implements TusURLStore {
    public SharedPreferences preferences;

    public PreferencesStore(SharedPreferences pref) {
        preferences = pref;
    }

    /**
     * Keeps the upload URL under the upload's fingerprint, so that a later attempt resumes it.
     */
    @Override
    public void set(String fingerprint, URL url) {
        preferences.edit().putString(fingerprint, url.toString()).apply();
    }

    @Override
    public URL get(String fingerprint) {
        String url = preferences.getString(fingerprint, null);
        try {
            return url == null ? null : new URL(url);
        } catch (MalformedURLException e) {
            // A stored value that no longer parses as a URL is dropped, so later lookups return
            // null without trying it again.
            remove(fingerprint);
            return null;
        }
    }

    @Override
    public void remove(String fingerprint) {
        preferences.edit().remove(fingerprint).apply();
    }
}
