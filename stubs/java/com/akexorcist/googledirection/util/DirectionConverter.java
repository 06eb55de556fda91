/*
 * Stand-in for googledirection's DirectionConverter (not served here): turns points and steps
 * into the lines that the map draws.
 */
package com.akexorcist.googledirection.util;

import android.content.Context;

import com.akexorcist.googledirection.model.Step;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

public class DirectionConverter {

    public static PolylineOptions createPolyline(Context context, ArrayList<LatLng> locationList, int width, int color) {
        float density = context.getResources().getDisplayMetrics().density;
        return new PolylineOptions().addAll(locationList).width(width * density).color(color);
    }

    /**
     * One line a step: walked steps in the walking colour and width, the others in the transit
     * ones.
     */
    public static ArrayList<PolylineOptions> createTransitPolyline(Context context, java.util.List<Step> stepList,
                                                                   int transitWidth, int transitColor,
                                                                   int walkingWidth, int walkingColor) {
        ArrayList<PolylineOptions> lines = new ArrayList<>();
        for (Step step : stepList) {
            boolean walking = "WALKING".equals(step.getTravelMode());
            lines.add(createPolyline(context, new ArrayList<>(step.getPointList()),
                    walking ? walkingWidth : transitWidth, walking ? walkingColor : transitColor));
        }
        return lines;
    }
}
