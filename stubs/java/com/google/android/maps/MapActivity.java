/*
 * Stand-in for the Google APIs maps shared library's MapActivity (com.google.android.maps, which a
 * device lists among its system shared libraries; not served here). The location question only
 * checks that the class is there before it offers its map view (GoogleMapsActivity).
 */
package com.google.android.maps;

import android.app.Activity;

/**
 * Unlike the maps library's class, has no abstract isRouteDisplayed().
 */
public abstract class MapActivity extends Activity {
}
