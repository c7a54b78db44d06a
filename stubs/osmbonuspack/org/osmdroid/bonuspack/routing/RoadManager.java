/*
 * Stand-in for osmbonuspack's RoadManager (osmbonuspack is not served by any registry here).
 */
package org.osmdroid.bonuspack.routing;

import android.content.Context;

import java.util.ArrayList;

import org.osmdroid.bonuspack.overlays.Polyline;
import org.osmdroid.util.GeoPoint;

public abstract class RoadManager {

    public abstract Road getRoad(ArrayList<GeoPoint> waypoints);

    /** A line along the road's points. */
    public static Polyline buildRoadOverlay(Road road, Context context) {
        Polyline line = new Polyline(context);
        line.setPoints(road.mRouteHigh);
        return line;
    }
}
