package app.license;

/**
 * TODO
 */
public interface PlatformInfo {
}
