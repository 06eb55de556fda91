/*
 * Stand-in for googledirection's Step model (not served here): one stretch of a leg, its points
 * and whether it is walked.
 */
package com.akexorcist.googledirection.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Step {

    private final List<LatLng> pointList = new ArrayList<>();
    private final String travelMode;

    public Step(String travelMode) {
        this.travelMode = travelMode;
    }

    public List<LatLng> getPointList() {
        return pointList;
    }

    public String getTravelMode() {
        return travelMode;
    }
}
