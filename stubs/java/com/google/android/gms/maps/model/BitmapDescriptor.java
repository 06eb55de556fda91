/*
 * Stand-in for Google Play services maps' BitmapDescriptor (not served here): the look of a
 * marker; here only the hue of a default marker.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    public final float hue;

    public BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
