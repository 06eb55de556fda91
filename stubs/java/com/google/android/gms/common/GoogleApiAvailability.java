/*
 * Stand-in for Google Play services' GoogleApiAvailability (com.google.android.gms:play-services-base,
 * not served here). Play services are reported available, so that the code that needs them runs
 * on the stand-in maps (com.google.android.gms.maps).
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * Returns SUCCESS without checking, while the real class checks the installed services.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
