/*
 * A checked configuration error that wraps the IllegalArgumentException that caused it.
 */
package config;

/**
 * Fehler bei der Konfiguration.
 */
public class ConfigException extends Exception {

    public ConfigException(String message, IllegalArgumentException cause) {
        super(message, cause);
    }
}
