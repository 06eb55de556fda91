/*
 * Handler tied to one MapScreen: on each message it switches off the map's my-location layer, but
 * only once the screen has a map and location permission was granted, then hands the message to
 * Handler's default handling.
 */
package app.maps;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.maps.GoogleMap;

public class MapHandler extends Handler {

    public final MapScreen screen;

    public MapHandler(MapScreen mapsScreenView) {
        this.screen = mapsScreenView;
    }

    @Override
    @SuppressLint("MissingPermission")
    public void handleMessage(Message msg) {
        GoogleMap googleMap = screen.googleMap;
        if (googleMap != null && screen.hasLocationPermission) {
            googleMap.setMyLocationEnabled(false);
        }
        super.handleMessage(msg);
    }
}
