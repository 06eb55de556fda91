package app.client;

/**
 * Where the screen manager's preferences come from (the main activity).
 */
public interface PreferenceSource {
}
