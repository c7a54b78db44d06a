/*
 * Shows one vehicle's recorded track on an osmdroid map and replays it point by point. onCreate
 * reads the selected car from the Intent, sets a default two-hour query window, builds the views
 * and calls fetchCarTrackDataRequest. The Volley response fills carTrackList, which the map
 * overlays, the list adapter and the playback all read. drawBasePolyline then starts two routing
 * tasks, and the green playback line exists only once one of them finishes. A java.util.Timer
 * posts one step per second to the UI thread through handler; each step moves playIndex forward by
 * playbackSpeed and redraws the line, the marker, the seek bar and the list position. The query
 * panel dialog edits the date and time strings, checks them with checkInputDateTime, then clears
 * the overlays and fetches again.
 */
package tw.selnevio.ixtator.android.app;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.bonuspack.overlays.GroundOverlay;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.bonuspack.overlays.Polygon;
import org.osmdroid.bonuspack.overlays.Polyline;
import org.osmdroid.bonuspack.routing.OSRMRoadManager;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

import tw.com.ixtator.tcat.R;
import tw.jalnenex.CarObject;
import tw.jalnenex.CarTrackObject;
import tw.jalnenex.VolleySoupRequest;
import tw.widgets.DateSlider.DateSlider;
import tw.widgets.DateSlider.DefaultDateSlider;
import tw.widgets.DateSlider.TimeSlider;

public class CarTrackActivity extends BaseActivity{
	
	/**
	 * Tile source for the map, limited to zoom levels 7 to 18; tile URLs are built by the override
	 * below from a single base URL.
	 */
	public static final OnlineTileSourceBase IxtatorMapTile = new OnlineTileSourceBase("IxtatorMapTile", 7, 18, 430, "",
			new String[]{"http://map.tiles.example/EasyMap6/"}) {
		@Override
		public String getTileURLString(MapTile aTile) {
			// Builds "<base>zoom/x/z<zoom>x<x>y<y>.png"; for zoom 12, x 3400 and y 1700 the path
			// is "12/3400/z12x3400y1700.png" after the base.
			return getBaseUrl() + aTile.getZoomLevel() + "/" + aTile.getX() + "/z" + aTile.getZoomLevel() + "x"
					+ aTile.getX() + "y" + aTile.getY() + ".png";
		}
	};
	
	/**
	 * Replaced in onCreate by the "carList" Intent extra.
	 */
	ArrayList<CarObject> carObjectArrayList = new ArrayList<CarObject>();
	/**
	 * Track points of the current query, in response order. Each successful response clears and
	 * refills it; points whose X or Y text is "0" are left out. Playback, the adapter and both
	 * polylines read it by index.
	 */
	ArrayList<CarTrackObject> carTrackList = new ArrayList<CarTrackObject>();
	
	private Spinner mspiCarList;
	
	MapView map;
	
	TextView startDateText, endDateText,panelLicenseText,startTimeText, endTimeText, panelQueryButton;
	
	TextView playbackText;
	
	/**
	 * onCreateDialog switches on the ID_ constants below, so only the values matter: the click
	 * handler passes 0 (start date picker) and 3 (end time picker) from this set.
	 */
	static final int DEFAULTDATESELECTOR_StartDate_ID = 0;
	static final int DEFAULTDATESELECTOR_EndDate_ID   = 2;
	static final int TIMESELECTOR_StartTime_ID   	    = 1;
	static final int TIMESELECTOR_EndTime_ID   	        = 3;
	
	static final int ID_DATEPICKER_START = 0;
	static final int ID_DATEPICKER_END = 1;
	static final int ID_TIMEPICKER_START = 2;
	static final int ID_TIMEPICKER_END = 3;
	
	DatePicker startDatePicker, endDatePicker;
	/**
	 * Seed values for the picker dialogs, refreshed from the current time on each click before
	 * showDialog.
	 */
	private int myYear, myMonth, myDay,myHour,myMinute;
	/**
	 * Query range sent by getParams as "yyyy-MM-dd" dates and "HH:mm" times; they are read when
	 * the request builds its body, not when it is created.
	 */
	String sDateString, eDateString, sTimeString, eTimeString; 
	
	Button backButton, showPannelButton;
	ImageButton playButton,openListButton,forwardButton,backwardButton,closePanelButton;
	
	/**
	 * The single car marker, moved and given a new icon on each step instead of being recreated;
	 * clearOverlays sets it back to null so the next query adds a new one.
	 */
	Marker selectMarker;
	CarObject selectCarObject;
	
	/**
	 * After UpdateRoadTask finishes, basePolyline and roadOverlay refer to the same red line.
	 */
	Polyline basePolyline;
	Polyline playbackPolyline;
	private Polyline roadOverlay;
	
	SeekBar seekBar;
	
	RelativeLayout listContainerLayout,rootLayout;
	/**
	 * Measured heights used to slide the list panel; they stay 0 until getViewHeight's layout
	 * callbacks run.
	 */
	int containerHeight, listHeight, openButtonHeight;
	ListView trackListView;
	
	Timer timer;
	TimerTask timerTask;
	
	/**
	 * Number of track points already played; runs from 0 to carTrackList.size(), and the marker
	 * sits on point playIndex - 1.
	 */
	int playIndex = 0;
	boolean isPlaying = false;
	/**
	 * Created with the activity on the main thread, so runnables posted from the Timer thread run
	 * where views may be touched.
	 */
	final Handler handler = new Handler();
	
	int seekBarValue = 0;
	
	boolean isListOpen = false;
	
	/**
	 * Points advanced per timer tick, kept between 1 and 5 by the forward and backward buttons.
	 */
	int playbackSpeed = 1;
	
	private String selected_CarId;
	private String selected_CarLincence;
	
	View panelView;
	AlertDialog panelDialog;
	AlertDialog dialog_querycar_info;
	
	
	
