/*
 * Stand-in for osmbonuspack's InfoWindow (osmbonuspack is not served by any registry here): a
 * view inflated from a layout and laid over the map at a position, which knows whether it is open.
 */
package org.osmdroid.bonuspack.overlays;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public abstract class InfoWindow {

    protected View mView;
    protected MapView mMapView;
    private boolean mIsOpen;

    public InfoWindow(int layoutResId, MapView mapView) {
        this(LayoutInflater.from(mapView.getContext()).inflate(layoutResId, mapView, false), mapView);
    }

    public InfoWindow(View view, MapView mapView) {
        mView = view;
        mMapView = mapView;
    }

    /** Called each time the window opens, with the object it opens for. */
    public abstract void onOpen(Object item);

    public abstract void onClose();

    public void open(Object object, GeoPoint position, int offsetX, int offsetY) {
        close();
        onOpen(object);
        mMapView.addView(mView, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, position, MapView.LayoutParams.BOTTOM_CENTER, offsetX, offsetY));
        mIsOpen = true;
    }

    public void close() {
        if (mIsOpen) {
            mIsOpen = false;
            mMapView.removeView(mView);
            onClose();
        }
    }

    public boolean isOpen() {
        return mIsOpen;
    }
}
