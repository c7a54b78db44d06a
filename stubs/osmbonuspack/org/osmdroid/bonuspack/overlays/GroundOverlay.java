/*
 * Stand-in for osmbonuspack's GroundOverlay (osmbonuspack is not served by any registry here).
 * The app only tests overlays for this type and never makes one, so it draws nothing.
 */
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Canvas;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class GroundOverlay extends Overlay {

    public GroundOverlay(Context context) {
        super(context);
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }
}
