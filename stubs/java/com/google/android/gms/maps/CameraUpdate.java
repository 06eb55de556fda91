/*
 * Stand-in for Google Play services maps' CameraUpdate (not served here): where the camera goes,
 * a centre and zoom or a box to fit.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * The fields are public here, while the library's CameraUpdate exposes none.
 */
public final class CameraUpdate {

    public final LatLng target;
    public final float zoom;
    public final LatLngBounds bounds;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
    }
}
