/*
 * Stand-in for googledirection's Route model (not served here): the legs of a route and its
 * overview line.
 */
package com.akexorcist.googledirection.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Route {

    private final List<Leg> legList = new ArrayList<>();
    private final OverviewPolyline overviewPolyline = new OverviewPolyline();

    public List<Leg> getLegList() {
        return legList;
    }

    public OverviewPolyline getOverviewPolyline() {
        return overviewPolyline;
    }

    public static class OverviewPolyline {
        private final List<LatLng> pointList = new ArrayList<>();

        public List<LatLng> getPointList() {
            return pointList;
        }
    }
}
