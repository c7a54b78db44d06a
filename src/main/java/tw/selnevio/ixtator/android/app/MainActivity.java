/*
 * Shows the chosen department's vehicles as markers on an online tile map, with a sliding side
 * menu, a department chooser, quick status filters and a custom point picker. Car data always
 * comes from the getInstantCarListByDept request, sent three ways: fetchCarDataRequest (loading
 * dialog and push-aware focus), deptFetchCarDataRequest (after a department change) and
 * silentFetchCarDataRequest (every 30 s and on the reload button). Each of the three refills the
 * shared appDelegate.carObjectArrayList before a reload method rebuilds markerMap. The department
 * saved under kSharedPreferencesChooseDept drives every car and point request, with "-100" sent
 * when it is empty, and each resume checks it against a freshly loaded department list. Push
 * extras in the launching intent (FCM_DEPT, FCM_CAR_ID, FCM_BODY) choose the department and the
 * car once and are then removed, and every server reply is read as text, split on "###", with its
 * second part parsed as JSON.
 */
package tw.selnevio.ixtator.android.app;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.bonuspack.overlays.InfoWindow;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.bonuspack.overlays.Polygon;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

import tw.MyLocationOverlay;
import tw.com.ixtator.tcat.R;
import tw.jalnenex.CarObject;
import tw.jalnenex.VolleySoupRequest;

public class MainActivity extends BaseActivity {

    /**
     * Online tile source for zoom levels 7 to 18 with 430-pixel tiles and an empty file extension.
     * The extension is left empty because the overridden URL builder appends ".png" itself and
     * never uses the inherited extension.
     */
    public static final OnlineTileSourceBase IxtatorMapTile = new OnlineTileSourceBase("IxtatorMapTile", 7, 18, 430, "",
            new String[]{"http://tiles.example/EasyMap6/"}) {
        @Override
        public String getTileURLString(MapTile aTile) {
            // The URL is the base plus a zoom/x folder and a file name that repeats zoom and x and
            // adds y. Example: zoom 12, x 3421, y 1750 gives base + "12/3421/z12x3421y1750.png".
            return getBaseUrl() + aTile.getZoomLevel() + "/" + aTile.getX() + "/z" + aTile.getZoomLevel() + "x"
                    + aTile.getX() + "y" + aTile.getY() + ".png";
        }
    };

    MapView mapView;
    View rootView;
    /**
     * Maps a car id (mId) to its marker. Each reload replaces or clears it. Selections from the
     * list screen, the quick filter dialog, the push focus and silentReloadMap are resolved
     * through it, so it must hold a marker for every car in the shared list.
     */
    HashMap<String, Marker> markerMap;

    boolean isMarkerSelect;
    /**
     * True while the quick filter row and the focus, location and reload buttons are expanded.
     * initViews starts it at true, and only mapButtonClose toggles it.
     */
    boolean isButtonShow;
    ImageButton topButton1, topButton2, topButton3, topButton4, mapButtonClose, mapButtonFocus, mapButtonUserLocation, mapButtonReload;
    LinearLayout topButtonContainer;
    RelativeLayout topLayout;
    TextView topText1, topText2, topText3, topText4;

    /**
     * Marker of the car whose info window was last opened. The focus button, the touch handler and
     * silentReloadMap read it, and silentReloadMap also restores it after a refresh. It is set to
     * null when a reload finds no cars or when the selected car has vanished.
     */
    Marker selectMarker;
    /**
     * The selected custom point's pin and its region outline. They are kept together so that
     * picking another point removes both from the map before new ones are added.
     */
    Marker selectPointMarker;
    Polygon selectPointPolygon;
    /**
     * Car id returned by the car list screen under the extra "index".
     */
    String selectCarIdString;
    private MyLocationOverlay mMyLocationOverlay;

    TextView titleTextView;
    View deptChooseView;
    ListView deptChooseList;
    /**
     * One map per department from the last accepted department list reply, read through the keys
     * dept and dept_name. Its order matches the chooser rows and the names sent to the search
     * screen, so a row position indexes it directly.
     */
    ArrayList<Map> deptChooseArrayList = new ArrayList<Map>();
    ImageView deptSearchImage, deptExpandImage;
    /**
     * Whether the department chooser is slid open. Only the end or cancel of an animation changes
     * it, so during the 500 ms slide it still holds the previous state.
     */
    Boolean isDeptChooseViewShow;
    TextView deptChooseText;

    TextView menu_tv_fcm;
    /**
     * True while topLayout is shifted right by half the screen width, which uncovers the menu
     * buttons beneath it.
     */
    boolean isMenuShow;
    Button menuButton, menuMapButton, menuListButton, menuTempButton, menuRegionButton, menuMyFavoriteButton;
    Button menuLogoutButton, menuSettingButton, menuPushListButton;
    Button pointButton;
    LinearLayout bottomLayout;

    /**
     * Custom point group keys (the key1 values) in the order they first appear in the reply. The
     * group positions of the picker index this list.
     */
    List<String> companyList;
    ExpandableListAdapter customPointAdapter;
    /**
     * Raw point objects from the last accepted point reply. The point button treats a non-empty
     * list as a cache for the department held in mDept.
     */
    ArrayList<JSONObject> customPointList;
    /**
     * Maps key1 to its full point objects, in reply order. The picker's child click reads it with
     * the same group and child positions the adapter displays.
     */
    HashMap<String, List<JSONObject>> customPointMap;

    LocationManager locationManager;
    LocationListener locationListener;
    private boolean mAutoFollow = true;
    /**
     * Last positive fix from either provider, starting at 0. The marker and centring code treat
     * any value that is not positive as "no fix yet".
     */
    private double userLat = 0;
    private double userLon = 0;
    Marker userLocationMarker;

    /**
     * Request codes that tell the two results in onActivityResult apart: the car list screen and
     * the department search screen.
     */
    private static final int OnActivityResultCarSelection = 0;
    private static final int OnActivityResultSearchDept = 1;

    /**
     * Filter kinds shared by the quick buttons, findCarsWithStatus and
     * getCarLicenseListWithStatus. The methods only compare them for equality, so the values just
     * need to be distinct.
     */
    private static final int kRedCar = 101;
    private static final int kGreenCar = 102;
    private static final int kBlackCar = 103;
    private static final int kLoveCar = 104;

    /**
     * Filter of the last quick button pressed. The click handler sets it before it builds the
     * dialog's car list.
     */
    int quickSelectCarType;
    private Thread thread_getMyPosInfo;

    /* Timer */
    Timer timer;
    /**
     * The task that initializeTimerTask creates and startTimer schedules. Each run posts one
     * silent car refresh to the main thread.
     */
    TimerTask timerTask;

    /* Timer */
    final Handler handler = new Handler();

    /**
     * Handles the four quick filter buttons. It resets every button image, marks the pressed one
     * as selected and lists the licences that match its filter in a dialog. Choosing a row focuses
     * that car's marker as a marker tap would.
     */
    private View.OnClickListener topButtonDidClick = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // All four images are reset first, so only the pressed button shows its selected
            // image.
            topButton1.setImageResource(R.drawable.car_s_error_btn);
            topButton2.setImageResource(R.drawable.car_s_online_btn);
            topButton3.setImageResource(R.drawable.car_s_offline_btn);
            topButton4.setImageResource(R.drawable.car_s_fav_btn);

            String title = "";
            ArrayList carArrayList = new ArrayList();

