package tw;

import android.content.Context;

import org.osmdroid.views.MapView;

/**
 * The map's my-location overlay, osmdroid's own.
 */
public class MyLocationOverlay extends org.osmdroid.views.overlay.MyLocationOverlay {

    public MyLocationOverlay(Context context, MapView mapView) {
        super(context, mapView);
    }
}
