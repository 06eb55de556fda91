package app.license;

/**
 * TODO
 */
public interface LicenseSource {
}
