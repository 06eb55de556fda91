/*
 * Looks up one build property by its key, with a default supplied by the caller.
 */
package app.resources;

/**
 * The properties of the build, such as its version.
 */
public interface BuildProperties {
    String get(String key, String defaultValue);
}
