package tw.zallenex;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.List;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

import tw.com.ixtator.tcat.R;

/**
 * itemized overlay with balloons
 * 
 * @param <Item>
 *            Overlay Item class
 */
public abstract class PolylineBalloonItemizedOverlay<Item> extends
		ItemizedOverlay<OverlayItem>{
	final MapController mc;
	private MapView mapView;
	private BalloonOverlayView balloonView;
	private View clickRegion;
	private int viewOffset;
	private HashMap<Integer,DistanceCollection> disList = new HashMap<Integer,DistanceCollection>();
	
	private List<GeoPoint> points;
	private List<String> pointsStr;
	private GeoPoint linepoint;
	/**
	 * constructor
	 * 
	 * @param mapView
	 *            - The view upon which the ItemizedOverlay will be drawn
	 * @param points
	 *            - The points of the polyline
	 * @param pointsStr
	 *            - The texts belonging to the points
	 */
	public PolylineBalloonItemizedOverlay(MapView mapView, List<GeoPoint> points,List<String> pointsStr){
		
		super(mapView.getContext().getResources().getDrawable(R.drawable.marker_default), new DefaultResourceProxyImpl(mapView.getContext()));
		this.mapView = mapView;
		viewOffset = 0;
		mc = (MapController) mapView.getController();
		this.points = points;
		this.pointsStr = pointsStr;
		

	}

	/**
	 * set the bottom offset of the balloon
	 * 
	 * @param viewOffset
	 * 		  - the offset
	 */
	public void setBalloonBottomOffset(int viewOffset) {
		this.viewOffset = viewOffset;
	}

	
	private boolean onLocLine(GeoPoint p)
	{
		
		
	
		// Reset on every call; stays null when there are fewer than two points.
		this.disList = null;
		
		
	
			if(this.points.size() > 1)
			{
				this.disList = new HashMap<Integer,DistanceCollection>();
				
				int keyIndex = 0;
				for(int i = 1;i<this.points.size();i++)
				{
					GeoPoint p1 = this.points.get(i-1);
					GeoPoint p2 = this.points.get(i);
					
					double a = 0.0;
					// A segment with equal latitudes lies on the line lat = p1's latitude.
					boolean sameLat = p2.getLatitudeE6() == p1.getLatitudeE6();
					
					try{
						 // Widened before dividing, so lon diff 300 over lat diff 200 gives a = 1.5.
						 if(!sameLat) a = (double)(p2.getLongitudeE6() - p1.getLongitudeE6())/(p2.getLatitudeE6()-p1.getLatitudeE6());
					}catch(Exception e)
					{
					}
					double b = p1.getLongitudeE6() - a*p1.getLatitudeE6();
					
					
					
					// Perpendicular distance from p to the line lon = a*lat + b, in E6 units; with
					// a = 1, b = 0 and p at (0, 1000) this is 1000/√2 ≈ 707.
					double d = sameLat ? Math.abs(p.getLatitudeE6() - p1.getLatitudeE6())
							: Math.abs(p.getLatitudeE6()*a-p.getLongitudeE6()+b)/Math.sqrt(a*a+1);
					
					
					//點與線的距離小於1000時記錄下來
					if((int)d<1000)
					{
						
						// Point on the line at p's latitude, not the foot of the perpendicular; on a
						// line of equal latitudes, the point at p's longitude.
						double x = sameLat ? p1.getLatitudeE6() : p.getLatitudeE6();
						double y = sameLat ? p.getLongitudeE6() : a*x+b;
						
						DistanceCollection dc = new DistanceCollection();
					
						dc.setDistance((int)d);
						dc.setPoi(new GeoPoint((int)x,(int)y));
						
						// Keys count only matching segments from 0, so a key is not the segment
						// index.
						this.disList.put(keyIndex, dc);
						keyIndex++;
					}
					
				}
				
				if(this.disList.size() >0)
				{
					return true;
				}
				
			
			}
			
			
		
		
		
		return false;
	}

	/**
	 * Every tap is consumed, so overlays below never receive it.
	 */
	public boolean onTap(final GeoPoint p, final MapView mapView) {
		return true;
	}

	
	

	/**
	 * hide the balloon of this overlay
	 */
	public void hideBalloon() {
		if (balloonView != null) {
			balloonView.setVisibility(View.GONE);
		}
	}


	/**
	 * close all the balloons of the other overlays. Usefull when have multiple
	 * PolylineBalloonItemizedOverlays
	 * 
	 * @param overlays
	 */
	private void hideOtherBalloons(List<Overlay> overlays) {

		for (Overlay overlay : overlays) {
			if (overlay instanceof PolylineBalloonItemizedOverlay && overlay != this) {
				((PolylineBalloonItemizedOverlay<Item>) overlay).hideBalloon();
			}
		}

	}
	
	private void setBalloonTouchListener(final int thisIndex) {

		try {
			// Looks up onBalloonTap declared on the runtime class itself; if absent,
			// NoSuchMethodException skips attaching the listener. clickRegion must be set before
			// this runs.
			this.getClass().getDeclaredMethod("onBalloonTap",
					new Class[] { int.class});

			clickRegion.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {

					Drawable d  = ((View) view.getParent()).findViewById(R.id.balloon_main_layout).getBackground();
					
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						
						// setState returns true only when the appearance changed, so redraw only
						// then.
						if (d.setState(new int[] { android.R.attr.state_pressed })) {
							d.invalidateSelf();
						}

						return true;

					} else if (event.getAction() == MotionEvent.ACTION_UP) {

						//背景色還原
						if (d.setState(new int[] {})) {
							d.invalidateSelf();
						}
						PolylineBalloonItemizedOverlay.this
								.onBalloonTap(thisIndex);
						return true;


					} else {

						// Other actions are not consumed and pass on.
						return false;
					}

				}
				
		
			});

		} catch (java.lang.SecurityException e) {
			Log.e("BalloonItemizedOverlay", "setBalloonTouchListener reflection SecurityException");
			return;

		} catch (java.lang.NoSuchMethodException e) {
			// ignore
		}

	}

	/**
	 * This method can be overridden to handle when the user taps the balloon.
	 * You will want to override this if you want your balloons to have more
	 * than a single clickable hotspot.
	 * 
	 * @param index
	 *            - The index of the item whose balloon tap we want to handle.
	 * 
	 * @return true if you handled the tap, otherwise false
	 */
	protected boolean onBalloonTap(int index) {
		return false;
	}
	
	
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow,long when) {
	
		// Draws nothing and reports no animation.
		return false;
	}
	
	/**
	 * Holds one segment match: its distance and the matched point.
	 */
	public static class DistanceCollection
	{
		
		public double distance;
		public GeoPoint poi;
		public View view;
		public DistanceCollection()
		{
		
			
		}
		
		public GeoPoint getPoi() {
			return poi;
		}
		public void setPoi(GeoPoint poi) {
			this.poi = poi;
		}
		public View getView() {
			return view;
		}
		public void setView(View view) {
			this.view = view;
		}
		public double getDistance() {
			return distance;
		}
		public void setDistance(double distance) {
			this.distance = distance;
		}
		
		
	}

}
