/*
 * Stand-in for osmbonuspack's Polyline (osmbonuspack is not served by any registry here): a line
 * drawn through its points on osmdroid 5.1's Overlay.
 */
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class Polyline extends Overlay {

    /** Draws the line dashed, to tell it from a plain one. */
    public boolean mRepeatPath = false;
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected List<GeoPoint> mPoints = new ArrayList<GeoPoint>();

    public Polyline(Context context) {
        super(context);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.BLACK);
        mPaint.setStrokeWidth(10.0f);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
    }

    public void setWidth(float width) {
        mPaint.setStrokeWidth(width);
    }

    public void setVisible(boolean visible) {
        setEnabled(visible);
    }

    public void setPoints(List<GeoPoint> points) {
        mPoints = new ArrayList<GeoPoint>(points);
    }

    /** The path through the points in screen pixels, closed when asked. */
    static Path path(List<GeoPoint> points, MapView mapView, boolean close) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            Point p = mapView.getProjection().toPixels(points.get(i), null);
            if (i == 0) path.moveTo(p.x, p.y); else path.lineTo(p.x, p.y);
        }
        if (close && points.size() > 2) path.close();
        return path;
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow || mPoints.size() < 2) return;
        mPaint.setPathEffect(mRepeatPath ? new android.graphics.DashPathEffect(new float[]{30f, 15f}, 0f) : null);
        canvas.drawPath(path(mPoints, mapView, false), mPaint);
    }
}
