/*
 * Stand-in for Google Play services maps' MarkerOptions (not served here): what a marker is made
 * from.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    /**
     * The fields are public here, while the library keeps them private behind getters.
     */
    public LatLng position;
    public String title;
    public String snippet;
    public boolean draggable;
    public boolean visible = true;
    public BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
