package app.license;

/**
 * The details of the device that the licence and the information screen read.
 */
public interface LicenseSource {
}
