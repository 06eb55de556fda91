package app.gps;

/**
 * The device's location source (a GpsTracker).
 */
public interface GpsProvider {
}
