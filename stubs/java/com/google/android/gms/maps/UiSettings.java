/*
 * Stand-in for Google Play services maps' UiSettings (not served here): which map controls show.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    public boolean zoomControlsEnabled;
    public boolean myLocationButtonEnabled = true;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
