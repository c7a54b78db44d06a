/*
 * Base screen for the app's activities: onCreate records the screen size in pixels, sets the web
 * service base address and prepares one progress dialog that subclasses show and dismiss around
 * network calls. It also offers an alert helper, a keyboard helper, and static converters that
 * turn org.json trees into plain maps and lists and scale between dp and pixels.
 */
package tw.selnevio.ixtator.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.jalnenex.MyAppApplication;

public class BaseActivity extends Activity {
	protected MyAppApplication appDelegate;
	int winWidth;
	int winHeight;
	static final String kSharedPreferencesUserData = "kSharedPreferencesUserData";
	static final String kSharedPreferencesUserDataAccount = "kSharedPreferencesUserDataAccount";
	static final String kSharedPreferencesUserDataCompany = "kSharedPreferencesUserDataCompany";
	static final String kSharedPreferencesChooseDept = "kSharedPreferencesChooseDept";
	static final String kSharedPreferencesFavoriteCar = "kSharedPreferencesFavoriteCar";
	String BaseUrl;
	ProgressDialog loadingDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subclasses read appDelegate for the request queue and preferences, so it is set here,
		// before their own code runs after super.onCreate.
		appDelegate = MyAppApplication.getInstance();
		//取得螢幕長寬
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		winWidth = size.x;
		winHeight = size.y;

		//變數宣告
		BaseUrl = "http://fleet.example:8096/Service_ixtator_tcat.asmx/";
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setTitle("讀取中 ... ");
		loadingDialog.setMessage("請稍後");
	}
	

	void simpleAlert(String title, String message, Activity context){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		// The listener is empty because the built dialog closes itself when a button is clicked;
		// nothing else happens.
		alertDialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
			}
		});
		alertDialog.show();
	}

	void dismissKeyboard(Activity context){
		//關閉鍵盤
		View view = context.getWindow().getCurrentFocus();
		// With no focused view there is no window token to pass, so the keyboard is left as it is.
		if(view != null){
			InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
		Map<String, Object> retMap = new HashMap<String, Object>();

		// Identity check against the JSONObject.NULL sentinel; in that case the empty map is
		// returned and no keys are walked.
		if(json != JSONObject.NULL) {
			retMap = toMap(json);
		}
		return retMap;
	}

	public static Map<String, Object> toMap(JSONObject object) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();

		Iterator<String> keysItr = object.keys();
		while(keysItr.hasNext()) {
			String key = keysItr.next();
			// JSON null values come back as the JSONObject.NULL sentinel, not Java null, so they
			// stay in the map and print as "null".
			Object value = object.get(key);

			// Nested arrays and objects are converted recursively, so the result holds only maps,
			// lists and leaf values.
			if(value instanceof JSONArray) {
				value = toList((JSONArray) value);
			}
			else if(value instanceof JSONObject) {
				value = toMap((JSONObject) value);
			}
			map.put(key, value);
		}
		return map;
	}

	public static List<Object> toList(JSONArray array) throws JSONException {
		List<Object> list = new ArrayList<Object>();
		for(int i = 0; i < array.length(); i++) {
			Object value = array.get(i);
			if(value instanceof JSONArray) {
				value = toList((JSONArray) value);
			}

			else if(value instanceof JSONObject) {
				value = toMap((JSONObject) value);
			}
			list.add(value);
		}
		return list;
	}

	public static float convertDpToPixel(float dp, Context context){
		// With density 2.0, 10 dp gives 20 px, and convertPixelToDp turns 20 px back into 10 dp.
		return dp * getDensity(context);
	}

	public static float convertPixelToDp(float px, Context context){
		return px / getDensity(context);
	}

	public static float getDensity(Context context){
		return context.getResources().getDisplayMetrics().density;
	}
}
