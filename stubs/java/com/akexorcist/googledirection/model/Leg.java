/*
 * Stand-in for googledirection's Leg model (not served here): the steps between two waypoints.
 */
package com.akexorcist.googledirection.model;

import java.util.ArrayList;
import java.util.List;

public class Leg {

    private final List<Step> stepList = new ArrayList<>();

    public List<Step> getStepList() {
        return stepList;
    }
}
