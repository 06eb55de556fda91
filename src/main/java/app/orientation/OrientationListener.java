/*
 * Receives a call each time the device turns to portrait or to landscape.
 */
package app.orientation;

/**
 * Told by OrientationListener2 when the device turns between portrait and landscape.
 */
public interface OrientationListener {
    void onPortrait();

    void onLandscape();
}
