package app.resources;

/**
 * TODO
 */
public interface BuildProperties {
}
