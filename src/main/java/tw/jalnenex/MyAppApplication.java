package tw.jalnenex;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Process-wide Application object holding state shared across screens: the static instance, user
 * preferences, the screen size, an activity map, a car list, the push flag and a lazily built
 * Volley queue. onCreate stores the instance before initializing the rest, and getInstance returns
 * null until onCreate has run.
 */
public class MyAppApplication extends Application {

	public SharedPreferences mPref;
	public int deviceScreenWidth;
	public int deviceScreenHeight;
	public HashMap<String, Context> activityHashMap;

	private static MyAppApplication sInstance;

	public ArrayList<CarObject> carObjectArrayList = new ArrayList<CarObject>();
	/**
	 * Stays null until a push broadcast sets it to "YES".
	 */
	public String isFromPush;



	// 我的最愛
	public SharedPreferences favoCarPref;

	private RequestQueue requestQueue;


	public static MyAppApplication getInstance(){
        return sInstance;
    }

	/**
	 * The one request queue that every screen sends through, started on first use, so that its
	 * dispatcher threads are not started again for each request.
	 */
	public RequestQueue getRequestQueue(){
		// Built once with this application as context and reused by later calls.
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(this);
		}
		return requestQueue;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		sInstance = this;

		this.initializeInstance();
	}

	private void initializeInstance(){
		this.screenConfiguration();
		// Opened by this literal file name, separate from any name read from resources.
		this.mPref = this.getApplicationContext().getSharedPreferences(
				"kSharedPreferencesUserData", Context.MODE_PRIVATE);
		this.activityHashMap = new HashMap<>();

	}


	public void screenConfiguration() {

		int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		Point dimension = new Point();
		WindowManager wm = (WindowManager) getSystemService(Application.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		// getSize fills dimension with the display width and height in pixels.
		try {
			display.getSize(dimension);
			deviceScreenWidth = dimension.x;
			deviceScreenHeight = dimension.y;

		} catch (NoSuchMethodError ignore) {
			// fallback for platforms without Display.getSize
			deviceScreenWidth = display.getWidth();
			deviceScreenHeight = display.getHeight();
		}

	}


}