            // v is always one of the four registered buttons, so exactly one of these branches
            // runs. That branch sets the title, the licence list and quickSelectCarType together.
            if (v == topButton1) {
                title = "違規車輛";
                topButton1.setImageResource(R.drawable.car_s_error_btn_select);
                carArrayList = getCarLicenseListWithStatus(kRedCar);
                quickSelectCarType = kRedCar;
            }
            if (v == topButton2) {
                title = "行駛中車輛";
                topButton2.setImageResource(R.drawable.car_s_online_a_btn_select);
                carArrayList = getCarLicenseListWithStatus(kGreenCar);
                quickSelectCarType = kGreenCar;
            }
            if (v == topButton3) {
                title = "關機中車輛";
                topButton3.setImageResource(R.drawable.car_s_offline_a_btn_select);
                carArrayList = getCarLicenseListWithStatus(kBlackCar);
                quickSelectCarType = kBlackCar;
            }
            if (v == topButton4) {
                title = "關注車輛";
                topButton4.setImageResource(R.drawable.car_s_fav_a_btn_select);
                carArrayList = getCarLicenseListWithStatus(kLoveCar);
                quickSelectCarType = kLoveCar;
            }
            // Nothing matches the filter, so no dialog opens, and the selected image is undone
            // here because no dismiss listener will do it.
            if (carArrayList.size() <= 0) {

                topButton1.setImageResource(R.drawable.car_s_error_btn);
                topButton2.setImageResource(R.drawable.car_s_online_btn);
                topButton3.setImageResource(R.drawable.car_s_offline_btn);
                topButton4.setImageResource(R.drawable.car_s_fav_btn);
            } else {

                // The cars behind the rows shown, kept so that a tap opens the car its row showed.
                final ArrayList shownCars = findCarsWithStatus(quickSelectCarType);
                //create the alert dialog and show it
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(title);
                // The licence strings are copied into a String array, which setItems accepts as
                // CharSequence[]. Row index item is therefore also the index into shownCars.
                builder.setItems((CharSequence[]) carArrayList.toArray(new String[carArrayList.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        topButton1.setImageResource(R.drawable.car_s_error_btn);
                        topButton2.setImageResource(R.drawable.car_s_online_btn);
                        topButton3.setImageResource(R.drawable.car_s_offline_btn);
                        topButton4.setImageResource(R.drawable.car_s_fav_btn);
                        // The tapped index is resolved against the cars listed when the dialog
                        // opened, which line up with the strings shown because both methods
                        // filter carObjectArrayList identically and in the same order.
                        CarObject co = (CarObject) shownCars.get(item);
                        dialog.dismiss();

                        // Every car in the shared list has a marker under its mId after any
                        // reload, since markers are built from that same list; a car that a
                        // reload dropped while the dialog was open has none, and opens nothing.
                        Marker m = markerMap.get(co.mId);
                        if (m == null) return;
                        if (selectMarker != null) {
                            selectMarker.closeInfoWindow();
                        }
                        // The previous window is closed first so that only one car window is open.
                        // The map then pans to the chosen car, and the title shows its licence.
                        m.showInfoWindow();
                        mapView.getController().animateTo(m.getPosition());
                        selectMarker = m;
                        titleTextView.setText(co.mLincence);
                    }
                });
                AlertDialog alert = builder.create();
                // The dismiss listener resets the button images whether the dialog closes through
                // a row tap, the back key or a tap outside it.
                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        topButton1.setImageResource(R.drawable.car_s_error_btn);
                        topButton2.setImageResource(R.drawable.car_s_online_btn);
                        topButton3.setImageResource(R.drawable.car_s_offline_btn);
                        topButton4.setImageResource(R.drawable.car_s_fav_btn);
                    }
                });
                alert.show();
            }
        }
    };

    /**
     * A single listener for the menu buttons, the map overlay buttons, the chooser's search and
     * arrow images, and the point button. Each branch compares v by identity with one view, and
     * the views are distinct, so one branch acts per click.
     */
    private View.OnClickListener buttonDidClick = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Refreshes without a loading dialog or alerts. silentReloadMap keeps the current
            // selection and its open window.
            if (v == mapButtonReload) {
                silentFetchCarDataRequest();
            }
            if (v == menuPushListButton) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, PushListActivity.class);
                startActivity(intent);
            }
            if (v == menuSettingButton) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, SettingActivity.class);
                startActivity(intent);
            }
            // Opening also reloads the department list so the rows are current as the chooser
            // slides in. Closing only slides it back, without fetching cars.
            if (v == deptExpandImage) {
                if (isDeptChooseViewShow) {
                    closeDeptAnimation();
                } else {
                    fetchMyFavoriteDeptList();
                    openDeptAnimation();
                }
            }
            if (v == deptSearchImage) {

                // Sends department names in deptChooseArrayList order; the chosen name is matched
                // back in onActivityResult. deptChooseArrayList is empty until a successful
                // department-list response.
                ArrayList s = new ArrayList<>();
                for (int i = 0; i < deptChooseArrayList.size(); i++) {
                    Map a = deptChooseArrayList.get(i);
                    Log.e("map", String.valueOf(a));

                    String n = (String) a.get("dept_name");
                    s.add(n);

                }

                // 打開列表頁面
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, SearchListActivity.class);
                // put the key value
                intent.putExtra("data", s);
                // The search screen returns its result with the request code
                // OnActivityResultSearchDept. The chosen department name arrives under the extra
                // "dept" and is matched back in onActivityResult.
                startActivityForResult(intent, OnActivityResultSearchDept);
            }

            // Slides topLayout right by half the screen width to uncover the menu, or back to x =
            // 0, over 300 ms. Example: a width of 1080 moves it to x = 540.
            if (v == menuButton) {
                int width = appDelegate.deviceScreenWidth;

                int moveDistance = width / 2;

                if (isMenuShow) {
                    topLayout.animate().x(0).setDuration(300);
                    isMenuShow = false;
                } else {
                    topLayout.animate().x(moveDistance).setDuration(300);
                    isMenuShow = true;
                }
            }
            if (v == menuLogoutButton) {

                // The positive button carries the "no" label and does nothing. The negative button
                // carries the "yes" label and logs out.
                AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);

                alert.setTitle("提示");
                alert.setMessage("請問是否確定登出？");
                // The dialog cannot be cancelled, so the back key or an outside tap will not close
                // it. One of the two buttons must be chosen.
                alert.setCancelable(false);
                alert.setPositiveButton("否", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

                alert.setNegativeButton("是", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        // LoginActivity receives login_flag "false". finish() then removes this
                        // screen, so the back key will not return to the map after logging out.
                        Intent intent = new Intent();
                        intent.setClass(MainActivity.this, LoginActivity.class);
                        intent.putExtra("login_flag", "false");
                        startActivity(intent);
                        finish();
                    }
                });

                alert.show();

            }
            if (v == menuTempButton) {
                // The menu closes fast (100 ms), and isMenuShow is reset to match. The page
                // address and header title then go to the web view screen as the extras "url" and
                // "title".
                topLayout.animate().x(0).setDuration(100);
                isMenuShow = false;
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, TcatTempView.class);
                String url = "http://portal.example/OpenStatus_Dept2.aspx?IsApp=1";
                intent.putExtra("url", url);
                intent.putExtra("title", "溫度看板");
                startActivity(intent);
            }
            if (v == menuRegionButton) {
                // Same pattern as the temperature board: the menu closes, then the region page
                // address and its title are passed to TcatRegionView.
                topLayout.animate().x(0).setDuration(100);
                isMenuShow = false;
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, TcatRegionView.class);
                String url = "http://portal.example/OpenInOutPoi_Dept2.aspx?IsApp=1";
                intent.putExtra("url", url);
                intent.putExtra("title", "圍籬看板");
                startActivity(intent);
            }
            if (v == menuMyFavoriteButton) {
                topLayout.animate().x(0).setDuration(100);
                isMenuShow = false;
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, MyFavoriteSetupView.class);
                startActivity(intent);
            }
            if (v == menuMapButton) {
                topLayout.animate().x(0).setDuration(300);
                isMenuShow = false;
            }
            // Opened for a result. The chosen car's id comes back under "index" and is focused in
            // onActivityResult.
            if (v == menuListButton) {

                topLayout.animate().x(0).setDuration(300);
                isMenuShow = false;
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, CarListActivity.class);
                startActivityForResult(intent, OnActivityResultCarSelection);
            }
            // Collapses or expands the filter row and the three map buttons by scaling them. The
            // toggle turns between 0 and 45 degrees to show which state is current. The flag flips
            // at once, while the animations run for 350 to 500 ms.
            if (v == mapButtonClose) {
                if (isButtonShow) {
                    closeViewAnimation(topButtonContainer);
                    closeViewAnimation(mapButtonFocus);
                    closeViewAnimation(mapButtonUserLocation);
                    closeViewAnimation(mapButtonReload);
                    rotateViewAnimation(mapButtonClose, 0, 45);
                    isButtonShow = false;
                } else {
                    openViewAnimation(topButtonContainer);
                    openViewAnimation(mapButtonFocus);
                    openViewAnimation(mapButtonUserLocation);
                    openViewAnimation(mapButtonReload);
                    rotateViewAnimation(mapButtonClose, 45, 0);
                    isButtonShow = true;
                }
            }

            // Does nothing until a car has been selected. Otherwise it pans back to the selected
            // car and reopens its window.
            if (v == mapButtonFocus) {
                if (selectMarker != null) {
                    mapView.getController().animateTo(selectMarker.getPosition());
                    selectMarker.showInfoWindow();
                }
            }

            if (v == mapButtonUserLocation) {
                goMyLocation();
            }
            // Cached points are reused only when they were loaded for the department saved now.
            // mDept is written while the point request builds its parameters. Example: points
            // loaded for department A, then the user switches to B, so a new request is sent.
            if (v == pointButton) {
                //  判斷是否有資料
                String dept = appDelegate.mPref.getString("kSharedPreferencesChooseDept", "");
                // Applies the same "-100" fallback as the point request, so an empty saved
                // department compares equal to the department that request recorded.
                if (dept.equals("")) {
                    dept = "-100";
                }

                if (mDept.equals(dept)) {
                    if (customPointList != null && customPointList.size() > 0) {
                        popCustomPointWindow();
                    } else {
                        fetchCustomPointRequest();
                    }
                } else {
                    fetchCustomPointRequest();
                }

            }
        }
    };

    /**
     * Cancels the 30 s poll and the location updates so they stop after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopTimer();
        // removeUpdates is given the same listener that initViews registered with both providers.
        locationManager.removeUpdates(locationListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initViews looks up any view. initViews then sets up the
        // views, location updates, the first car fetch and the poll.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        isMenuShow = false;
        isMarkerSelect = false;
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume runs after onCreate and again on every return to this screen. The department
        // list and the unread count are therefore refreshed each time, and both requests show the
        // shared loadingDialog.
        fetchMyFavoriteDeptList();
        fetchNoReadToken();
    }

    /**
     * UI initiate
     */
    private void initViews() {
        // markerMap must exist before any reload or click handler reads it, because
        // silentReloadMap and deptReloadMap use its key set directly.
        markerMap = new HashMap<>();
        //Map setup
        mapView = (MapView) findViewById(R.id.map);
        // Tiles come from IxtatorMapTile, so the zoom range is limited to 7 to 18.
        mapView.setTileSource(IxtatorMapTile);//On Line mode
        mapView.setBuiltInZoomControls(true);
        mapView.setMultiTouchControls(true);
        // Tiles are drawn at their own pixel size rather than scaled to the screen density.
        mapView.setTilesScaledToDpi(false);
        rootView = findViewById(android.R.id.content).getRootView();

        menuButton = (Button) findViewById(R.id.menu_list_button);
        pointButton = (Button) findViewById(R.id.point_list_button);
        topLayout = (RelativeLayout) findViewById(R.id.top_view);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom_view);
        menuMapButton = (Button) findViewById(R.id.menu_button1);
        menuListButton = (Button) findViewById(R.id.menu_button2);
        menuTempButton = (Button) findViewById(R.id.menu_button3a);
        menuRegionButton = (Button) findViewById(R.id.menu_button3b);
        menuMyFavoriteButton = (Button) findViewById(R.id.menu_button3c);
        menuLogoutButton = (Button) findViewById(R.id.menu_button4);

        menuSettingButton = (Button) findViewById(R.id.menu_button_setting);
        menuPushListButton = (Button) findViewById(R.id.menu_button_push_list);

        menu_tv_fcm = (TextView) findViewById(R.id.menu_tv_fcm);

        menuButton.setOnClickListener(buttonDidClick);
        menuMapButton.setOnClickListener(buttonDidClick);
        pointButton.setOnClickListener(buttonDidClick);
        menuListButton.setOnClickListener(buttonDidClick);
        menuTempButton.setOnClickListener(buttonDidClick);
        menuRegionButton.setOnClickListener(buttonDidClick);
        menuMyFavoriteButton.setOnClickListener(buttonDidClick);
        menuLogoutButton.setOnClickListener(buttonDidClick);

        menuSettingButton.setOnClickListener(buttonDidClick);
        menuPushListButton.setOnClickListener(buttonDidClick);

        //  Top Buttons
        topButton1 = (ImageButton) findViewById(R.id.topButton1);
        topButton2 = (ImageButton) findViewById(R.id.topButton2);
        topButton3 = (ImageButton) findViewById(R.id.topButton3);
        topButton4 = (ImageButton) findViewById(R.id.topButton4);

        topText1 = (TextView) findViewById(R.id.topText1);
        topText2 = (TextView) findViewById(R.id.topText2);
        topText3 = (TextView) findViewById(R.id.topText3);
        topText4 = (TextView) findViewById(R.id.topText4);

        topButton1.setOnClickListener(topButtonDidClick);
        topButton2.setOnClickListener(topButtonDidClick);
        topButton3.setOnClickListener(topButtonDidClick);
        topButton4.setOnClickListener(topButtonDidClick);

        //  Map Override Buttons
        mapButtonClose = (ImageButton) findViewById(R.id.imageButton_close);
        mapButtonFocus = (ImageButton) findViewById(R.id.imageButton_focus);
        mapButtonUserLocation = (ImageButton) findViewById(R.id.imageButton_user_location);
        mapButtonReload = (ImageButton) findViewById(R.id.imageButton_reload);

        mapButtonFocus.setOnClickListener(buttonDidClick);
        mapButtonClose.setOnClickListener(buttonDidClick);
        mapButtonUserLocation.setOnClickListener(buttonDidClick);
        mapButtonReload.setOnClickListener(buttonDidClick);

        topButtonContainer = (LinearLayout) findViewById(R.id.top_button_container);
        // The filter row and the map buttons start out expanded, matching the layout's initial
        // scale of 1.
        isButtonShow = true;

        //  TextView for title
        titleTextView = (TextView) findViewById(R.id.title_text);

        //  GPS Location
        // Acquire a reference to the system Location Manager
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Define a listener that responds to location updates
        locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                // Called when a new location is found.
                if (location.getLatitude() > 0)
                    userLat = location.getLatitude();
                if (location.getLongitude() > 0)
                    userLon = location.getLongitude();
                // Every accepted update redraws the user pin, and nothing in this listener moves
                // the map.
                updateUserLocationMarker();
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            public void onProviderEnabled(String provider) {
                Log.e("onProviderEnabled", provider);
            }

            public void onProviderDisabled(String provider) {
                Log.e("onProviderDisabled", provider);
            }
        };

        // With either location permission, both the network and GPS providers report every change
        // (minimum time 0 ms, minimum distance 0 m) to the same listener. With neither permission
        // only a toast appears, and userLat and userLon stay 0.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Register the listener with the Location Manager to receive location updates
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        } else {
            Toast.makeText(MainActivity.this, "GPS not authorized !", Toast.LENGTH_LONG).show();
        }

        //  custom department choose view
        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent and then added to topLayout. It stays invisible until
        // onWindowFocusChanged places it, because topLayout's height is only known after layout.
        deptChooseView = inflater.inflate(R.layout.custom_dept_choose_view, null);
        deptChooseList = (ListView) deptChooseView.findViewById(R.id.dept_choose_list);
        deptSearchImage = (ImageView) deptChooseView.findViewById(R.id.search_image);
        deptSearchImage.setOnClickListener(buttonDidClick);
        deptExpandImage = (ImageView) deptChooseView.findViewById(R.id.dept_expand_image);
        deptExpandImage.setOnClickListener(buttonDidClick);
        topLayout.addView(deptChooseView);
        deptChooseView.setVisibility(View.INVISIBLE);
        isDeptChooseViewShow = false;

        // Shows the chosen department's name once a row or a search result is picked.
        deptChooseText = deptChooseView.findViewById(R.id.dept_choose_text);

        // Opened from a push that names a department, the first car fetch waits for the
        // department list, which decides the department shown.
        if (getIntent().getStringExtra("FCM_DEPT") == null) {
            fetchCarDataRequest();
        }

        //  開始 Timer 定時回覆
        startTimer();
    }

    /**
     * Replaces the user pin with a new marker at the last fix, removing the old overlay first so
     * only one user pin exists. The reload methods call it last, which moves the pin to the end of
     * the overlay list after the new car markers. Nothing is drawn until both coordinates are
     * positive.
     */
    void updateUserLocationMarker() {

        if (userLat > 0 && userLon > 0) {
            if (userLocationMarker != null) {
                mapView.getOverlays().remove(userLocationMarker);
                mapView.invalidate();
            }

            GeoPoint userGeoPoint = new GeoPoint(userLat, userLon);
            Marker marker = new Marker(mapView);
            marker.setPosition(userGeoPoint);
            // An anchor of (0.5, 1.0) places the bottom centre of the pin image on the point.
            marker.setAnchor(0.5f, 1.0f);

            marker.setPanToView(true);
            Resources res = getResources();
            Drawable d = ResourcesCompat.getDrawable(res, R.drawable.custom_point_red_pin2, null);
            // The pin's window title shows the raw latitude and longitude of the fix.
            marker.setTitle("目前位置 : \n" + userLat + " , " + userLon);
            marker.setIcon(d);

            userLocationMarker = marker;
            mapView.getOverlays().add(marker);
            mapView.invalidate();
        } else {
            Log.e("location", " GPS not ready !");
        }
    }

    /**
     * Runs on every focus change, not only the first. It puts the chooser where it stands: closed,
     * at topLayout height minus arrow height so only the arrow strip shows (600 and 60 → y = 540),
     * or open, with its bottom at topLayout's bottom.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        deptChooseView.setX(10);
        deptChooseView.setY(topLayout.getHeight() - (isDeptChooseViewShow ? deptChooseView.getHeight() : deptExpandImage.getHeight()));
        deptChooseView.setVisibility(View.VISIBLE);
    }

    /**
     * Centres the map on the last fix without animation and opens the user pin's window. If there
     * is no fix yet, a toast is shown instead.
     */
    private void goMyLocation() {
        if (userLat > 0 && userLon > 0) {
            mapView.getController().setCenter(new GeoPoint(userLat, userLon));
            if (userLocationMarker != null) {
                userLocationMarker.showInfoWindow();
            }
        } else {
            Toast.makeText(MainActivity.this, "GPS not ready !", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Info window for one car marker. carObject must be set before the marker opens the window,
     * because onOpen reads all its fields from it. markerClick, silentReloadMap and
     * onActivityResult read carObject back to find the car behind a marker.
     */
    public class CustomPopWindow extends InfoWindow {
        public CustomPopWindow(int layoutResId, MapView mapView) {
            super(layoutResId, mapView);
        }

        public Button windowFavoButton;
        public Button windowTrackButton;
        public Button windowPhoneButton;
        public Button windowDvrButton;
        public TextView tempTextView;

        public TextView windowAddressTextView;
        public TextView windowLicenseTextView;
        public TextView windowTimeTextView;
        public TextView windowSpeedTextView;
        public TextView windowStatusTextView;
        public TextView windowEmpNameTextView;
        public ImageView naviImageView;

        public CarObject carObject;

        @Override
        public void onOpen(Object arg0) {

            windowTrackButton = (Button) mView.findViewById(R.id.window_track_button);
            windowFavoButton = (Button) mView.findViewById(R.id.window_favo_button);
            windowAddressTextView = (TextView) mView.findViewById(R.id.window_address_textView);
            windowLicenseTextView = (TextView) mView.findViewById(R.id.window_license_textview);
            windowTimeTextView = (TextView) mView.findViewById(R.id.window_time_textView);
            windowSpeedTextView = (TextView) mView.findViewById(R.id.window_speed_textView);
            windowStatusTextView = (TextView) mView.findViewById(R.id.window_status_textview);

            windowLicenseTextView.setText(carObject.mLincence);
            windowAddressTextView.setText(carObject.mCaption);
            windowTimeTextView.setText(carObject.mTime);
            // The speed is truncated, not rounded: 42.9 is shown as "42 km/h".
            int speed = (int) (carObject.mSpeed);
            windowSpeedTextView.setText(String.valueOf(speed) + " km/h");
            windowStatusTextView.setText(carObject.mStatus);

            // 司機
            windowEmpNameTextView = (TextView) mView.findViewById(R.id.window_driver_textView);
            // 導航
            naviImageView = (ImageView) mView.findViewById(R.id.navi_imageView);

            // The driver text is cleared first because the window's views are reused between
            // opens.
            windowEmpNameTextView.setText("");

            // Name and id appear on two lines when both are non-empty, otherwise whichever one is
            // non-empty. When both are empty, the blank text set above remains.
            if (carObject.mEmpName.length() > 0 && carObject.empId.length() > 0)
                windowEmpNameTextView.setText(carObject.mEmpName + "\n" + carObject.empId);
            else if (carObject.mEmpName.length() > 0)
                windowEmpNameTextView.setText(carObject.mEmpName);
            else if (carObject.empId.length() > 0)
                windowEmpNameTextView.setText(carObject.empId);

            //  溫度
            tempTextView = (TextView) mView.findViewById(R.id.window_temp_textView);
            tempTextView.setText("冷藏: " + carObject.temp + "\n" + "冷凍: " + carObject.temp1);

            //  IUpdate Favorite Status
            ArrayList<String> allPref = getStringArrayPref(MainActivity.this, "kSharedPreferencesFavoriteCar");
            if (allPref.contains(carObject.mId)) {
                windowFavoButton.setBackgroundResource(R.drawable.window_button_border_select);
            } else {
                windowFavoButton.setBackgroundResource(R.drawable.window_button_boarder);
            }

            //  關注
            windowFavoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The toggle works on the car id, so the favourite state follows the car
                    // across reloads.
                    didPressFavoriteCar(carObject.mId, v);
                }
            });

            //  跟車
            windowTrackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, CarTrackActivity.class);
                    // CarTrackActivity receives the whole current car list and the selected car as
                    // extras.
                    intent.putExtra("carList", appDelegate.carObjectArrayList);
                    intent.putExtra("selectCar", carObject);
                    startActivity(intent);
                }
            });

            //  DVR
            windowDvrButton = (Button) mView.findViewById(R.id.window_dvr_button);
            windowDvrButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, DvrListActivity.class);
                    // DvrListActivity receives only the selected car.
                    intent.putExtra("selectCar", carObject);
                    startActivity(intent);
                }
            });

            //  導航
            naviImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The navigation target is written as latitude,longitude: mY is the latitude
                    // and mX the longitude, the same order used for the marker positions.
                    String location = carObject.mY + "," + carObject.mX;
                    Log.e("location ", location);
                    AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                    alert.setTitle("提示");
                    alert.setMessage("請問是否啟動導航功能？");
                    // The confirm dialog cannot be cancelled. As with logout, the "yes" label sits
                    // on the negative button.
                    alert.setCancelable(false);
                    alert.setPositiveButton("否", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });

                    alert.setNegativeButton("是", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {

                            // Starts navigation to that point through the google.navigation URI,
                            // limited to the Google Maps app package.
                            Uri mapUri = Uri.parse("google.navigation:q=" + location);
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapUri);
                            mapIntent.setPackage("com.google.android.apps.maps");
                            startActivity(mapIntent);
                        }
                    });
                    alert.show();
                }
            });
        }

        @Override
        public void onClose() {

        }
    }

    /**
     * Opens the tapped car's window after closing the previous one, pans to the car and shows its
     * licence in the title. Returning true consumes the tap, so the marker's default handling does
     * not also run.
     */
    private Marker.OnMarkerClickListener markerClick = new Marker.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker, MapView mapView) {

            if (selectMarker != null) {
                selectMarker.closeInfoWindow();
            }
            marker.showInfoWindow();
            mapView.getController().animateTo(marker.getPosition());
            selectMarker = marker;
            // Every car marker gets a CustomPopWindow in the reload methods, which is why this
            // cast holds.
            CustomPopWindow w = (CustomPopWindow) selectMarker.getInfoWindow();
            titleTextView.setText(w.carObject.mLincence);
            return true;
        }
    };

    /**
     * Converts dp to pixels using the display density and rounds to the nearest pixel by adding
     * 0.5 before truncating. Example: 10 dp at density 2.625 gives 26.25 + 0.5 = 26.75, which
     * becomes 26.
     */
    public static int getPixelsFromDp(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Pop Custom Point Window
     */
    AlertDialog customPointDialog;

    /**
     * Shows the grouped custom points as an expandable list in a dialog backed by
     * customPointAdapter. It relies on reloadCustomPoint having filled companyList, customPointMap
     * and the adapter. Tapping a child replaces the selected pin, pans to the point and asks for
     * its region outline.
     */
    private void popCustomPointWindow() {
        LayoutInflater inflater = getLayoutInflater();
        View popupView = inflater.inflate(R.layout.custom_point_list_view, null);
        ExpandableListView list = (ExpandableListView) popupView.findViewById(R.id.listView);
        list.setAdapter(customPointAdapter);
        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                // The group and child positions index companyList and customPointMap[key] in the
                // order the adapter shows them, because reloadCustomPoint builds all of these in
                // one pass.
                customPointDialog.dismiss();
                String company = companyList.get(groupPosition);
                List<JSONObject> a = customPointMap.get(company);
                JSONObject j = a.get(childPosition);
                try {
                    if (selectPointMarker != null) {
                        selectPointMarker.closeInfoWindow();
                        selectPointMarker.remove(mapView);
                        // The old pin and its outline are removed together, so only one selected
                        // point appears on the map.
                        mapView.getOverlays().remove(selectPointPolygon);
                    }
                    // The point's seq becomes the Node_Id of the region request. That request
                    // answers later and adds the outline and the pin again.
                    int seq = j.getInt("seq");
                    fetchRegionPointRequest(String.valueOf(seq));
                    // WgsY is the latitude and WgsX the longitude. Both arrive as strings and are
                    // parsed here.
                    GeoPoint pointGeoPoint = new GeoPoint(Double.valueOf(j.getString("WgsY")), Double.valueOf(j.getString("WgsX")));
                    mapView.getController().animateTo(pointGeoPoint);
                    Marker marker = new Marker(mapView);
                    marker.setPosition(pointGeoPoint);
                    marker.setAnchor(0.5f, 1.0f);

                    marker.setPanToView(true);
                    Resources res = getResources();
                    Drawable d = ResourcesCompat.getDrawable(res, R.drawable.custom_point_red_pin2, null);
                    // The pin's window shows the point's abbr as its title and "city-town" as its
                    // sub-description.
                    marker.setTitle(j.getString("abbr"));
                    marker.setSubDescription((String) j.get("city") + "-" + (String) j.get("town"));
                    marker.setIcon(d);

                    selectPointMarker = marker;
                    mapView.getOverlays().add(marker);
                    mapView.invalidate();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.e("get json ", String.valueOf(j));
                return true;
            }
        });

        // Any earlier picker dialog is dismissed so that repeated taps do not stack dialogs.
        if (customPointDialog != null)
            customPointDialog.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(popupView);
        customPointDialog = builder.create();
        customPointDialog.show();
    }

    /**
     * initViews calls this once. The Timer thread keeps running the task every 30 s until
     * stopTimer cancels it in onDestroy.
     */
    private void startTimer() {
        //set a new Timer
        timer = new Timer();
        //initialize the TimerTask's job
        initializeTimerTask();
        //first run after 30 s, then every 30 s
        timer.schedule(timerTask, 30000, 30000);
    }

    /**
     * cancel() stops future runs, and setting the field to null makes a second call do nothing.
     */
    private void stopTimer() {
        //stop the timer, if it's not already null
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * TimerTask.run executes on the Timer's own thread. The refresh is posted to handler instead,
     * which was created on the main thread with the activity, so views are changed only on the
     * main thread.
     */
    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
                //post to the main thread to refresh the car data silently
                handler.post(new Runnable() {
                    public void run() {
                            silentFetchCarDataRequest();
                    }
                });
            }
        };
    }

    /**
     * Slides the chooser down until its bottom meets topLayout's bottom. Example: topLayout is 600
     * px and the chooser 400 px, so translationY animates from its current value to 200 over 500
     * ms.
     */
    void openDeptAnimation() {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(deptChooseView, "translationY", topLayout.getHeight() - deptChooseView.getHeight())
        );
        animatorSet.setDuration(500);
        animatorSet.setInterpolator(new AccelerateInterpolator());
        animatorSet.start();

        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(android.animation.Animator animator) {

            }

            @Override
            public void onAnimationEnd(android.animation.Animator animator) {
                // The open state is recorded only when the slide ends. A second tap on the arrow
                // during the slide therefore still sees the closed state.
                isDeptChooseViewShow = true;
                // 展開後箭頭方向改變
                int id = getResources().getIdentifier("drawable/arrow_down1", null, getPackageName());
                // The arrow drawable is looked up by name and changes to point down once the
                // chooser is open.
                Drawable bm = getResources().getDrawable(id);
                deptExpandImage.setImageDrawable(bm);
            }

            @Override
            public void onAnimationCancel(android.animation.Animator animator) {
                // A cancelled slide still marks the chooser open, but the arrow image is left
                // unchanged.
                isDeptChooseViewShow = true;
            }

            @Override
            public void onAnimationRepeat(android.animation.Animator animator) {

            }
        });
    }

    /**
     * Slides the chooser from the open position back until only the arrow strip shows. Example:
     * topLayout 600 px, chooser 400 px and arrow 60 px move translationY from 200 to 540.
     */
    void closeDeptAnimation() {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(deptChooseView, "translationY", topLayout.getHeight() - deptChooseView.getHeight(), topLayout.getHeight() - deptExpandImage.getHeight())
        );
        animatorSet.setDuration(500);
        animatorSet.setInterpolator(new AccelerateInterpolator());
        animatorSet.start();
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(android.animation.Animator animator) {

            }

            @Override
            public void onAnimationEnd(android.animation.Animator animator) {
                isDeptChooseViewShow = false;
                // 縮小後箭頭方向改變
                int id = getResources().getIdentifier("drawable/arrow_up1", null, getPackageName());
                Drawable bm = getResources().getDrawable(id);
                deptExpandImage.setImageDrawable(bm);

            }

            @Override
            public void onAnimationCancel(android.animation.Animator animator) {
                isDeptChooseViewShow = false;
            }

            @Override
            public void onAnimationRepeat(android.animation.Animator animator) {

            }
        });
    }

    /**
     * Performs the same slide as closeDeptAnimation. When the slide ends, it fetches cars for the
     * department just saved, so the request starts after the chooser has closed. A cancelled slide
     * fetches nothing.
     */
    void closeDeptAnimationAndFetchCarData() {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(deptChooseView, "translationY", topLayout.getHeight() - deptChooseView.getHeight(), topLayout.getHeight() - deptExpandImage.getHeight())
        );
        animatorSet.setDuration(500);
        animatorSet.setInterpolator(new AccelerateInterpolator());
        animatorSet.start();
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(android.animation.Animator animator) {

            }

            @Override
            public void onAnimationEnd(android.animation.Animator animator) {
                isDeptChooseViewShow = false;
                // 縮小後箭頭方向改變
                int id = getResources().getIdentifier("drawable/arrow_up1", null, getPackageName());
                Drawable bm = getResources().getDrawable(id);
                deptExpandImage.setImageDrawable(bm);

                // By this point the chooser row has already stored the new department, so the
                // request's parameters read it.
                deptFetchCarDataRequest();

            }

            @Override
            public void onAnimationCancel(android.animation.Animator animator) {
                isDeptChooseViewShow = false;
            }

            @Override
            public void onAnimationRepeat(android.animation.Animator animator) {

            }
        });
    }

    /**
     * Shrinks both axes from 1 to 0 over 350 ms. The view stays in the layout and is only drawn at
     * zero size.
     */
    void closeViewAnimation(View view) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 0f),
                ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 0f)
        );
        animatorSet.setDuration(350);
        animatorSet.start();
    }

    /**
     * Grows both axes from 0 past 1.1, dips to 0.8 and settles at 1 over 500 ms, which gives a
     * short bounce.
     */
    void openViewAnimation(View view) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(view, "scaleX", 0f, 1.1f, 0.8f, 1.0f),
                ObjectAnimator.ofFloat(view, "scaleY", 0f, 1.1f, 0.8f, 1.0f)
        );
        animatorSet.setDuration(500);
        animatorSet.setInterpolator(new AccelerateInterpolator());
        animatorSet.start();
    }

    /**
     * Rotates between two angles in 300 ms. The close button uses 0 to 45 when collapsing and 45
     * to 0 when expanding.
     */
    void rotateViewAnimation(View view, int from, int to) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(view, "rotation", (float) from, (float) to)
        );
        animatorSet.setDuration(300);
        animatorSet.start();
    }

    /**
     * Fetch unread push message count
     */
    private void fetchNoReadToken() {
        // Posts User_No with a one-hour window and sets the menu badge from "Count" in the first
        // object of the reply array. A network error shows a notice asking the user to log in
        // again.
        RequestQueue requestQueue = appDelegate.getRequestQueue();
        loadingDialog.setTitle("讀取中 ... ");
        loadingDialog.setMessage("請稍後");
        loadingDialog.show();
        final String url = BaseUrl + "getNoReadToken";
        VolleySoupRequest stringRequest = new VolleySoupRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        loadingDialog.dismiss();
                        String resString = "";
                        InputStream is = null;
                        try {
                            is = new ByteArrayInputStream(response.getBytes("UTF-8"));

                            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                            StringBuilder sb = new StringBuilder();
                            String line = null;
                            try {
                                while ((line = reader.readLine()) != null) {
                                    sb.append(line);
                                }
                                resString = sb.toString();
                                // The JSON is the part between the first "###" and any second one.
                                // With no "###" the badge is left as it was.
                                String[] resArray = resString.split("###");
                                if (resArray != null && resArray.length > 1) {
                                    String json = resArray[1];
                                    Log.e("getNoReadToken", json);

                                    try {
                                        JSONArray jsonArray = new JSONArray(json);
                                        // Only the first element is read. An empty array throws,
                                        // and the catch below hides the badge.
                                        JSONObject jsonObject = new JSONObject(jsonArray.get(0).toString());

                                        //----- FCM ------//
                                        if (jsonObject.getString("Count").trim().length() > 0) {
                                            if (!jsonObject.getString("Count").trim().equals("0")) {
                                                menu_tv_fcm.setVisibility(View.VISIBLE);
                                                menu_tv_fcm.setText(jsonObject.getString("Count").trim());
                                            } else {
                                                menu_tv_fcm.setVisibility(View.GONE);
                                            }
                                        } else {
                                            menu_tv_fcm.setVisibility(View.GONE);
                                        }

                                    } catch (Exception e) {
                                        Log.e(" Msg", e.toString());
                                        menu_tv_fcm.setVisibility(View.GONE);
                                        e.printStackTrace();
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("request error ", String.valueOf(error));
                loadingDialog.dismiss();
                simpleAlert("提示", "登入資訊有誤，請重新登入！", MainActivity.this);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Calendar currentCalendar = Calendar.getInstance();
                int year = currentCalendar.get(Calendar.YEAR);
                int month = currentCalendar.get(Calendar.MONTH);
                int day = currentCalendar.get(Calendar.DAY_OF_MONTH);
                int hour = currentCalendar.get(Calendar.HOUR_OF_DAY);
                int minutes = currentCalendar.get(Calendar.MINUTE);

                // Calendar.MONTH is zero-based, hence the +1: January gives "01". The window is
                // the last hour, its start with its own date. Example at 00:05: StartTime
                // "<yesterday> 23:05", EndTime "<today> 00:05".
                String ymd = String.valueOf(year) + "-" + String.format("%02d", (month + 1)) + "-" + String.format("%02d", (day));
                currentCalendar.add(Calendar.HOUR_OF_DAY, -1);
                // SimpleDateFormat uses the device's default time zone, the same one
                // Calendar.getInstance used for the end time.
                String start = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(currentCalendar.getTime());
                String end_hm = String.format("%02d", (hour)) + ":" + String.format("%02d", (minutes));

                // The account saved at login identifies the user for this request and for the car
                // requests.
                String userNo = appDelegate.mPref.getString("kSharedPreferencesUserDataAccount", "");

                Map<String, String> params = new HashMap<String, String>();
                params.put("User_No", userNo);
                params.put("StartTime", start);
                params.put("EndTime", ymd + " " + end_hm);

                Log.e("params", String.valueOf(params));

                return params;
            }
        };
        // A 30 s timeout with one retry and a backoff multiplier of 1.0, so the retry also waits
        // 30 s. The car requests use the same policy.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1.0f));
        requestQueue.add(stringRequest);
    }

    /**
     * Loads the user's department list for the chooser. A payload containing "NoData", or that is
     * not an array of objects, returns early, and deptChooseArrayList then keeps its previous value
     * (empty before the first success). Push extras are checked here, once: a pushed department
     * missing from the list raises a notice, and a pushed department that is present becomes the
     * saved choice, whose cars are then fetched.
     */
    private void fetchMyFavoriteDeptList() {
        RequestQueue requestQueue = appDelegate.getRequestQueue();
        loadingDialog.setTitle("取得資料中 ... ");
        loadingDialog.setMessage("請稍後");
        loadingDialog.show();
        final String url = BaseUrl + "getDeptServerList";
        VolleySoupRequest stringRequest = new VolleySoupRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        String resString = "";
                        InputStream is = null;
                        try {
                            is = new ByteArrayInputStream(response.getBytes("UTF-8"));

                            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                            StringBuilder sb = new StringBuilder();
                            String line = null;
                            try {
                                while ((line = reader.readLine()) != null) {
                                    sb.append(line);
                                }
                                resString = sb.toString();
                                // json stays empty when the reply has no "###", and the "[{" test
                                // below then returns early.
                                String[] resArray = resString.split("###");
                                String json = "";
                                if (resArray.length > 1) {
                                    json = resArray[1];
                                }
                                // The dialog is dismissed before the early return, so a rejected
                                // reply does not leave it showing.
                                loadingDialog.dismiss();
                                // Only a payload that starts with an array of objects and contains
                                // no "NoData" is parsed. An empty array returns here too.
                                if (json.indexOf("NoData") >= 0 || !json.trim().startsWith("[{")) {
                                    return;
                                }
                                try {
                                    JSONArray jArray = new JSONArray(json);
                                    // The department list is replaced only after the payload
                                    // passes these checks, so a rejected reply keeps the old rows.
                                    deptChooseArrayList = new ArrayList<Map>();
                                    List deptNameList = new ArrayList();

                                    //-----FCM-----//
                                    String fcm_msg_str = getIntent().getStringExtra("FCM_BODY");
                                    // Both push extras are read before the loop, and the loop
                                    // notes whether any department matches the pushed one.
                                    String fcm_msg_dept = getIntent().getStringExtra("FCM_DEPT");
                                    boolean isHasFCMDept = false;
                                    //--------------//
                                    for (int i = 0; i < jArray.length(); i++) {
                                        JSONObject jobject = new JSONObject(jArray.get(i).toString());
                                        Map<String, Object> retMap = BaseActivity.jsonToMap(jobject);
                                        deptChooseArrayList.add(retMap);

                                        String deptName = (String) retMap.get("dept_name");
                                        deptNameList.add(deptName);

                                        //-----FCM-----//
                                        String dept = (String) retMap.get("dept");
                                        // A pushed department counts as present when any entry's
                                        // dept string equals it exactly.
                                        if (fcm_msg_dept != null && dept != null) {
                                            if (dept.equals(fcm_msg_dept)) {
                                                isHasFCMDept = true;
                                            }
                                        }
                                        //-------------//
                                    }

                                    //-----FCM-----//
                                    if (fcm_msg_dept != null && fcm_msg_str != null && !isHasFCMDept) {
                                        AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
                                        dialog.setTitle("提示");
                                        dialog.setMessage(fcm_msg_str + "，此車未在您目前監控的營業所內，" +
                                                "請至【我的最愛】增加此營業所進行監看。");
                                        dialog.setCancelable(false);
                                        dialog.setNegativeButton("好的", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                            }
                                        });
                                        dialog.show();

                                    }
                                    if (fcm_msg_dept != null && isHasFCMDept) {
                                        // commit() writes at once, so checkChooseDeptExist and the
                                        // car request below both read the pushed department.
                                        appDelegate.mPref.edit().putString("kSharedPreferencesChooseDept", fcm_msg_dept).commit();
                                    }
                                    // A push is applied once; its first car fetch waited for this list.
                                    getIntent().removeExtra("FCM_DEPT");
                                    //----FCM------//

                                    reloadChooseDeptList(deptNameList);
                                    // checkChooseDeptExist runs on every accepted load, and it
                                    // fetches cars itself when the saved department is gone. The
                                    // extra fetch here serves only a push launch, whose first
                                    // fetch initViews skipped. fcm_msg_dept is the local value
                                    // read before the extra was removed.
                                    if (checkChooseDeptExist() && fcm_msg_dept != null) {
                                        fetchCarDataRequest();
                                    }

                                } catch (Exception e) {
                                    System.out.println("mData.addAll ------->Error!!");
                                }

                            } catch (IOException e) {
                                e.printStackTrace();
                                loadingDialog.dismiss();
                                // The tagged alerts ([getMyFavoriteDeptList*] and the ** variant)
                                // let a user report whether reading the reply failed or the
                                // network failed.
                                simpleAlert("提示[getMyFavoriteDeptList*]", "網路連線失敗，請重新操作一次！**" + e.getMessage(), MainActivity.this);
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                simpleAlert("提示[getMyFavoriteDeptList**]", "網路連線失敗，請重新操作一次！" + error.getMessage(), MainActivity.this);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                String user_no = appDelegate.mPref.getString("kSharedPreferencesUserDataAccount", "");
                Map<String, String> params = new HashMap<String, String>();
                // Only the account is sent, so the list covers every department this user may
                // watch.
                params.put("user_no", user_no);
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1.0f));
        requestQueue.add(stringRequest);
    }

    /**
     * Keeps the saved department valid. If it is missing from the fetched list, the key is removed
     * and the first listed department is stored instead, then cars are refetched for it. With an
     * empty list the key stays removed, so requests fall back to "-100". Returns whether the saved
     * department was in the list.
     */
    boolean checkChooseDeptExist() {
        // An empty saved value never counts as a match, even against an entry whose dept is empty.
        String pDept = appDelegate.mPref.getString("kSharedPreferencesChooseDept", "");
        boolean hasDept = false;
        for (int i = 0; i < deptChooseArrayList.size(); i++) {
            Map a = deptChooseArrayList.get(i);
            String m = (String) a.get("dept");
            if (pDept.length() > 0 && pDept.equals(m)) {
                hasDept = true;
            }
        }

        if (!hasDept) {
            // The stale key is removed first. The first listed department is then stored in its
            // place when the list is not empty.
            appDelegate.mPref.edit().remove("kSharedPreferencesChooseDept").commit();

            if (deptChooseArrayList.size() > 0) {
                Map a = deptChooseArrayList.get(0);
                String m = (String) a.get("dept");
                appDelegate.mPref.edit().putString("kSharedPreferencesChooseDept", m).commit();
            }

            // This refetch runs whether or not a replacement was stored. With an empty list the
            // request sends "-100".
            deptFetchCarDataRequest();
        }
        return hasDept;
    }

    /**
     * Fetch Car Data Request
     */
    private void silentFetchCarDataRequest() {
        // No loading dialog and no alerts are shown. Any failure leaves the map as it is until the
        // next 30 s run.
        RequestQueue requestQueue = appDelegate.getRequestQueue();
        final String url = BaseUrl + "getInstantCarListByDept";
        VolleySoupRequest stringRequest = new VolleySoupRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        String resString = "";
                        InputStream is = null;
                        try {
                            is = new ByteArrayInputStream(response.getBytes("UTF-8"));

                            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                            StringBuilder sb = new StringBuilder();
                            String line = null;
                            try {
                                while ((line = reader.readLine()) != null) {
                                    sb.append(line);
                                }
                                resString = sb.toString();
                                String[] resArray = resString.split("###");
                                if (resArray.length > 1) {
                                    String json = resArray[1];
                                    if (verifyAccount(json) || json.equals("[]")) { // no cars left: the markers go
                                        try {
                                            JSONArray jArray = new JSONArray(json);
                                            // The shared list is cleared only after the JSON array
                                            // parses, so a reply that cannot be parsed keeps the
                                            // previous cars on the map.
                                            appDelegate.carObjectArrayList.clear();

                                            for (int i = 0; i < jArray.length(); i++) {
                                                JSONObject jobject = new JSONObject(jArray.get(i).toString());
                                                Map<String, Object> retMap = BaseActivity.jsonToMap(jobject);
                                                CarObject carObject = new CarObject();
                                                carObject.setCarObject(retMap);
                                                appDelegate.carObjectArrayList.add(carObject);
                                            }
                                            // silentReloadMap rebuilds the markers but keeps the
                                            // previous selection and does not move the map.
                                            silentReloadMap();

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                String company = appDelegate.mPref.getString("kSharedPreferencesUserDataCompany", "");
                String account = appDelegate.mPref.getString("kSharedPreferencesUserDataAccount", "");
                // An empty saved department is sent as "-100". The other car and point requests
                // apply the same fallback.
                String dept = appDelegate.mPref.getString("kSharedPreferencesChooseDept", "");
                if (dept.equals("")) {
                    dept = "-100";
                }
                Map<String, String> params = new HashMap<>();
                params.put("dept", dept);
                params.put("suno", company);
                params.put("userno", account);
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1.0f));
        requestQueue.add(stringRequest);
    }

/**
 * Fetch Car Data Request
 */
private void fetchCarDataRequest() {
    // The full load used at startup and after a push department. It shows the loading dialog,
    // replaces the shared list, and then reloadMap picks and focuses a car. Each failure path
    // closes the dialog and shows an alert tagged car 0 to car 5, so the failing step can be told
    // apart.
    RequestQueue requestQueue = appDelegate.getRequestQueue();
    loadingDialog.setTitle("車輛資料讀取中 ... ");
    loadingDialog.setMessage("請稍後");
    loadingDialog.show();
    final String url = BaseUrl + "getInstantCarListByDept";
    VolleySoupRequest stringRequest = new VolleySoupRequest(Request.Method.POST, url,
            new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    String resString = "";
                    InputStream is = null;
                    try {
                        is = new ByteArrayInputStream(response.getBytes("UTF-8"));

                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        try {
                            while ((line = reader.readLine()) != null) {
                                sb.append(line);
                            }
                            resString = sb.toString();
                            Log.e("ddddddddddddd", "resString" + resString);
                            String[] resArray = resString.split("###");
                            if (resArray.length > 1) {
                                String json = resArray[1];
                                if (verifyAccount(json) || json.equals("[]")) { // no cars: the map centres the default point
                                    try {
                                        JSONArray jArray = new JSONArray(json);
                                        // Cleared only once the array has parsed, so a reply that
                                        // cannot be parsed leaves the previous cars in the shared
                                        // list.
                                        appDelegate.carObjectArrayList.clear();

                                        for (int i = 0; i < jArray.length(); i++) {
                                            JSONObject jobject = new JSONObject(jArray.get(i).toString());
                                            Map<String, Object> retMap = BaseActivity.jsonToMap(jobject);
                                            CarObject carObject = new CarObject();
                                            carObject.setCarObject(retMap);
                                            appDelegate.carObjectArrayList.add(carObject);
                                        }
                                        loadingDialog.dismiss();
                                        // reloadMap runs after the dialog is dismissed and can
                                        // show its own push notice dialogs.
                                        reloadMap();

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        loadingDialog.dismiss();
                                        simpleAlert("提示[car 0]", "網路連線失敗，請重新操作一次！" + e.getMessage(), MainActivity.this);
                                    }
                                } else {
                                    loadingDialog.dismiss();
                                    // verifyAccount rejected the payload, for example a
                                    // "NoAnyUser" reply or an HTML page.
                                    simpleAlert("提示[car 1]", "網路連線失敗，請重新操作一次！", MainActivity.this);
                                }
                            } else {
                                loadingDialog.dismiss();
                                // The reply had no "###" separator, so there is no payload to
                                // read.
                                simpleAlert("提示[car 2]", "網路連線失敗，請重新操作一次！*", MainActivity.this);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            loadingDialog.dismiss();
                            simpleAlert("提示[car 3]", "網路連線失敗，請重新操作一次！**" + e.getMessage(), MainActivity.this);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            loadingDialog.dismiss();
            simpleAlert("提示[car 5]", "網路連線失敗，請重新操作一次！" + error.getMessage(), MainActivity.this);
        }
    }) {
        @Override
        protected Map<String, String> getParams() {

            String company = appDelegate.mPref.getString("kSharedPreferencesUserDataCompany", "");
            String account = appDelegate.mPref.getString("kSharedPreferencesUserDataAccount", "");
            String dept = appDelegate.mPref.getString("kSharedPreferencesChooseDept", "");
            if (dept.equals("")) {
                dept = "-100";
            }
            Map<String, String> params = new HashMap<>();
            params.put("dept", dept);
            params.put("suno", company);
            params.put("userno", account);
            Log.e("params ", params.toString());
            return params;
        }
    };
    stringRequest.setRetryPolicy(new DefaultRetryPolicy(
            30000,
            1,
            1.0f));
    requestQueue.add(stringRequest);
}

/**
 * Fetch Car Data Request
 */
private void deptFetchCarDataRequest() {
    // Sends the same request and parsing as fetchCarDataRequest but ends with deptReloadMap, which
    // removes the old markers and focuses a car in the new department. It runs after a department
    // is chosen or found missing.
    RequestQueue requestQueue = appDelegate.getRequestQueue();
    loadingDialog.setTitle("車輛資料讀取中 ... ");
    loadingDialog.setMessage("請稍後");
    loadingDialog.show();
    final String url = BaseUrl + "getInstantCarListByDept";
    VolleySoupRequest stringRequest = new VolleySoupRequest(Request.Method.POST, url,
            new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    String resString = "";
                    InputStream is = null;
                    try {
                        is = new ByteArrayInputStream(response.getBytes("UTF-8"));

                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        try {
                            while ((line = reader.readLine()) != null) {
                                sb.append(line);
                            }
                            resString = sb.toString();
                            String[] resArray = resString.split("###");
                            if (resArray.length > 1) {
                                String json = resArray[1];
                                if (verifyAccount(json) || json.equals("[]")) { // no cars: the map centres the default point
                                    try {
                                        JSONArray jArray = new JSONArray(json);
                                        appDelegate.carObjectArrayList.clear();

                                        for (int i = 0; i < jArray.length(); i++) {
                                            JSONObject jobject = new JSONObject(jArray.get(i).toString());
                                            Map<String, Object> retMap = BaseActivity.jsonToMap(jobject);
                                            CarObject carObject = new CarObject();
                                            carObject.setCarObject(retMap);
                                            appDelegate.carObjectArrayList.add(carObject);
                                        }
                                        loadingDialog.dismiss();
                                        // deptReloadMap drops the old selection instead of
                                        // restoring it, since the cars now belong to another
                                        // department.
                                        deptReloadMap();

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        loadingDialog.dismiss();
                                        simpleAlert("deptFetchCarDataRequest", "網路連線失敗，請重新操作一次！" + e.getMessage(), MainActivity.this);
                                    }
                                } else {
                                    loadingDialog.dismiss();
                                    simpleAlert("deptFetchCarDataRequest", "網路連線失敗，請重新操作一次！", MainActivity.this);
                                }
                            } else {
                                loadingDialog.dismiss();
                                simpleAlert("deptFetchCarDataRequest", "網路連線失敗，請重新操作一次！*", MainActivity.this);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            loadingDialog.dismiss();
                            simpleAlert("deptFetchCarDataRequest", "網路連線失敗，請重新操作一次！**" + e.getMessage(), MainActivity.this);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            loadingDialog.dismiss();
            simpleAlert("提示[car 5]", "網路連線失敗，請重新操作一次！" + error.getMessage(), MainActivity.this);
        }
    }) {
        @Override
        protected Map<String, String> getParams() {

            String company = appDelegate.mPref.getString("kSharedPreferencesUserDataCompany", "");
            String account = appDelegate.mPref.getString("kSharedPreferencesUserDataAccount", "");
            String dept = appDelegate.mPref.getString("kSharedPreferencesChooseDept", "");
            if (dept.equals("")) {
                dept = "-100";
            }
            Map<String, String> params = new HashMap<>();
            params.put("dept", dept);
            params.put("suno", company);
            params.put("userno", account);
            return params;
        }
    };
    stringRequest.setRetryPolicy(new DefaultRetryPolicy(
            30000,
            1,
            1.0f));
    requestQueue.add(stringRequest);
}

    /**
     * The department sent by the last custom point request, recorded while its parameters are
     * built. The point button compares it with the saved department to decide whether the cached
     * points still apply.
     */
    private String mDept = "";

    /**
     * Loads the saved department's custom points, groups them with reloadCustomPoint and shows the
     * picker. verifyAccount turns away an exactly empty reply "[]", which is reported as no data.
     */
    private void fetchCustomPointRequest() {
        RequestQueue requestQueue = appDelegate.getRequestQueue();
        loadingDialog.setTitle("自訂點位讀取中 ... ");
        loadingDialog.setMessage("請稍後");
        loadingDialog.show();
        final String url = BaseUrl + "getSelfPointDept";
        Log.e("selfpointurl:", "url" + url);
        VolleySoupRequest stringRequest = new VolleySoupRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        String resString = "";
                        InputStream is;
                        try {
                            is = new ByteArrayInputStream(response.getBytes("UTF-8"));

                            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                            StringBuilder sb = new StringBuilder();
                            String line;
                            try {
                                while ((line = reader.readLine()) != null) {
                                    sb.append(line);
                                }
                                resString = sb.toString();
                                Log.d("自定點未",resString);
                                sb.setLength(0);
                                String[] resArray = resString.split("###");
                                if (resArray.length > 1) {
                                    String json = resArray[1];
                                    if (verifyAccount(json)) {
                                        try {
                                            // The cached list is replaced as soon as the payload
                                            // passes verifyAccount, before any item is parsed.
                                            customPointList = new ArrayList<>();
                                            JSONArray jArray = new JSONArray(json);
                                            // The groups and the adapter are rebuilt only when the
                                            // array has items, and the picker then opens.
                                            if (jArray.length() > 0) {
                                                for (int i = 0; i < jArray.length(); i++) {
                                                    JSONObject jobject = new JSONObject(jArray.get(i).toString());
                                                    customPointList.add(jobject);
                                                }
                                                reloadCustomPoint();
                                            }
                                            loadingDialog.dismiss();
                                            popCustomPointWindow();

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            loadingDialog.dismiss();
                                            simpleAlert("提示[self point]", "網路連線失敗，請重新操作一次！", MainActivity.this);
                                        }

                                    } else {
                                        loadingDialog.dismiss();
                                        Log.d("失敗", json);
                                        // Only an exact "[]", after trimming, gets the no-data
                                        // notice. Other rejected replies just close the dialog.
                                        if (json.trim().equals("[]")) {
                                            simpleAlert("提示", "無資料", MainActivity.this);
                                        }
                                    }

                                }
                            } catch (IOException e) {
                                Log.e("error2:  self point:",e.getMessage() + "");
                                e.printStackTrace();
                            }
                        } catch (UnsupportedEncodingException e) {
                            Log.e("error3:  self point:",e.getMessage() + "");
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("error5:  self point",error.getMessage() + "");
                Log.e("error5:  self point",error.getLocalizedMessage() + "");
                loadingDialog.dismiss();
                simpleAlert("提示[self point]", "網路連線失敗，請重新操作一次！" + error.getMessage(), MainActivity.this);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                String company = appDelegate.mPref.getString("kSharedPreferencesUserDataCompany", "");
                Log.d("自定點未參數",company);

                String dept = appDelegate.mPref.getString("kSharedPreferencesChooseDept", "");
                if (dept.equals("")) {
                    dept = "-100";
                }
                // mDept is recorded here, when the request builds its parameters, not when the
                // reply arrives.
                mDept = dept;
                Log.d("自定點未參數",dept);
                Map<String, String> params = new HashMap<String, String>();
                // Both the company and the department are sent, so the points are limited to the
                // saved department.
                params.put("Su_No", company);
                params.put("Dept", dept);



                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                1,
                1.0f));

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1.0f));
        requestQueue.add(stringRequest);
    }

    private void fetchCustomPointRequest2() {
        RequestQueue requestQueue = appDelegate.getRequestQueue();
        loadingDialog.setTitle("自訂點位讀取中 ... ");
        loadingDialog.setMessage("請稍後");
        loadingDialog.show();
        final String url = BaseUrl + "getSelfPoint";
        Log.e("selfpointurl:", "url" + url);
        VolleySoupRequest stringRequest = new VolleySoupRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        String resString = "";
                        InputStream is;
                        try {
                            is = new ByteArrayInputStream(response.getBytes("UTF-8"));

                            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                            StringBuilder sb = new StringBuilder();
                            String line;
                            try {
                                while ((line = reader.readLine()) != null) {
                                    sb.append(line);
                                }
                                resString = sb.toString();
                                Log.d("自定點未",resString);
                                sb.setLength(0);
                                String[] resArray = resString.split("###");
                                if (resArray.length > 1) {
                                    String json = resArray[1];
                                    if (verifyAccount(json)) {
                                        try {
                                            customPointList = new ArrayList<>();
                                            JSONArray jArray = new JSONArray(json);
                                            if (jArray.length() > 0) {
                                                for (int i = 0; i < jArray.length(); i++) {
                                                    JSONObject jobject = new JSONObject(jArray.get(i).toString());
                                                    customPointList.add(jobject);
                                                }
                                                reloadCustomPoint();
                                            }
                                            loadingDialog.dismiss();
                                            popCustomPointWindow();

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } catch (IOException e) {
                                Log.e("error2:  self point:",e.getMessage() + "");
                                e.printStackTrace();
                            }
                        } catch (UnsupportedEncodingException e) {
                            Log.e("error3:  self point:",e.getMessage() + "");
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("error5:  self point",error.getMessage() + "");
                Log.e("error5:  self point",error.getLocalizedMessage() + "");
                loadingDialog.dismiss();
                simpleAlert("提示[self point]", "網路連線失敗，請重新操作一次！" + error.getMessage(), MainActivity.this);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                String company = appDelegate.mPref.getString("kSharedPreferencesUserDataCompany", "");
                Log.d("自定點未參數",company);
                Map<String, String> params = new HashMap<String, String>();
                params.put("Su_No", company);


                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                1,
                1.0f));

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1.0f));
        requestQueue.add(stringRequest);
    }
    /**
     * Fetches the outline vertices for one custom point (Node_Id) and draws them as a red polygon
     * 5 px wide. There is no loading dialog, and only a network error shows an alert.
     */
    private void fetchRegionPointRequest(final String nodeId) {
        RequestQueue requestQueue = appDelegate.getRequestQueue();
        final String url = BaseUrl + "getSelfPointRegion";

        VolleySoupRequest stringRequest = new VolleySoupRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        String resString = "";
                        InputStream is;
                        try {
                            is = new ByteArrayInputStream(response.getBytes("UTF-8"));

                            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                            StringBuilder sb = new StringBuilder();
                            String line;
                            try {
                                while ((line = reader.readLine()) != null) {
                                    sb.append(line);
                                }
                                resString = sb.toString();
                                Log.e("fetch region point", "json" + resString);
                                String[] resArray = resString.split("###");
                                if (resArray.length > 1) {
                                    String json = resArray[1];
                                    if (verifyAccount(json)) {
                                        try {
                                            JSONArray jArray = new JSONArray(json);

                                            List<GeoPoint> geoPointList = new ArrayList<>();
                                            for (int i = 0; i < jArray.length(); i++) {
                                                JSONObject jObject = new JSONObject(jArray.get(i).toString());
                                                // Vertices are joined in reply order. WgsY is the
                                                // latitude and WgsX the longitude, as for the point
                                                // itself.
                                                geoPointList.add(new GeoPoint(Double.valueOf(jObject.getString("WgsY")), Double.valueOf(jObject.getString("WgsX"))));
                                            }

                                            // The outline is kept so that it goes with its pin
                                            // when another point is picked.
                                            Polygon polygon = new Polygon(MainActivity.this);
                                            // The polygon is stored so that the next point pick
                                            // removes it together with its pin.
                                            selectPointPolygon = polygon;
                                            polygon.setStrokeColor(Color.RED);
                                            polygon.setStrokeWidth(5);
                                            polygon.setPoints(geoPointList);
                                            mapView.getOverlays().add(polygon);
                                            // Removing the pin and adding it again puts it after
                                            // the polygon in the overlay list, so the pin is drawn
                                            // over the outline.
                                            if (selectPointMarker != null) {
                                                selectPointMarker.remove(mapView);
                                            }
                                            mapView.getOverlays().add(selectPointMarker);
                                            mapView.invalidate();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                simpleAlert("提示[自訂點位多邊形]", "網路連線失敗，請重新操作一次！", MainActivity.this);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                String company = appDelegate.mPref.getString("kSharedPreferencesUserDataCompany", "");

                Map<String, String> params = new HashMap<>();
                params.put("Su_No", company);
                params.put("Node_Id", nodeId);
                Log.e("self point region param", params.toString());
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1.0f));
        requestQueue.add(stringRequest);
    }

    /**
     * Groups customPointList by key1 and keeps the order in which keys first appear in
     * companyList. pointDataMap receives the abbr strings the adapter shows, and customPointMap
     * receives the full objects the child click reads, at the same positions. Example: the keys A,
     * B, A give companyList [A, B], with A's children being the first and third points.
     */
    void reloadCustomPoint() {
        customPointMap = new HashMap<>();
        companyList = new ArrayList<String>();
        HashMap pointDataMap = new HashMap();
        for (int i=0; i<customPointList.size(); i++) {
            JSONObject eachObject = customPointList.get(i);
            try {
                // A point missing key1 or abbr throws before either map is touched, so it is left
                // out of both and the positions stay aligned.
                String key = eachObject.getString("key1");
                String abbr = eachObject.getString("abbr");
                List a = (List) pointDataMap.get(key);
                List<JSONObject> b = (List) customPointMap.get(key);
                if (a == null) {
                    companyList.add(key);
                    a = new ArrayList();
                    a.add(abbr);
                    pointDataMap.put(key, a);
                } else {
                    a.add(abbr);
                    pointDataMap.put(key, a);
                }

                if (b == null) {
                    b = new ArrayList<>();
                    b.add(eachObject);
                    customPointMap.put(key, b);
                } else {
                    b.add(eachObject);
                    customPointMap.put(key, b);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // A new adapter is built for every load, and popCustomPointWindow attaches whichever
        // adapter is current.
        customPointAdapter = new ExpandableListAdapter(MainActivity.this, companyList, pointDataMap);
    }

    /**
     * Shows the department names in the chooser. A row position indexes deptChooseArrayList
     * because dataArray was built from it in the same loop.
     */
    void reloadChooseDeptList(List dataArray) {
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, dataArray);
        deptChooseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // The position resolves to the department map. Its dept is saved and its name
                // shown.
                Map a = deptChooseArrayList.get(position);
                Log.d("Dept編號", a.toString());
                String dept = (String) a.get("dept");
                String deptName = (String) a.get("dept_name");
                deptChooseText.setText(deptName);
                // commit() writes at once, so the car request that
                // closeDeptAnimationAndFetchCarData sends after the slide reads the new
                // department.
                appDelegate.mPref.edit().putString("kSharedPreferencesChooseDept", dept).commit();

                closeDeptAnimationAndFetchCarData();
            }
        });
        deptChooseList.setAdapter(adapter);
    }


    /**
     * Accepts a payload unless its text before the first ":" is "NoAnyUser", it starts with
     * "<html" after trimming, or it is exactly "[]". Example: "NoAnyUser:xyz" → false, "[{…}]" →
     * true. Because "[]" is rejected, an empty list takes the failure branch of each caller that does
     * not accept it itself.
     */
    private boolean verifyAccount(String jsonString) {
        // When the string contains no colon, split(":")[0] returns the whole string.
        String preString = (jsonString.split(":")[0]);
        if (jsonString != null && jsonString.trim() != null && !preString.equals("NoAnyUser") && !jsonString.trim().startsWith("<html") && !jsonString.equals("[]")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Activity.onTouchEvent receives only touches that no view consumed. Any ACTION_UP reaching it
     * closes the selected car's window, and the event is passed to the default handling either
     * way.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Close the selected car's info window when a touch ends.

        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_UP:
                if (selectMarker != null) {
                    selectMarker.closeInfoWindow();
                }
                return super.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Refresh All App Data
     */
    private void reloadMap() {
        // Builds one marker per car in the shared list, each with its own info window, and indexes
        // them by car id in a new markerMap. With cars, it focuses the car chosen by
        // searchFirstAvailableCar. With none, it clears the selection and centres the default
        // point at zoom 11. The counters and the user pin are refreshed last.
        markerMap = new HashMap<>();
        markerMap.clear();
        for (int i = 0; i < appDelegate.carObjectArrayList.size(); i++) {
            CarObject co = appDelegate.carObjectArrayList.get(i);
            // The icon depends on the car's status, the prefix of its id and its heading (see
            // getCarStatusImageID).
            Drawable d = getResources().getDrawable(getCarStatusImageID(co));
            Marker marker = new Marker(mapView);
            // mY and mX are parsed as the latitude and longitude.
            marker.setPosition(new GeoPoint(Double.valueOf(co.mY), Double.valueOf(co.mX)));
            marker.setIcon(d);
            marker.setAnchor(0.5f, 1.0f);
            marker.setOnMarkerClickListener(markerClick);
            marker.setPanToView(true);
            CustomPopWindow w = new CustomPopWindow(R.layout.custom_info_window, mapView);
            w.carObject = co;
            marker.setInfoWindow(w);
            marker.setInfoWindowAnchor(0.85f, 4.3f);
            mapView.getOverlays().add(marker);
            // The marker is keyed by mId. A later car with the same mId replaces the earlier entry
            // in the map.
            markerMap.put(co.mId, marker);
        }
        mapView.invalidate();

        if (appDelegate.carObjectArrayList.size() > 0) {

            // searchFirstAvailableCar may return a pushed car id, and it may show the "car not
            // found" notice itself.
            String carId = searchFirstAvailableCar();
            try {
                Log.d("test", "carLicence:" + carId);
                searchCar(carId);
            } catch (Exception e) {
                searchCar(searchTwoAvailableCar());

                //----FCM----//
                String fcm_msg_str = getIntent().getStringExtra("FCM_BODY");
                AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
                dialog.setTitle("提示");
                dialog.setMessage(fcm_msg_str + "，此營業所內，查無此車牌");
                dialog.setCancelable(false);

                dialog.setNegativeButton("好的", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                dialog.show();


            }
        } else {
            // With no cars, the selection and title are cleared, and the map jumps to a fixed
            // fallback centre at zoom 11.
            selectMarker = null;
            titleTextView.setText("");
            IMapController mapController = mapView.getController();
            mapController.setZoom(11);
            GeoPoint startPoint = new GeoPoint(24.178358, 120.649739);
            mapController.setCenter(startPoint);
        }

        // The counters use the same filters as the quick buttons. Counting favourites also
        // rewrites the stored favourites to the ids found in the current list.
        topText1.setText(String.valueOf(findCarsWithStatus(kRedCar).size()));
        topText2.setText(String.valueOf(findCarsWithStatus(kGreenCar).size()));
        topText3.setText(String.valueOf(findCarsWithStatus(kBlackCar).size()));
        topText4.setText(String.valueOf(findCarsWithStatus(kLoveCar).size()));

        updateUserLocationMarker();
    }

    /**
     * Selects and opens the car's marker at zoom 11. With an id that has no marker, including the
     * empty id from an empty search, the position call fails. The catch logs the failure, and
     * selectMarker is left null.
     */
    private void searchCar(String carId) {

        try {
            Marker marker = markerMap.get(carId);
            selectMarker = marker;
            mapView.getController().setZoom(11);
            mapView.getController().animateTo(marker.getPosition());
            marker.showInfoWindow();
        } catch (Exception e) {
            Log.d("test", "error:" + e.getMessage());
        }
    }

    /**
     * Rebuilds all car markers from the refreshed list while keeping the user's place. It
     * remembers the selected car and whether its window was open, removes every old marker,
     * creates the new ones, and then selects the same car by id. The window is reopened, and the
     * map panned, only if it had been open.
     */
    private void silentReloadMap() {

        //  先記錄selectMarker資訊
        Marker sM = null;
        String sMId = "";
        boolean isSelectMarkerOpen = false;
        if (selectMarker != null) {
            CustomPopWindow w = (CustomPopWindow) selectMarker.getInfoWindow();
            // isOpen() is read before closeInfoWindow, which would otherwise report the window as
            // closed.
            isSelectMarkerOpen = w.isOpen();
            sMId = w.carObject.mId;
            //  關閉原sM
            selectMarker.closeInfoWindow();
        }

        // Every marker from the last build is removed from the map before the new set is added, so
        // the 30 s refreshes do not pile up markers.
        Set<String> set = markerMap.keySet();
        List<String> pressIdArray = new ArrayList<>(set);

        for (int i = 0; i < pressIdArray.size(); i++) {
            String idString = pressIdArray.get(i);
            Marker m = markerMap.get(idString);
            mapView.getOverlays().remove(m);
        }

        markerMap.clear();
        for (int i = 0; i < appDelegate.carObjectArrayList.size(); i++) {
            CarObject co = appDelegate.carObjectArrayList.get(i);
            Drawable d = getResources().getDrawable(getCarStatusImageID(co));
            Marker marker = new Marker(mapView);
            marker.setPosition(new GeoPoint(Double.valueOf(co.mY), Double.valueOf(co.mX)));
            marker.setIcon(d);
            marker.setAnchor(0.5f, 1.0f);
            marker.setOnMarkerClickListener(markerClick);
            marker.setPanToView(true);
            CustomPopWindow w = new CustomPopWindow(R.layout.custom_info_window, mapView);
            w.carObject = co;
            marker.setInfoWindow(w);
            marker.setInfoWindowAnchor(0.85f, 4.3f);
            mapView.getOverlays().add(marker);
            markerMap.put(co.mId, marker);
        }
        mapView.invalidate();

        //  回復原sM
        if (selectMarker != null) {
            sM = markerMap.get(sMId);
            selectMarker = sM;
            if (isSelectMarkerOpen && sM != null) {
                mapView.getController().animateTo(selectMarker.getPosition());
                selectMarker.showInfoWindow();
            }
        }

        topText1.setText(String.valueOf(findCarsWithStatus(kRedCar).size()));
        topText2.setText(String.valueOf(findCarsWithStatus(kGreenCar).size()));
        topText3.setText(String.valueOf(findCarsWithStatus(kBlackCar).size()));
        topText4.setText(String.valueOf(findCarsWithStatus(kLoveCar).size()));

        updateUserLocationMarker();
    }

    /**
     * Removes the old markers as silentReloadMap does, but drops the previous selection. With
     * cars, the car from searchFirstAvailableCar is selected and opened at zoom 11. With none, the
     * default point is centred.
     */
    private void deptReloadMap() {

        if (selectMarker != null) {
            selectMarker.closeInfoWindow();
        }

        Set<String> set = markerMap.keySet();
        List<String> pressIdArray = new ArrayList<>(set);

        for (int i = 0; i < pressIdArray.size(); i++) {
            String idString = pressIdArray.get(i);
            Marker m = markerMap.get(idString);
            mapView.getOverlays().remove(m);
        }

        markerMap.clear();

        for (int i = 0; i < appDelegate.carObjectArrayList.size(); i++) {
            CarObject co = appDelegate.carObjectArrayList.get(i);
            Drawable d = getResources().getDrawable(getCarStatusImageID(co));
            Marker marker = new Marker(mapView);
            marker.setPosition(new GeoPoint(Double.valueOf(co.mY), Double.valueOf(co.mX)));
            marker.setIcon(d);
            marker.setAnchor(0.5f, 1.0f);
            marker.setOnMarkerClickListener(markerClick);
            marker.setPanToView(true);
            CustomPopWindow w = new CustomPopWindow(R.layout.custom_info_window, mapView);
            w.carObject = co;
            marker.setInfoWindow(w);
            marker.setInfoWindowAnchor(0.85f, 4.3f);
            mapView.getOverlays().add(marker);
            markerMap.put(co.mId, marker);
        }
        mapView.invalidate();

        if (appDelegate.carObjectArrayList.size() > 0) {
            String carId = searchFirstAvailableCar();
            // searchFirstAvailableCar returns a car id from the current list whenever the list is
            // not empty, so a marker exists for it here.
            selectMarker = markerMap.get(carId);
            mapView.getController().setZoom(11);
            mapView.getController().animateTo(selectMarker.getPosition());
            selectMarker.showInfoWindow();
        } else {
            selectMarker = null;
            titleTextView.setText("");
            IMapController mapController = mapView.getController();
            mapController.setZoom(11);
            GeoPoint startPoint = new GeoPoint(24.178358, 120.649739);
            mapController.setCenter(startPoint);
        }

        topText1.setText(String.valueOf(findCarsWithStatus(kRedCar).size()));
        topText2.setText(String.valueOf(findCarsWithStatus(kGreenCar).size()));
        topText3.setText(String.valueOf(findCarsWithStatus(kBlackCar).size()));
        topText4.setText(String.valueOf(findCarsWithStatus(kLoveCar).size()));

        updateUserLocationMarker();
    }

    /**
     * @param carObject
     * @return get Marker Status Image resource
     */
    private int getCarStatusImageID(CarObject carObject) {

        Resources mResources = getResources();
        boolean isNormal = true;

        // The id needs at least two characters, or substring throws.
        String idStartSub = carObject.getmId().substring(0, 2);
        if (idStartSub.equals("12")) {
            isNormal = false;
        }

        String status = "g";
        if (carObject.getmStatus_int() == 95 || carObject.getmStatus_int() == 65 || carObject.getmStatus_int() == 71) {
            status = "r";
        } else if (carObject.getmStatus_int() == 91 || carObject.getmStatus_int() == 93 || carObject.getmStatus_int() == 78 || carObject.getmStatus_int() == 79 ||
                carObject.getmStatus_int() == 100 || carObject.getmStatus_int() == 68) {
            status = "b";
        }

        // Ids starting with "12" use the sb-prefixed set of the same three colours.
        if (!isNormal) {
            if (status.equals("g"))
                status = "sbg";
            if (status.equals("r"))
                status = "sbr";
            if (status.equals("b"))
                status = "sbb";
        }

        // Any other heading string, including an empty one, keeps "01", the same as "↑".
        String direction = "01";
        if (carObject.mDirection.equals("↑")) {
            direction = "01";
        } else if (carObject.mDirection.equals("↗")) {
            direction = "02";
        } else if (carObject.mDirection.equals("→")) {
            direction = "03";
        } else if (carObject.mDirection.equals("↘")) {
            direction = "04";
        } else if (carObject.mDirection.equals("↓")) {
            direction = "05";
        } else if (carObject.mDirection.equals("↙")) {
            direction = "06";
        } else if (carObject.mDirection.equals("←")) {
            direction = "07";
        } else if (carObject.mDirection.equals("↖")) {
            direction = "08";
        }

        int resourceID = mResources.getIdentifier(status + direction, "drawable", getPackageName());

        return resourceID;
    }

    /**
     * @param v
     * @return get all children in view
     */
    private ArrayList<View> getAllChildren(View v) {
        if (!(v instanceof ViewGroup)) {
            ArrayList<View> viewArrayList = new ArrayList<>();
            viewArrayList.add(v);
            return viewArrayList;
        }
        ArrayList<View> result = new ArrayList<View>();

        ViewGroup vg = (ViewGroup) v;
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            //  ViewGroup
            ArrayList<View> viewArrayList = new ArrayList<>();
            viewArrayList.add(v);
            viewArrayList.addAll(getAllChildren(child));
            result.addAll(viewArrayList);
        }
        return result;
    }

    ArrayList<String> searchAvailableCars() {
        ArrayList<String> returnArray = new ArrayList<>();
        for (int i = 0; i < appDelegate.carObjectArrayList.size(); i++) {
            CarObject co = appDelegate.carObjectArrayList.get(i);
            if (co.mStatus_int == 91 || co.mStatus_int == 93 || co.mStatus_int == 78 || co.mStatus_int == 79 ||
                    co.mStatus_int == 100 || co.mStatus_int == 68) {
                //  Do Nothing
            } else {
                if (co.mCarKit == 0x34 || co.mCarKit == 0x35 || co.mCarKit == 0x3D)
                {
                    returnArray.add(co.mId);
                }
            }
        }
        return returnArray;
    }

    /**
     * Picks the car to focus after a full reload. A pushed car id in the launching intent
     * (FCM_CAR_ID) wins when that id is in the current list, and the title is set to its licence.
     * Otherwise a notice is shown and the normal rule in searchTwoAvailableCar applies. The pushed
     * id is removed from the intent once looked up, so later reloads use the normal rule.
     */
    private String searchFirstAvailableCar() {

        String fcm_msg_id = getIntent().getStringExtra("FCM_CAR_ID");
        getIntent().removeExtra("FCM_CAR_ID");
        Log.d("test", "推播車牌:" + fcm_msg_id);
        // When a pushed car id is present, it is searched for in the current list first. A match
        // sets the title to that car's licence.
        if (fcm_msg_id != null) {
            String carid = "";
            for (int i = 0; i < appDelegate.carObjectArrayList.size(); i++) {
                CarObject co = appDelegate.carObjectArrayList.get(i);
                if (co.mId.equals(fcm_msg_id)) {
                    carid = fcm_msg_id;
                    titleTextView.setText(co.mLincence);
                }
            }
            Log.d("test", "carId:" + carid);

            // The pushed car is not in this department's list. After the notice, the normal choice
            // applies.
            if (carid.equals("")) {
                String fcm_msg_str = getIntent().getStringExtra("FCM_BODY");

                AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
                dialog.setTitle("提示");
                dialog.setMessage(fcm_msg_str + "，此營業所內，查無此車牌");
                dialog.setCancelable(false);
                dialog.setNegativeButton("好的", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                dialog.show();
                carid = searchTwoAvailableCar();
            }
            return carid;
        } else {
            return searchTwoAvailableCar();
        }
    }

    /**
     * Choice order: the first red-status car, else the first car that is not black, else the last
     * car in the list. Only a red or non-black pick changes the title. An empty list returns "".
     * Example: statuses [91, 40, 95] pick the 95 car, and [91, 93] pick the 93 car and leave the
     * title unchanged.
     */
    private String searchTwoAvailableCar() {
        String firstCarId = "";
        for (int i = 0; i < appDelegate.carObjectArrayList.size(); i++) {
            CarObject co = appDelegate.carObjectArrayList.get(i);
            if (co.getmStatus_int() == 95 || co.getmStatus_int() == 65 || co.getmStatus_int() == 71) {
                firstCarId = co.mId;
                titleTextView.setText(co.mLincence);
                break;
            }
        }

        /**
         *  若無違規車(紅色車輛) 取第一台行駛中車輛，皆關機時取最後一台
         */
        if (firstCarId.equals("")) {
            // Each black car overwrites the choice, and the loop stops at the first car that is
            // not black. If all cars are black, the last one is chosen.
            for (int i = 0; i < appDelegate.carObjectArrayList.size(); i++) {
                CarObject co = appDelegate.carObjectArrayList.get(i);
                if (co.getmStatus_int() == 91 || co.getmStatus_int() == 93 || co.getmStatus_int() == 78 || co.getmStatus_int() == 79 ||
                        co.getmStatus_int() == 100 || co.getmStatus_int() == 68) {
                    firstCarId = co.mId;
                } else {
                    firstCarId = co.mId;
                    titleTextView.setText(co.mLincence);

                    titleTextView.setText(co.mLincence);
                    break;
                }
            }
        }
        return firstCarId;
    }

    /**
     * Toggles the car id in the stored favourites, switches the button background to match, and
     * sets the favourites counter to the stored list's size.
     */
    void didPressFavoriteCar(String carId, View v) {
        //  1. Set Favorite car from sharePreference
        ArrayList<String> allPref = getStringArrayPref(this, "kSharedPreferencesFavoriteCar");
        // 2. update the array
        if (!allPref.contains(carId)) {
            allPref.add(carId);
            v.setBackgroundResource(R.drawable.window_button_border_select);
        } else {
            allPref.remove(carId);
            v.setBackgroundResource(R.drawable.window_button_boarder);
        }
        // 3. update sharePreference
        setStringArrayPref(this, "kSharedPreferencesFavoriteCar", allPref);
        // 4. update topText4
        topText4.setText(String.valueOf(allPref.size()));
    }

    /**
     * Stores the list as a JSON array string and commits it at once. An empty list stores null,
     * which removes the key, so getStringArrayPref then returns an empty list.
     */
    public static void setStringArrayPref(Context context, String key, ArrayList<String> values) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        JSONArray jsonarray = new JSONArray();
        for (int i = 0; i < values.size(); i++) {
            jsonarray.put(values.get(i));
        }
        if (!values.isEmpty()) {
            editor.putString(key, jsonarray.toString());
        } else {
            editor.putString(key, null);
        }
        editor.commit();
    }

    /**
     * Reads the stored JSON array back into strings. A missing key or an unparsable value gives an
     * empty list, so callers never receive null.
     */
    public static ArrayList<String> getStringArrayPref(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String json = prefs.getString(key, null);
        ArrayList<String> urls = new ArrayList<String>();
        if (json != null) {
            try {
                JSONArray a = new JSONArray(json);
                for (int i = 0; i < a.length(); i++) {
                    String url = a.optString(i);
                    urls.add(url);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return urls;
    }

    int findCarWithCarId(String carId) {
        int carIndex = -1;
        for (int i = 0; i < appDelegate.carObjectArrayList.size(); i++) {
            CarObject co = appDelegate.carObjectArrayList.get(i);
            if (co.mId.equals(carId)) {
                carIndex = i;
                break;
            }
        }
        return carIndex;
    }

    /**
     * Returns, in list order, the cars in the shared list that match one filter. Red means status
     * 95, 65 or 71, black means 91, 93, 78, 79, 100 or 68, green means any other status, and
     * favourite means the id is stored. An unknown type gives an empty list.
     */
    ArrayList findCarsWithStatus(int type) {
        ArrayList returnArray = new ArrayList();

        if (type == kRedCar) {
            for (int i = 0; i < appDelegate.carObjectArrayList.size(); i++) {
                CarObject co = appDelegate.carObjectArrayList.get(i);
                if (co.getmStatus_int() == 95 || co.getmStatus_int() == 65 || co.getmStatus_int() == 71) {
                    returnArray.add(co);
                }
            }
        }

        if (type == kGreenCar) {
            for (int i = 0; i < appDelegate.carObjectArrayList.size(); i++) {
                CarObject co = appDelegate.carObjectArrayList.get(i);
                if (co.getmStatus_int() == 95 || co.getmStatus_int() == 65 || co.getmStatus_int() == 71) {
                    // Don't add
                } else {
                    if (co.getmStatus_int() == 91 || co.getmStatus_int() == 93 || co.getmStatus_int() == 78 || co.getmStatus_int() == 79 ||
                            co.getmStatus_int() == 100 || co.getmStatus_int() == 68) {
                        //  Do Nothing
                    } else {
                        returnArray.add(co);
                    }
                }
            }
        }


        if (type == kBlackCar) {
            for (int i = 0; i < appDelegate.carObjectArrayList.size(); i++) {
                CarObject co = appDelegate.carObjectArrayList.get(i);
                if (co.getmStatus_int() == 91 || co.getmStatus_int() == 93 || co.getmStatus_int() == 78 || co.getmStatus_int() == 79 ||
                        co.getmStatus_int() == 100 || co.getmStatus_int() == 68) {
                    returnArray.add(co);
                }
            }
        }

        // Besides filtering, the favourite case rewrites the stored favourites to the ids found in
        // the current list. When no cars are loaded, this leaves the stored favourites empty.
        if (type == kLoveCar) {
            ArrayList<String> allPref = getStringArrayPref(this, "kSharedPreferencesFavoriteCar");
            ArrayList modifyArray = new ArrayList();

            for (int i = 0; i < appDelegate.carObjectArrayList.size(); i++) {
                CarObject co = appDelegate.carObjectArrayList.get(i);
                if (allPref.contains(co.mId)) {
                    returnArray.add(co);
                    // 3. remove無資料的favorite car id
                    modifyArray.add(co.mId);
                }
            }

            // 4. update sharePreference
            setStringArrayPref(this, "kSharedPreferencesFavoriteCar", modifyArray);
        }
        return returnArray;
    }

    /**
     * Uses the same filters and list order as findCarsWithStatus but returns licence strings and
     * leaves the stored favourites unchanged. The quick filter dialog relies on the two lists
     * matching index for index.
     */
    ArrayList getCarLicenseListWithStatus(int type) {
        ArrayList returnArray = new ArrayList();

        if (type == kRedCar) {
            for (int i = 0; i < appDelegate.carObjectArrayList.size(); i++) {
                CarObject co = appDelegate.carObjectArrayList.get(i);
                if (co.getmStatus_int() == 95 || co.getmStatus_int() == 65 || co.getmStatus_int() == 71) {
                    returnArray.add(co.mLincence);
                }
            }
        }

        if (type == kGreenCar) {
            for (int i = 0; i < appDelegate.carObjectArrayList.size(); i++) {
                CarObject co = appDelegate.carObjectArrayList.get(i);
                if (co.getmStatus_int() == 95 || co.getmStatus_int() == 65 || co.getmStatus_int() == 71) {
                    // Don't add
                } else {
                    if (co.getmStatus_int() == 91 || co.getmStatus_int() == 93 || co.getmStatus_int() == 78 || co.getmStatus_int() == 79 ||
                            co.getmStatus_int() == 100 || co.getmStatus_int() == 68) {
                        //  Do Nothing
                    } else {
                        returnArray.add(co.mLincence);
                    }
                }
            }
        }


        if (type == kBlackCar) {
            for (int i = 0; i < appDelegate.carObjectArrayList.size(); i++) {
                CarObject co = appDelegate.carObjectArrayList.get(i);
                if (co.getmStatus_int() == 91 || co.getmStatus_int() == 93 || co.getmStatus_int() == 78 || co.getmStatus_int() == 79 ||
                        co.getmStatus_int() == 100 || co.getmStatus_int() == 68) {
                    returnArray.add(co.mLincence);
                }
            }
        }

        if (type == kLoveCar) {
            ArrayList<String> allPref = getStringArrayPref(this, "kSharedPreferencesFavoriteCar");

            for (int i = 0; i < appDelegate.carObjectArrayList.size(); i++) {
                CarObject co = appDelegate.carObjectArrayList.get(i);
                if (allPref.contains(co.mId)) {
                    returnArray.add(co.mLincence);
                }
            }
        }

        return returnArray;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // get String data from Intent
            Bundle extras = data.getExtras();

            switch (requestCode) {
                case OnActivityResultCarSelection:
                    selectCarIdString = extras.getString("index");
                    //  get car index in appDelegate dataArray
                    Marker m = markerMap.get(selectCarIdString);
                    if (selectMarker != null) {
                        selectMarker.closeInfoWindow();
                    }
                    m.showInfoWindow();
                    mapView.getController().animateTo(m.getPosition());
                    selectMarker = m;
                    CustomPopWindow w = (CustomPopWindow) selectMarker.getInfoWindow();
                    titleTextView.setText(w.carObject.mLincence);
                    break;
                case OnActivityResultSearchDept:
                    String name = extras.getString("dept");
                    Log.e("dept", name);
                    for (int i = 0; i < deptChooseArrayList.size(); i++) {
                        Map a = deptChooseArrayList.get(i);
                        String dept = (String) a.get("dept");
                        String deptName = (String) a.get("dept_name");
                        // The match is made on the displayed name, because the search screen was
                        // given names only.
                        if (name.equals(deptName)) {
                            deptChooseText.setText(deptName);
                            appDelegate.mPref.edit().putString("kSharedPreferencesChooseDept", dept).commit();
                            deptFetchCarDataRequest();
                            closeDeptAnimation();
                        }
                    }
                    break;
            }
        }


    }

    /**
     * Adapter for the custom point picker. Groups are the key1 values in companyList order, and
     * children are the abbr strings stored under each key. Positions double as ids.
     */
    public class ExpandableListAdapter extends BaseExpandableListAdapter {

        private Context _context;
        private List<String> _listDataHeader; // header titles
        // child data in format of header title, child title
        private HashMap<String, List<String>> _listDataChild;

        public ExpandableListAdapter(Context context, List<String> listDataHeader, HashMap<String, List<String>> listChildData) {
            this._context = context;
            this._listDataHeader = listDataHeader;
            this._listDataChild = listChildData;
        }

        @Override
        public Object getChild(int groupPosition, int childPosititon) {
            // Every header in _listDataHeader needs a list in _listDataChild. reloadCustomPoint
            // adds both for each key in the same step.
            return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                    .get(childPosititon);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {

            final String childText = (String) getChild(groupPosition, childPosition);

            // Rows are recycled: a non-null convertView is reused, and only its text is set again.
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) this._context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.custom_point_list_item, null);
            }

            TextView txtListChild = (TextView) convertView
                    .findViewById(R.id.mainTextView);

            txtListChild.setText(childText);
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // The child count is the size of the abbr list stored under that group's key.
            return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                    .size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return this._listDataHeader.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return this._listDataHeader.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            String headerTitle = (String) getGroup(groupPosition);
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) this._context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.custom_point_list_header_item, null);
            }

            TextView txtViewTop = (TextView) convertView.findViewById(R.id.textView);
            // Group headers are bold so they stand apart from the point rows.
            txtViewTop.setTypeface(null, Typeface.BOLD);
            txtViewTop.setText(headerTitle);
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children must be selectable for the picker's onChildClick to receive taps.
            return true;
        }
    }

}
