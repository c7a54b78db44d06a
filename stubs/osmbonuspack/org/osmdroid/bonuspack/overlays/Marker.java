/*
 * Stand-in for osmbonuspack's Marker (osmbonuspack is not served by any registry here): the
 * members the app calls, on osmdroid 5.1's Overlay. A marker draws its icon at its anchor, reports
 * taps on its icon and opens its info window.
 */
package org.osmdroid.bonuspack.overlays;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.TextView;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Draws the icon with its anchor on the position, and answers a tap inside the icon by calling the
 * listener or else opening the info window, then panning to the marker if panning is on.
 */
public class Marker extends Overlay {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker, MapView mapView);
    }

    protected GeoPoint mPosition = new GeoPoint(0.0, 0.0);
    protected Drawable mIcon;
    protected float mAnchorU = 0.5f, mAnchorV = 1.0f;
    protected float mIWAnchorU = 0.5f, mIWAnchorV = 0.0f;
    protected String mTitle = "", mSubDescription = "";
    protected boolean mPanToView;
    protected InfoWindow mInfoWindow;
    protected OnMarkerClickListener mOnMarkerClickListener;
    private final MapView mMapView;

    public Marker(MapView mapView) {
        super(mapView.getContext());
        mMapView = mapView;
    }

    public void setPosition(GeoPoint position) {
        mPosition = position.clone();
    }

    public GeoPoint getPosition() {
        return mPosition;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public void setAnchor(float anchorU, float anchorV) {
        mAnchorU = anchorU;
        mAnchorV = anchorV;
    }

    public void setInfoWindowAnchor(float anchorU, float anchorV) {
        mIWAnchorU = anchorU;
        mIWAnchorV = anchorV;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setSubDescription(String subDescription) {
        mSubDescription = subDescription;
    }

    public void setPanToView(boolean panToView) {
        mPanToView = panToView;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setInfoWindow(InfoWindow infoWindow) {
        mInfoWindow = infoWindow;
    }

    public InfoWindow getInfoWindow() {
        return mInfoWindow;
    }

    /** Opens the info window above the icon; a marker without one gets a plain bubble of its title and sub-description. */
    public void showInfoWindow() {
        if (mInfoWindow == null) {
            TextView bubble = new TextView(mMapView.getContext());
            bubble.setBackgroundColor(Color.WHITE);
            bubble.setTextColor(Color.BLACK);
            mInfoWindow = new InfoWindow(bubble, mMapView) {
                @Override
                public void onOpen(Object item) {
                    ((TextView) mView).setText(mSubDescription.length() > 0 ? mTitle + "\n" + mSubDescription : mTitle);
                }

                @Override
                public void onClose() {
                }
            };
        }
        int width = mIcon == null ? 0 : mIcon.getIntrinsicWidth();
        int height = mIcon == null ? 0 : mIcon.getIntrinsicHeight();
        mInfoWindow.open(this, mPosition, (int) (width * (mIWAnchorU - mAnchorU)), (int) (height * (mIWAnchorV - mAnchorV)));
    }

    public void closeInfoWindow() {
        if (mInfoWindow != null) {
            mInfoWindow.close();
        }
    }

    public void remove(MapView mapView) {
        closeInfoWindow();
        mapView.getOverlays().remove(this);
    }

    /** The icon's screen rectangle, placed so that its anchor lies on the position. */
    private Rect iconBounds(MapView mapView) {
        Point p = mapView.getProjection().toPixels(mPosition, null);
        int width = mIcon.getIntrinsicWidth(), height = mIcon.getIntrinsicHeight();
        int left = p.x - (int) (width * mAnchorU), top = p.y - (int) (height * mAnchorV);
        return new Rect(left, top, left + width, top + height);
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // With no icon set, the marker draws nothing and takes no taps, unlike osmbonuspack's
        // Marker, which starts with a default icon.
        if (shadow || mIcon == null) return;
        mIcon.setBounds(iconBounds(mapView));
        mIcon.draw(canvas);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        if (mIcon == null || !iconBounds(mapView).contains((int) event.getX(), (int) event.getY())) return false;
        if (mOnMarkerClickListener != null) return mOnMarkerClickListener.onMarkerClick(this, mapView);
        showInfoWindow();
        if (mPanToView) mapView.getController().animateTo(mPosition);
        return true;
    }
}
