/*
 * Holds one string value that can be set, read or cleared.
 */
package app.service;

public interface SettingsStore {
    void clear() throws Exception;

    void setValue(String value) throws Exception;

    String getValue() throws Exception;
}
