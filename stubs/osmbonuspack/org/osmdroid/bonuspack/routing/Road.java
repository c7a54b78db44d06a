/*
 * Stand-in for osmbonuspack's Road (osmbonuspack is not served by any registry here): the points
 * a route runs through.
 */
package org.osmdroid.bonuspack.routing;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

public class Road {

    public ArrayList<GeoPoint> mRouteHigh;

    public Road(ArrayList<GeoPoint> routeHigh) {
        mRouteHigh = new ArrayList<GeoPoint>(routeHigh);
    }
}
