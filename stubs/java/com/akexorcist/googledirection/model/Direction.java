/*
 * Stand-in for googledirection's Direction model (not served here): the routes of an answer.
 */
package com.akexorcist.googledirection.model;

import java.util.ArrayList;
import java.util.List;

public class Direction {

    private final List<Route> routeList = new ArrayList<>();

    public List<Route> getRouteList() {
        return routeList;
    }
}