	private Button mBtn_tracking_quary_stime_d;
	private Button mBtn_tracking_quary_etime_d;
	private Button mBtn_tracking_quary_stime_t;
	private Button mBtn_tracking_quary_etime_t;
	private Button mShow_querycar_button;
	private TextView mTxt_track_title;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the Timer so its thread stops posting steps to views of a finished activity.
		stopTimer();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_track);
		Intent intent = this.getIntent();
		
		// selectCarObject must be present: its id, licence and coordinates are read right away
		// here and in initViews.
		selectCarObject = (CarObject)intent.getSerializableExtra("selectCar");
		carObjectArrayList = (ArrayList<CarObject>)intent.getSerializableExtra("carList");
		
		selected_CarId = selectCarObject.getmId();		 
        
		//初始日期
	    Date nowDateTime = new Date(); 
	    // Default query is from two hours before now until now: at 14:30 the range is 12:30 to
	    // 14:30, and at 01:00 it starts at 23:00 the day before. These values go out with the first
	    // fetch.
	    SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	    sDateString = sDateFormat.format( nowDateTime );
	    eDateString = sDateFormat.format( nowDateTime );
	    
	    //初始時間
	    sDateFormat.applyPattern("HH:mm");
	    eTimeString = sDateFormat.format( nowDateTime );
	    Calendar startCa = Calendar.getInstance();
	    startCa.setTime(nowDateTime);
	    startCa.add(Calendar.HOUR, - 2);
	    sTimeString = sDateFormat.format( startCa.getTime() );
	    sDateString = new SimpleDateFormat("yyyy-MM-dd").format( startCa.getTime() );
	    
	
		initViews();
		
		// Fetching comes after initViews because the response handler draws on map and sets the
		// adapter on trackListView.
		fetchCarTrackDataRequest();
	}
	
	/**
	 * Stops playback, refills the panel with today's date and the current time, and attaches
	 * panelView directly to rootLayout with the root's layout parameters.
	 */
	private void popQueryTimeWindow(){
		panelView.setLayoutParams(rootLayout.getLayoutParams());

		panelLicenseText.setText(selectCarObject.mLincence);

		isPlaying = false;
		playButton.setImageResource(R.drawable.play);
		stopTimer();

		Calendar now = Calendar.getInstance();  
		myYear = now.get(Calendar.YEAR);  
    	myMonth = now.get(Calendar.MONTH);  
    	myDay = now.get(Calendar.DAY_OF_MONTH);   
    	myHour = now.get(Calendar.HOUR_OF_DAY);
    	myMinute = now.get(Calendar.MINUTE);
    	
    	String nowDateString = String.valueOf(myYear) + "-" +  String.format("%02d",myMonth+1) +  "-" + String.format("%02d",myDay);  
		String sTimeString = String.format("%02d",myHour - 2) +  ":" + String.format("%02d",myMinute+1);
		String eTimeString = String.format("%02d",myHour) +  ":" + String.format("%02d",myMinute+1);
	        
		startDateText.setText(nowDateString);
		endDateText.setText(nowDateString);

		startTimeText.setText(sTimeString);
	    endTimeText.setText(eTimeString);
	    
	    rootLayout.addView(panelView);
	}
	
	/**
	 * Finds and wires every view, centres the map on the car's last known position, starts the
	 * layout measurements, and builds the query panel dialog from a separately inflated layout.
	 */
	private void initViews(){
		
		mTxt_track_title = (TextView)findViewById(R.id.txt_track_title);
		mTxt_track_title.setText(selectCarObject.mLincence + "行車軌跡");
		mShow_querycar_button = (Button)findViewById(R.id.show_pannel_button);
		mShow_querycar_button.setOnClickListener(buttonDidClick);
		//地圖初始化
		map = (MapView) findViewById(R.id.map);
        map.setTileSource(IxtatorMapTile);
        map.setBuiltInZoomControls(false);
	    map.setMultiTouchControls(true);
	    map.setTilesScaledToDpi(true);
	    map.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	    
	    
	    IMapController mapController = map.getController(); 
        mapController.setZoom(11);
        // GeoPoint takes latitude first, so mY is used as latitude and mX as longitude here and
        // throughout.
        GeoPoint currentMapViewPoint = new GeoPoint(Double.valueOf(selectCarObject.mY),Double.valueOf(selectCarObject.mX));
		mapController.setCenter(currentMapViewPoint);
	    
		backButton = (Button)findViewById(R.id.back_button);
		playButton= (ImageButton)findViewById(R.id.play_button);
		
		backButton.setOnClickListener(buttonDidClick);
		playButton.setOnClickListener(buttonDidClick);
		
		
		//進度條
		seekBar = (SeekBar)findViewById(R.id.seekBar);
		// Dragging pauses playback and dropping resumes it from the matching point.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
				seekBarValue = progress;
				
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { //拖動中
				// Cancelling the Timer keeps ticks from moving the thumb while the user drags it.
				stopTimer();
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { // 停止
				if(carTrackList.size() > 0){
					// Converts percent to an index: with 250 points, 40% gives 100; 100% gives
					// 250, which equals the size, so the next tick draws the whole track and
					// stops.
					playIndex = carTrackList.size() * seekBarValue / 100;
					isPlaying = true;
					playButton.setImageResource(R.drawable.pause);
					startTimer();
				}
			}
		});
		
		
		listContainerLayout = (RelativeLayout)findViewById(R.id.carListContainerView);
		trackListView = (ListView)findViewById(R.id.listView);
		
		openListButton = (ImageButton)findViewById(R.id.openListButton);
		openListButton.setOnClickListener(buttonDidClick);
		
		forwardButton = (ImageButton)findViewById(R.id.forwordButton);
		backwardButton = (ImageButton)findViewById(R.id.backwordButton);
		playbackText = (TextView)findViewById(R.id.playbackText);
		
		forwardButton.setOnClickListener(buttonDidClick);
		backwardButton.setOnClickListener(buttonDidClick);
		
		
		RelativeLayout mapContainer = (RelativeLayout)findViewById(R.id.map_container);
		
		// Heights are known only after layout, so each view registers a one-shot listener rather
		// than reading getHeight now.
		getViewHeight(openListButton, "button");
		getViewHeight(listContainerLayout, "list");
		getViewHeight(mapContainer, "container");
		
		//查詢時間視窗
		rootLayout = (RelativeLayout)findViewById(R.id.root_layout);
		// Inflated with no parent because it becomes the content of panelDialog below.
		panelView = LayoutInflater.from(this).inflate(R.layout.view_car_track_pannel,null);
		closePanelButton = (ImageButton)panelView.findViewById(R.id.close_pannel_button);
		closePanelButton.setOnClickListener(buttonDidClick);
		
		panelQueryButton = (TextView)panelView.findViewById(R.id.panelQuery);
		startDateText = (TextView)panelView.findViewById(R.id.startDateText);  
	    endDateText = (TextView)panelView.findViewById(R.id.endDateText);
	    panelLicenseText = (TextView)panelView.findViewById(R.id.panel_car_license);
	    
	    startTimeText = (TextView)panelView.findViewById(R.id.startTimeText);  
	    endTimeText = (TextView)panelView.findViewById(R.id.endTimeText);
	    
	    startDateText.setOnClickListener(buttonDidClick);
	    endDateText.setOnClickListener(buttonDidClick);
	    
	    startTimeText.setOnClickListener(buttonDidClick);
	    endTimeText.setOnClickListener(buttonDidClick); 
	    
	    panelQueryButton.setOnClickListener(buttonDidClick);
	    panelLicenseText.setText(selectCarObject.mLincence);

		// Resets the play button to its idle state; at this point timer is still null, so
		// stopTimer has nothing to cancel.
		isPlaying = false;
		playButton.setImageResource(R.drawable.play);
		stopTimer();

		// Panel defaults are the range set in onCreate, which goes out with the first fetch.
		startDateText.setText(sDateString);
		endDateText.setText(eDateString);

		startTimeText.setText(sTimeString);
	    endTimeText.setText(eTimeString);
	    
	    panelDialog = new AlertDialog.Builder(this).create();
	    panelDialog.setView(panelView);
	    
	}
	
	/**
	 * The first step runs at once, then one per second; with speed 3 a 300-point track takes about
	 * 100 ticks.
	 */
	private void startTimer() {
	    //set a new Timer
	    timer = new Timer();

	    //initialize the TimerTask's job
	    initializeTimerTask();

	    //schedule the timer, the TimerTask runs at once and then every 1000ms
	    timer.schedule(timerTask, 0, 1000); 
	}

	/**
	 * The null check makes repeated calls harmless, as from onDestroy after the back button.
	 */
	private void stopTimer(){
	    //stop the timer, if it's not already null
	    if (timer != null) {
	        timer.cancel();
	        timer = null;
	    }
	}

	/**
	 * TimerTask.run executes on the Timer's own thread, so the drawing and the list scroll are
	 * posted to handler instead of touching views there.
	 */
	public void initializeTimerTask() {
	    timerTask = new TimerTask() {
	        public void run() {

	            //use a handler to run the playback step on the UI thread
	            handler.post(new Runnable() {
	                public void run() {
	                	drawPlaybackPolyline();
	                	playbackListView();
	                }
	            });
	        }
	    };
	}
	
	/**
	 * Stores the height of one view under the given key once its first layout is done, then parks
	 * the list panel so that only the open button shows.
	 */
	void getViewHeight(final View view,final String key){
		ViewTreeObserver observer = view.getViewTreeObserver();
		if (!observer.isAlive()) return;
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed first so the callback runs once, not on every later layout pass.
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				int height = view.getHeight();
				if(key.equals("list"))listHeight = height;
				if(key.equals("button"))openButtonHeight = height;
				if(key.equals("container"))containerHeight = height;
				
				if(containerHeight > 0 || openButtonHeight > 0){
					// Example: container 800 px and button 60 px put the panel top at y = 740,
					// leaving just the button visible.
					listContainerLayout.setY(containerHeight - openButtonHeight); //配置完高度再歸位
				}
			}
		});
	}
	
	/**
	 * One listener serves every button and panel field; it tells them apart by comparing the
	 * clicked view with the stored references.
	 */
	private View.OnClickListener buttonDidClick=new View.OnClickListener(){
		@Override
		public void onClick(View v){
			if(v == backButton){
				stopTimer();
			    finish();
			}
			if(v == forwardButton){
				if(playbackSpeed < 5){
					playbackSpeed++;
					playbackText.setText(String.valueOf(playbackSpeed) + "x");
				}
			}
			if(v == backwardButton){
				if(playbackSpeed > 1){
					playbackSpeed--;
					playbackText.setText(String.valueOf(playbackSpeed) + "x");
				}
			}
			if(v == playButton){
				
				
				// Play does nothing until a fetch has produced at least one point.
				if(carTrackList.size() > 0){
					if(isPlaying){
						isPlaying = false;
						playButton.setImageResource(R.drawable.play);
						stopTimer();
					}else{
						isPlaying = true;
						playButton.setImageResource(R.drawable.pause);
						startTimer();
					}
				}
			}
			if(v == openListButton){
				if(isListOpen){
					isListOpen = false;
					openListButton.setImageResource(R.drawable.track_menu_open);
					// Closed, the panel top sits at container height minus button height; open, at
					// container height minus list height, so with 800 and 300 it rises to y = 500.
					listContainerLayout.animate().y(containerHeight - openButtonHeight);
				}else{
					isListOpen = true;
					openListButton.setImageResource(R.drawable.track_menu_close);
					listContainerLayout.animate().y(containerHeight - listHeight);
				}
			}
			
			if(v == mShow_querycar_button){
				// The query panel is built once in initViews and only shown or dismissed here.
				panelDialog.show();
			}
			if(v == closePanelButton){
				panelDialog.dismiss();
				
			}
			if(v == startDateText){
				 Calendar c = Calendar.getInstance();   
				 myYear = c.get(Calendar.YEAR);  
		    	 myMonth = c.get(Calendar.MONTH);  
		    	 myDay = c.get(Calendar.DAY_OF_MONTH);   
		    	 // showDialog creates each managed dialog once per id and then reuses it, so the
		    	 // seed date set here affects only the first time the picker opens.
		    	 showDialog(DEFAULTDATESELECTOR_StartDate_ID);
		    }	
			
			if(v == endDateText){
				Calendar c = Calendar.getInstance();   
				myYear = c.get(Calendar.YEAR);  
				myMonth = c.get(Calendar.MONTH);  
				myDay = c.get(Calendar.DAY_OF_MONTH);   
				
				showDialog(ID_DATEPICKER_END);
			}
			
			if(v == startTimeText){
                Calendar c = Calendar.getInstance();   
				 myYear = c.get(Calendar.YEAR);  
		    	 myMonth = c.get(Calendar.MONTH);  
		    	 myDay = c.get(Calendar.DAY_OF_MONTH);   
		    	 myHour = c.get(Calendar.HOUR_OF_DAY);
		    	 myMinute = c.get(Calendar.MINUTE);
		    	 
		         showDialog(ID_TIMEPICKER_START); 
			}
			
			if(v == endTimeText){
				Calendar c = Calendar.getInstance();   
				 myYear = c.get(Calendar.YEAR);  
		    	 myMonth = c.get(Calendar.MONTH);  
		    	 myDay = c.get(Calendar.DAY_OF_MONTH);   
		    	 myHour = c.get(Calendar.HOUR_OF_DAY);
		    	 myMinute = c.get(Calendar.MINUTE);
				 showDialog(TIMESELECTOR_EndTime_ID);
			}
			if(v == panelQueryButton){
				// The fields are copied first because checkInputDateTime validates these strings,
				// not the text views.
				sDateString = startDateText.getText().toString();
				eDateString = endDateText.getText().toString(); 
				sTimeString = startTimeText.getText().toString();
				eTimeString = endTimeText.getText().toString();
				
				if(checkInputDateTime()){
					// A new query resets the seek bar and removes the old marker and lines before
					// fetching.
					seekBar.setProgress(0);
					clearOverlays();
					fetchCarTrackDataRequest();
					panelDialog.dismiss();
				}
				
			}
			
		}
		
	};
	
	/**
	 * Builds a drawable name from a one-letter prefix chosen by the status code and a two-digit
	 * suffix from the arrow in mDirection, clockwise from "↑" = 01 to "↖" = 08. Example: status 65
	 * with "→" gives "r03"; a status outside both sets gives "g". getIdentifier returns 0 when no
	 * drawable has that name.
	 */
	private int getCarStatusImageID(CarTrackObject obj){
		
		String prefix = "g"; 
		
		if(obj.getmStatus_int() == 95 || obj.getmStatus_int() == 65 || obj.getmStatus_int() == 71) prefix = "r";
		else if(obj.getmStatus_int() == 91 || obj.getmStatus_int() == 93 || obj.getmStatus_int() == 78
				|| obj.getmStatus_int() == 79 || obj.getmStatus_int() == 100 || obj.getmStatus_int() == 68) prefix = "b";
		
        String suffix = "";
        if(obj.mDirection.equals("↑")) suffix = "01";
        else if(obj.mDirection.equals("↗")) suffix = "02";
        else if(obj.mDirection.equals("→")) suffix = "03";
        else if(obj.mDirection.equals("↘")) suffix = "04";
        else if(obj.mDirection.equals("↓")) suffix = "05";
        else if(obj.mDirection.equals("↙")) suffix = "06";
        else if(obj.mDirection.equals("←")) suffix = "07";
        else if(obj.mDirection.equals("↖")) suffix = "08";
        
        String imageName = prefix + suffix;
		return getResources().getIdentifier(imageName, "drawable", getPackageName());
		
	}
	
	/**
	 * Recentres the map on one track point without changing the zoom.
	 */
	void moveCenterOneMove(CarTrackObject cto){
		
		GeoPoint p = new GeoPoint(Double.valueOf(cto.mY),Double.valueOf(cto.mX));
		IMapController mapController = map.getController();
		mapController.setCenter(p);
	}
	
	/**
	 * Prepares a freshly fetched track: removes the previous lines, rewinds playIndex, centres on
	 * the first point and starts both routing tasks with that point as the only waypoint.
	 */
	void drawBasePolyline(){
		
		map.getOverlays().remove(roadOverlay);
		map.getOverlays().remove(playbackPolyline);
		
		GeoPoint startPoint;
		
		playIndex = 0;
		// nothing to draw without track points
		if(carTrackList.isEmpty()) return;
		ArrayList<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
		// The loop body runs once, for the first point, since playIndex was just set to 0.
		for(int i = 0; i < 1; i++){
			
			CarTrackObject startCto = carTrackList.get(playIndex);
		    startPoint = new GeoPoint(Double.valueOf(startCto.mY),Double.valueOf(startCto.mX));
		    geoPoints.add(startPoint);
		    
		    
		    IMapController mapController = map.getController(); 
			mapController.setCenter(new GeoPoint(Double.valueOf(startCto.mY),Double.valueOf(startCto.mX)));
			
		}
		
		// Both tasks run in the background and may finish in either order; the playback line is
		// null until its task returns, so timer ticks before then draw nothing.
		new UpdateRoadTask().execute(geoPoints);
		new UpdatePlaybackRoadTask().execute(geoPoints);
		
		// With playIndex at 0 the marker condition is false, so no marker appears until playback
		// moves past the first points.
		addCarMarker();
		 
	}
	
	/**
	 * Keeps the list row for the current index in view during playback.
	 */
	void playbackListView(){
		trackListView.smoothScrollToPosition(playIndex);
	}
	
	/**
	 * Runs once per timer tick on the UI thread. playbackPolyline is created by
	 * UpdatePlaybackRoadTask; until then a tick does nothing. It starts hidden and becomes visible
	 * here.
	 */
	void drawPlaybackPolyline(){
		
		if(playbackPolyline == null) return;
		playbackPolyline.setVisible(true);
		
		GeoPoint currentPoint;
		
		// Reached when playIndex equals the list size, after the last point or when the seek bar is
		// dropped at 100%. It draws the whole track, parks the index on the last point and stops
		// playback.
		if( playIndex >= carTrackList.size()){
			
			// Here playIndex equals the size, so the marker goes to the last point.
			addCarMarker();
			
			ArrayList<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
			
			for(int i = 0; i < carTrackList.size(); i++){
				CarTrackObject cto = carTrackList.get(i);
				currentPoint = new GeoPoint(Double.valueOf(cto.mY),Double.valueOf(cto.mX));
				geoPoints.add(currentPoint);
			}
			
			playbackPolyline.setPoints(geoPoints);
			// The guard keeps an empty list from reading index size - 1.
			if(playIndex > 0){
				CarTrackObject cto = carTrackList.get(carTrackList.size() - 1);
				moveCenterOneMove(cto);
			}
			playIndex = carTrackList.size() - 1;
			
			seekBar.setProgress(100);
			
			stopTimer();
			isPlaying = false;
			playButton.setImageResource(R.drawable.play);
			
		}else{
			
			addCarMarker();
			
			ArrayList<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
			
			// Draws points 0 to playIndex - 1: with playIndex 4, the line covers the first four
			// points and the map centres on the fourth.
			for(int i = 0; i < playIndex; i++){
				CarTrackObject cto = carTrackList.get(i);
				currentPoint = new GeoPoint(Double.valueOf(cto.mY),Double.valueOf(cto.mX));
				geoPoints.add(currentPoint);
			}
			
			playbackPolyline.setPoints(geoPoints);
			
			if(playIndex > 0){
				CarTrackObject cto = carTrackList.get(playIndex - 1);
				moveCenterOneMove(cto);
			}
			
			// Advances by the speed factor and clamps to the list size, so that the next tick draws
			// the whole track and stops. Example: with 250 points, index 248 and speed 5 give 253,
			// clamped to 250; progress is then 250 * 100 / 250 = 100.
			playIndex += playbackSpeed;
			
			if(playIndex >= carTrackList.size()){
				playIndex = carTrackList.size();
			}
			
			// Integer division rounds down: 3 of 250 points gives 300 / 250 = 1%.
			int plusOneProgress = playIndex * 100 / carTrackList.size();
			seekBar.setProgress(plusOneProgress);
			
		}
	}
	
	/**
	 * Places the marker on the point just played, creating it on first use and moving it
	 * afterwards, with its icon centred on the point.
	 */
	void addCarMarker(){
		
		if(playIndex - 1 > 0){
			CarTrackObject cto = carTrackList.get(playIndex - 1);
			
			if(selectMarker != null){
				Drawable carIcon = getResources().getDrawable(getCarStatusImageID(cto));
				selectMarker.setPosition( new GeoPoint(Double.valueOf(cto.mY),Double.valueOf(cto.mX)));
				selectMarker.setIcon(carIcon);
			}else{
				Drawable carIcon = getResources().getDrawable(getCarStatusImageID(cto));
				Marker marker = new Marker(map);
				marker.setPosition( new GeoPoint(Double.valueOf(cto.mY),Double.valueOf(cto.mX)));
				marker.setIcon(carIcon);
			    marker.setAnchor(0.5f, 0.5f);
				map.getOverlays().add(marker);
				selectMarker = marker;
			}
		}
	}
	
	/**
	 * Takes the current marker and both lines off the map before a new query is drawn. The next
	 * marker is created anew.
	 */
	public void clearOverlays() {
		// roadOverlay is not removed separately; after UpdateRoadTask it is the same object as
		// basePolyline.
		map.getOverlays().remove(selectMarker);
		selectMarker = null;
		map.getOverlays().remove(basePolyline);
		map.getOverlays().remove(playbackPolyline);
		
		map.invalidate();
	}	
	
	/**
	 * Posts the query to BaseUrl + "getTrackList" under a loading dialog. The reply text is
	 * expected to hold a JSON array after a "###" marker; each element becomes a CarTrackObject
	 * through jsonToMap. Every failure path dismisses the dialog and shows an alert.
	 */
	private void fetchCarTrackDataRequest()
	{
      // Each fetch goes through the app's one request queue.
      RequestQueue requestQueue = appDelegate.getRequestQueue();   
      loadingDialog.setTitle("讀取中 ... ");
 	  loadingDialog.setMessage("請稍後");
 	  loadingDialog.show();
 	  
      String url = BaseUrl + "getTrackList";     
      
       VolleySoupRequest trackDataRequest = new VolleySoupRequest(
                 Request.Method.POST,
                 url,
                 new Response.Listener<String>() {
                 	
    			@Override
    			public void onResponse(String response) { 
    				
    				try {
    					// Reading line by line joins the body without line breaks before it is
    					// split.
    					ByteArrayInputStream is = new ByteArrayInputStream(response.getBytes("UTF-8") );
    					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    					StringBuilder sb = new StringBuilder();

    					String line = null;
    					try {
    						while ((line = reader.readLine()) != null) {
    							sb.append(line);
    						}
    					} catch (IOException e) {
    						e.printStackTrace();
    						loadingDialog.dismiss();
    						return;
    					}

    					String resString = sb.toString();
    					Log.e("CarTrack resString : ", "json" + resString);
    					
    		            // Example: "head###[{...}]" splits into two parts and the array is taken
    		            // from the second; a reply without the marker leaves one part and gets the
    		            // connection-failure alert.
    		            String temp[] = resString.split("###");
    		        	
    		            if(temp.length > 1){
    		            	resString = temp[1];
    		            	// A one-character body, an empty array or an HTML page counts as no
    		            	// track data.
    		            	if(resString.length() > 1 && !resString.equals("[]") && !resString.trim().startsWith("<html")){  		       
    		            		
    		            		try {
    		            			JSONArray jsReader = new JSONArray(resString);
    		            			carTrackList.clear();
    		            			for (int i = 0; i < jsReader.length(); i++) {
    		            				JSONObject jObj = new JSONObject(jsReader.get(i).toString());
    		                            Map<String, Object> ResultMap = jsonToMap(jObj);
    		                            CarTrackObject carTrackObj = new CarTrackObject();
    		                            carTrackObj.setCarTrackObject(ResultMap);
    		                            
    		                            if(!carTrackObj.mX.equals("0") && !carTrackObj.mY.equals("0")) carTrackList.add(carTrackObj);
    		            				
    		                        }
    		                        loadingDialog.dismiss();
    		                        // The list is complete before the base line and the adapter
    		                        // read it.
    		                        drawBasePolyline();
    		                        MainAdapter mainAdapter = new MainAdapter(CarTrackActivity.this);
    		            			trackListView.setAdapter(mainAdapter);
    		                         
    		            		} catch (JSONException e) {
    		            			e.printStackTrace();
    		            			loadingDialog.dismiss();
    		            			simpleAlert("提示", "網路連線失敗，請重新操作一次！",CarTrackActivity.this);
    		            		}
    		            	}else{
    		            		loadingDialog.dismiss();	  
    		        		  	simpleAlert("提示", "目前沒有軌跡資料！",CarTrackActivity.this);     		        		  	
    		            	}
    		            	
    		            	
    		            }else{
    		            	loadingDialog.dismiss();	  
    			        	simpleAlert("提示", "網路連線失敗，請重新操作一次！",CarTrackActivity.this);           	 		 		
    		            }
    	                
    				} catch (UnsupportedEncodingException e) {
    					e.printStackTrace();
    					loadingDialog.dismiss();
    					
    					simpleAlert("提示[軌跡]", "網路連線失敗，請重新操作一次！**",CarTrackActivity.this);    					
    				} 
    				
    			}           	
    		},
             new Response.ErrorListener() { 	
                    @Override
                    public void onErrorResponse(VolleyError error) {     
                    	
                  	   	    loadingDialog.dismiss();		
                  	   	    
                  	   	    simpleAlert("提示", "網路連線失敗，請重新操作一次！",CarTrackActivity.this); 	  
									 	                
                    }
              }
     ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
        	   	// Asks for records 1 to 5000 of the chosen car within the selected date and time
        	   	// range.
        	   	params.put("id", selected_CarId);  
        	   	params.put("perNum", "5000"); 
        	   	params.put("firstRecord", "1");
        	   	params.put("endRecord", "5000");      //筆數 
        	   	params.put("track_sdate", sDateString);      //起迄時間 年-月-日
        	   	params.put("track_edate", eDateString);       //起迄時間 年-月-日
                params.put("track_stime", sTimeString);      //起迄時間 時:分
                params.put("track_etime", eTimeString);       //起迄時間 時:分
                
                Log.e("get params ", params.toString());
                return params;
            }    
       };
       
       trackDataRequest.setRetryPolicy(new DefaultRetryPolicy(2 * 60 * 1000,
               1,
               1.0f));  
       
  // timeout 30s
  trackDataRequest.setRetryPolicy(new DefaultRetryPolicy(30*1000, 1, 1.0f));
  requestQueue.add(trackDataRequest);
}
	
	/**
	 * Shows one row per track point with time, status, speed and caption, read directly from
	 * carTrackList on each getView call.
	 */
	public class MainAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
		
		public MainAdapter(Context c)	
		{	
			// 透過context解析layout上的View資源 
			this.inflater = LayoutInflater.from(c);					
		}		
		@Override
		public int getCount() {return carTrackList.size();}	
		@Override
		public Object getItem(int arg0) {return null;}	
		@Override
		public long getItemId(int arg0) {return 0;}
		@Override
		public View getView(int pos, View convertView, ViewGroup parent)
		{
			View itemLayout	= inflater.inflate(R.layout.car_track_list_item, null);	
			
			TextView time_Txt	= (TextView)itemLayout.findViewById(R.id.time_textView);	
			TextView status_Txt	= (TextView)itemLayout.findViewById(R.id.status_textView);	
			TextView speed_Txt	= (TextView)itemLayout.findViewById(R.id.speed_textView);	
			TextView caption_Txt	= (TextView)itemLayout.findViewById(R.id.caption_textView);
			
			CarTrackObject car = carTrackList.get(pos);
			
			time_Txt.setText(car.getmTime());
			status_Txt.setText(car.getmStatus());
			speed_Txt.setText(String.valueOf(car.getmSpeed()));
			caption_Txt.setText(car.getmCaption());
			
			return itemLayout;
		}	}
	
	/**
	 * Gets a road for the waypoints from the OSRM service off the UI thread, then adds it to the
	 * map as the hidden green playback line that drawPlaybackPolyline fills in step by step.
	 */
	private class UpdatePlaybackRoadTask extends AsyncTask<Object, Void,	Road>
	{	
		@Override	
		protected Road doInBackground(Object...	params) {	
			@SuppressWarnings("unchecked")	
			ArrayList<GeoPoint> waypoints =	(ArrayList<GeoPoint>)params[0];	
			RoadManager roadManager;	
			
			roadManager	= new OSRMRoadManager(CarTrackActivity.this);	
			Road road =	roadManager.getRoad(waypoints);	
			return road;	
		}		
		@Override	
		protected void onPostExecute(Road road) {	
			Polyline roadPolyline =	RoadManager.buildRoadOverlay(road, CarTrackActivity.this);	
			roadPolyline.setColor(Color.GREEN);
			roadPolyline.setWidth(10);	
			map.getOverlays().add(roadPolyline);
			playbackPolyline = roadPolyline;
			playbackPolyline.setVisible(false);
			
			map.invalidate();	
		}
		
	}
	
	/**
	 * Gets a road for the waypoints off the UI thread, adds it as the red base line, then replaces
	 * its points with every track point, so the line follows the recorded positions rather than
	 * the routed road.
	 */
	private class UpdateRoadTask extends AsyncTask<Object, Void,	Road>
	{	
		@Override	
		protected Road doInBackground(Object...	params) {	
			@SuppressWarnings("unchecked")	
			ArrayList<GeoPoint> waypoints =	(ArrayList<GeoPoint>)params[0];	
			RoadManager roadManager;	
			
			roadManager	= new OSRMRoadManager(CarTrackActivity.this);	
			Road road =	roadManager.getRoad(waypoints);	
			return road;	
		}		
		@Override	
		protected void onPostExecute(Road road) {	
			roadOverlay = RoadManager.buildRoadOverlay(road, CarTrackActivity.this);	
			basePolyline = roadOverlay;
			roadOverlay.setColor(Color.RED);
			roadOverlay.setWidth(18);
			roadOverlay.mRepeatPath = true; //x換另一種線段呈現
			map.getOverlays().add(roadOverlay);
			
			map.invalidate();	
			ArrayList<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
			GeoPoint p;
			for(int i = 0; i < carTrackList.size(); i++){
				CarTrackObject cto = carTrackList.get(i);
				p = new GeoPoint(Double.valueOf(cto.mY),Double.valueOf(cto.mX));
				geoPoints.add(p);
			}
			basePolyline.setPoints(geoPoints);
			
		}		
		
	}	
	
    /**
     * Walks the overlay list with an iterator and removes every marker, polygon, ground overlay
     * and polyline, then redraws the base line for the current track.
     */
    public void track_clear()    //將所有畫的部分都清除
    { 		 
		 List<Overlay> overlays = map.getOverlays();          
		 try
		 {
		     Iterator<Overlay> ito = overlays.iterator();
		     while(ito.hasNext())
		     {
		    	 Overlay overlay = ito.next();
				if(overlay instanceof  Marker 
						|| overlay instanceof Polygon 
						|| overlay instanceof GroundOverlay
						|| overlay instanceof Polyline
						)
				{
				   ito.remove();
				}
		     }
		     map.invalidate();   
		}catch(UnsupportedOperationException e)
		{
			// Raised if the overlay list does not allow removal; the base line is still redrawn
			// afterwards.
			System.out.println("error:track_clear():" + e.getMessage());
		}
		
		drawBasePolyline();
		
		
      
    }//track_clear ---- 	
    
    /**
     * Parses the query fields as "yyyy-MM-dd HH:mm" and accepts a range of 0 to 24 hours,
     * measured exactly. Text that fails to parse returns false without an alert.
     */
    boolean checkInputDateTime(){
    	
    	boolean acceptTab = false;
    	 SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		 
		 try {
			 Log.d("讀取時間a", sDateString + " " + sTimeString );
			 Log.d("讀取時間b",eDateString + " " + eTimeString );
			 Date dateStart = fmt.parse(sDateString + " " + sTimeString);
			 Date dateEnd   = fmt.parse(eDateString + " " + eTimeString );
			 
			 //換算確認差幾小時
			 Calendar cal1 = Calendar.getInstance();//建立對像
			 cal1.setTime(dateStart);//設定時間
			 Calendar cal2 = Calendar.getInstance();//建立對像
			 cal2.setTime(dateEnd);//設定時間
			 // Example: 22:30 to 00:15 the next day gives 1.75 hours and is accepted; exactly 24.0
			 // hours passes, one minute more gives about 24.02 and is rejected, and an end before
			 // the start is negative.
			 double difInHours = (cal2.getTimeInMillis() - cal1.getTimeInMillis())/3600000.0;//獲得2個時間物件時間差(毫秒)，並化成小時
			 if(difInHours > 24){
				 Log.e("greater than hours", String.valueOf(difInHours));
				 simpleAlert("提示", "起迄區間超過24小時或格式錯誤，請重新操作！",CarTrackActivity.this);
				 
			 }else{
				 if(difInHours < 0){
					 
					 simpleAlert("提示", "起迄區間超過24小時或格式錯誤，請重新操作！",CarTrackActivity.this);
				 }else{  
					 Log.e("small than hours", String.valueOf(difInHours));
					 acceptTab = true;
				 }
				 
			 }
			 
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		 
		 return acceptTab;
    }
    
	/**
	 * Builds the managed dialog for an id on its first showDialog call. Both date pickers share
	 * one listener and are told apart by the DatePicker references kept here; both time pickers
	 * use 24-hour mode.
	 */
	@Override  
    protected Dialog onCreateDialog(int id) {  
        Dialog dialog = null;  
        switch (id) {  
      
       case ID_DATEPICKER_START:  
            dialog = new DatePickerDialog(  
                	CarTrackActivity.this,  
            		myDateSetListener,  
                    myYear, myMonth, myDay);  
            startDatePicker = ((DatePickerDialog) dialog).getDatePicker();
            break; 
        case ID_DATEPICKER_END:  
            dialog = new DatePickerDialog(  
            		CarTrackActivity.this,  
            		myDateSetListener,  
                    myYear, myMonth, myDay);  
            endDatePicker = ((DatePickerDialog) dialog).getDatePicker();
            break; 
        case ID_TIMEPICKER_START:  
            dialog = new TimePickerDialog(  
            		CarTrackActivity.this,  
            		startTimeSetListener,  
                    myHour, myMinute, true);  
            break; 
        case ID_TIMEPICKER_END:  
            dialog = new TimePickerDialog(  
            		CarTrackActivity.this,  
            		endTimeSetListener,  
                    myHour, myMinute, true);  
            break; 
        
        
        }  
        return dialog;  
    }  // end -- onCreateDialog
    
    
    
    private DatePickerDialog.OnDateSetListener myDateSetListener =new DatePickerDialog.OnDateSetListener() {  
        public void onDateSet(DatePicker datePicker, int startYear,  
                int startMonth, int startDay) { 
              
        	// Months from the picker start at 0, so month 0 and day 5 become "-01-05".
        	String dateString = String.valueOf(startYear) + "-" + String.format("%02d",startMonth+1)  + "-" + String.format("%02d",startDay); 
        	
        	//-----日期選擇------------              
	        if( datePicker == startDatePicker){
	        	startDateText.setText(dateString);
	        	
	        }
	         	
	        if( datePicker == endDatePicker){
	        	endDateText.setText(dateString);
	        }
	     	//------end----------- 	         
         
        }  
    };  
    
    private TimePickerDialog.OnTimeSetListener startTimeSetListener =new TimePickerDialog.OnTimeSetListener() {  
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {  
             
        	//-----start------------              
        	String timeString = String.format("%02d",hourOfDay) + ":" + String.format("%02d",minute);
        	startTimeText.setText(timeString);         
	     	//------end-----------   
         
        }  
    };  
    
    private TimePickerDialog.OnTimeSetListener endTimeSetListener =new TimePickerDialog.OnTimeSetListener() {  
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {  
             
        	//-----start------------              
        	String timeString = String.format("%02d",hourOfDay) + ":" + String.format("%02d",minute);
        	endTimeText.setText(timeString);          
	     	//------end-----------   
           
        }  
    };  
         
    /**
     * Opens a slider seeded from a button's text: TAG 0 start date, 1 start time, 2 end date, 3
     * end time. When the text does not parse, the slider opens at the current time.
     */
    private  void  showChooseTimeDialog(int TAG) {        
        	 
    	Calendar occurCal = Calendar.getInstance();
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd");
		SimpleDateFormat fmtTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		 switch (TAG) {
		 
		case 0:
			try {
				Date dateTemp = fmt.parse((String)mBtn_tracking_quary_stime_d.getText() );
				System.out.println("showChooseTimeDialog  sd----->"+(String)mBtn_tracking_quary_stime_d.getText());
				occurCal.setTime(dateTemp);
			
			} catch (ParseException e) {

				e.printStackTrace();
			}
				new DefaultDateSlider(CarTrackActivity.this,  mDateSetListener_ThisTime, occurCal).show();
			break;
		case 1:
			try {
				// Seconds are appended as ":00" so the text matches the "yyyy/MM/dd HH:mm:ss"
				// pattern.
				Date dateTemp = fmtTime.parse((String)mBtn_tracking_quary_stime_d.getText() + " " + (String)mBtn_tracking_quary_stime_t.getText() + ":00");
				occurCal.setTime(dateTemp);
			

			} catch (ParseException e) {

				e.printStackTrace();
			}

			new TimeSlider(CarTrackActivity.this, mTimeSetListener_ThisTime, occurCal).show();
			break;
		case 2:
			try {
				Date dateTemp = fmt.parse((String)mBtn_tracking_quary_etime_d.getText());
				occurCal.setTime(dateTemp);
				
			} catch (ParseException e) {
				e.printStackTrace();
			}
			new DefaultDateSlider(CarTrackActivity.this, mDateSetListener_OccurTime, occurCal).show();
			break;
		case 3:
			try {
				Date dateTemp = fmtTime.parse(mBtn_tracking_quary_etime_d.getText()+" "+ 
							                 mBtn_tracking_quary_etime_t.getText()+":00");
				occurCal.setTime(dateTemp);
			
			} catch (ParseException e) {

				e.printStackTrace();
			}

			new TimeSlider(CarTrackActivity.this, mTimeSetListener_OccurTime, occurCal).show();
			
			break;
		}    
	}//  private void showChooseTimeDialog() 	           
    
    private  DateSlider.OnDateSetListener  mTimeSetListener_OccurTime = new DateSlider.OnDateSetListener() {
		@Override
		public void onDateSet(DateSlider view, Calendar selectedDate) {
			System.out.println("DateSlider.OnDateSetListener  mTimeSetListener_OccurTime----->");
			System.out.println("mTimeSetListener_OccurTime-------->"+selectedDate);
			
			// Set the time textview to the selected date and time
			mBtn_tracking_quary_etime_t.setText(String.format("%tR", selectedDate));
		}
		
		
	};  //--end-- OnDateSetListener
    
    private  DateSlider.OnDateSetListener  mDateSetListener_OccurTime = new DateSlider.OnDateSetListener() {
		@Override
		public void onDateSet(DateSlider view, Calendar selectedDate) {
			// Set the date textview to the selected date
			mBtn_tracking_quary_etime_d.setText(String.format("%tY/%tm/%td", selectedDate, selectedDate, selectedDate));
			
				  // Matching dates need nothing further; differing dates open the prompt that
				  // offers to copy this end date into the start.
				  if( mBtn_tracking_quary_stime_d.getText().equals(mBtn_tracking_quary_etime_d.getText()))  ;
			else  checkEDate( selectedDate);
		}
		
		
	};  //--end-- OnDateSetListener 
	
	private  DateSlider.OnDateSetListener  mDateSetListener_ThisTime = new DateSlider.OnDateSetListener() {
		@Override
		public void onDateSet(DateSlider view, Calendar selectedDate) {
			System.out.println("DateSlider.OnDateSetListener  mDateSetListener_ThisTime----->");
			
			//-------------------
			mBtn_tracking_quary_stime_d.setText(String.format("%tY/%tm/%td", selectedDate, selectedDate, selectedDate));
			  // When the dates differ, the prompt offers to copy this start date into the end.
			  if( mBtn_tracking_quary_etime_d.getText().equals(mBtn_tracking_quary_stime_d.getText()))  ;
			else  checkSDate( selectedDate);
		}
		
	};  //--end-- DateSlider.OnDateSetListener 
	
	private  DateSlider.OnDateSetListener  mTimeSetListener_ThisTime = new DateSlider.OnDateSetListener() {
		@Override
		public void onDateSet(DateSlider view, Calendar selectedDate) {
			
			mBtn_tracking_quary_stime_t.setText(String.format("%tR", selectedDate));
		
		}
		
	};  //--end-- DateSlider.OnDateSetListener 
	
	
	/**
	 * Asks whether the end date should be set to the chosen start date. Confirming copies it;
	 * declining keeps both and warns if the start is later than the end.
	 */
	private void checkSDate( final  Calendar selectedDate) 
	{
			new AlertDialog.Builder(CarTrackActivity.this) //顯示訊息對話窗
			.setIcon(R.drawable.icon)                 //設定表示圖示
			.setTitle(R.string.app_name)       //設定表示內容標題
			.setMessage("結束日期和開始日期不相同!" + "是否設成一致?")
		    .setNegativeButton("不用",  
		    		 new DialogInterface.OnClickListener() {                   //設定按下取消鈕事件 
		              public void onClick(DialogInterface dialog, int whichButton) {                          
		            	  SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd");
		        		    
		          		// A field that fails to parse leaves its calendar at the current time, so
		          		// the comparison then uses now.
		          		Calendar    cal1 = Calendar.getInstance();
		          		try {
		          			Date dateTemp = fmt.parse((String)mBtn_tracking_quary_stime_d.getText() );
		          			cal1.setTime(dateTemp);
		          		} catch (ParseException e) {
		          			e.printStackTrace();
		          		}
		          		//--end--
		          		Calendar  cal2 = Calendar.getInstance();
		          		try {
		          			Date dateTemp = fmt.parse((String)mBtn_tracking_quary_etime_d.getText() );
		          			cal2.setTime(dateTemp);
		          		} catch (ParseException e) {
		          			e.printStackTrace();
		          		}
		          		//--end--
		          	    if (cal1.after(cal2))  { //晚於
		          	    	alertChooseDateWrong( "大於");
		          	    }
		              }
		            })		                                                     
			    .setPositiveButton(getString(R.string.str_sure),                //設定右方確定按鈕
			    		new DialogInterface.OnClickListener() {
		       	          public void onClick(DialogInterface dialog, int whichButton) 
		       	          {//確定鈕事件                       	        	   
		       	        	 mBtn_tracking_quary_etime_d.setText(String.format("%tY/%tm/%td", selectedDate, selectedDate, selectedDate));
		       	          }
		       		}).show();//顯示視窗
	} //--end-- checkSDate
		
	/**
	 * Shows a warning that the start date stands in the given relation to the end date; its only
	 * button just closes it.
	 */
	private void alertChooseDateWrong(String  relation) 
	{
		new AlertDialog.Builder(CarTrackActivity.this) //顯示訊息對話窗
		.setIcon(R.drawable.icon)                 //設定表示圖示
		.setTitle(R.string.app_name)       //設定表示內容標題
		.setMessage("開始日期"+ relation +"結束日期,請設定正確!")
	    .setNegativeButton(null,  null) 
	   
		    .setPositiveButton(getString(R.string.str_sure),                    //設定右方確定按鈕
			     new DialogInterface.OnClickListener() {
		              public void onClick(DialogInterface dialog, int whichButton) 
		              {   }
		             }).show();//顯示視窗
	} //--end-- alertChooseDateWrong
		
	/**
	 * Mirror of checkSDate: confirming copies the chosen end date into the start, and declining
	 * warns if the start is later than the end.
	 */
	private void checkEDate( final  Calendar selectedDate) 
	{
		new AlertDialog.Builder(CarTrackActivity.this) //顯示訊息對話窗
		.setIcon(R.drawable.icon)                 //設定表示圖示
		.setTitle(R.string.app_name)       //設定表示內容標題
		.setMessage("開始日期和結束日期不相同!" + "是否設成一致?")
	    .setNegativeButton("不用",     
	    	new DialogInterface.OnClickListener() {                   //設定按下取消鈕事件 
		              public void onClick(DialogInterface dialog, int whichButton) {                          
		
		            	  SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd");
		        		    
		          		Calendar    cal1 = Calendar.getInstance();
		          		try {
		          			Date dateTemp = fmt.parse((String)mBtn_tracking_quary_stime_d.getText() );
		          			cal1.setTime(dateTemp);
		          		} catch (ParseException e) {
		          			e.printStackTrace();
		          		}
		          		//--end--
		          		Calendar  cal2 = Calendar.getInstance();
		          		try {
		          			Date dateTemp = fmt.parse((String)mBtn_tracking_quary_etime_d.getText() );
		          			cal2.setTime(dateTemp);
		          		} catch (ParseException e) {
		          			e.printStackTrace();
		          		}
		          		//--end--
		          	    if (cal1.after(cal2))  { //晚於
		          	    	alertChooseDateWrong( "大於");
		          	    }
		              }
		            })		                                                     
			    .setPositiveButton(getString(R.string.str_sure),                //設定右方確定按鈕
			    		new DialogInterface.OnClickListener() {
		       	          public void onClick(DialogInterface dialog, int whichButton) 
		       	          {//確定鈕事件                       	        	   
		       	        	   mBtn_tracking_quary_stime_d.setText(String.format("%tY/%tm/%td", selectedDate, selectedDate, selectedDate));
		       	          }
		       	        })
              .show();//顯示視窗
	} //--end-- checkEDate
	
	private void setSpinner_CarList(){

		
	}
}
