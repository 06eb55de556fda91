/*
 * Stand-in for Google Play services maps' OnMapReadyCallback (not served here).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
