/*
 * Stand-in for osmbonuspack's Polygon (osmbonuspack is not served by any registry here): an
 * outline drawn through its points and closed, on osmdroid 5.1's Overlay.
 */
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Draws only an outline through the points, closed when there are more than two and skipped when
 * there are fewer than two; there is no fill paint, unlike osmbonuspack's Polygon.
 */
public class Polygon extends Overlay {

    protected final Paint mOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected List<GeoPoint> mPoints = new ArrayList<GeoPoint>();

    public Polygon(Context context) {
        super(context);
        mOutlinePaint.setStyle(Paint.Style.STROKE);
        mOutlinePaint.setColor(Color.BLACK);
    }

    public void setStrokeColor(int color) {
        mOutlinePaint.setColor(color);
    }

    public void setStrokeWidth(float width) {
        mOutlinePaint.setStrokeWidth(width);
    }

    public void setPoints(List<GeoPoint> points) {
        mPoints = new ArrayList<GeoPoint>(points);
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow || mPoints.size() < 2) return;
        canvas.drawPath(Polyline.path(mPoints, mapView, true), mOutlinePaint);
    }
}
