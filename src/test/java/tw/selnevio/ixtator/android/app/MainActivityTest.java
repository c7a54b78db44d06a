/*
 * Robolectric tests that drive the main map screen against the JSON fixture served through
 * FleetTest. Each test serves a fixture, logs into a department and builds MainActivity through a
 * controller kept for later lifecycle calls. Because loads finish asynchronously, tests poll with
 * waitFor instead of asserting at once. Tests then change the fixture inside a block synchronized
 * on server.data and trigger a reload button, the timer task, a resume or a result. This checks
 * that markers, counters, info windows, the department chooser, dialogs and started intents all
 * follow the new data.
 */
package tw.selnevio.ixtator.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.bonuspack.overlays.Polygon;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

import tw.com.ixtator.tcat.R;
import tw.jalnenex.CarObject;

public class MainActivityTest extends FleetTest {

    /**
     * Kept in a field so a test can later call pause, resume, stop or destroy on the same activity
     * it opened.
     */
    ActivityController<MainActivity> controller;

    /**
     * Logs in before building, because setup() runs create, start and resume in one go and the
     * login state must already exist then; returns the live activity.
     */
    MainActivity open(String dept, Intent intent) throws Exception {
        logIn(dept);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * The cast means an id that names a view other than a TextView fails with ClassCastException.
     */
    static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Marker has no getter used here for its icon, so reflection reads the private mIcon field.
     * The drawable's Robolectric shadow then reports the resource id it was created from, which
     * tests compare with R.drawable constants.
     */
    static int iconOf(Marker marker) throws Exception {
        Field icon = Marker.class.getDeclaredField("mIcon");
        icon.setAccessible(true);
        return shadowOf((Drawable) icon.get(marker)).getCreatedFromResId();
    }

    @Test
    public void carsOfTheDepartmentBecomeMarkersAndCounters() throws Exception {
        serve(data());
        MainActivity a = open("TC0101", new Intent());
        // Both conditions are needed: the five markers and the title text can appear at different
        // moments, and asserting after only one of them would race.
        waitFor(() -> a.markerMap.size() == 5 && text(a, R.id.title_text).length() > 0);

        assertEquals(R.drawable.r03, iconOf(a.markerMap.get("C002")));
        assertEquals(R.drawable.sbg07, iconOf(a.markerMap.get("1205")));
        assertEquals(24.1648, a.markerMap.get("C001").getPosition().getLatitude(), 1e-6);
        // The four counters for the default fixture read 2, 2, 1 and 0. topText4 counts favourite
        // cars, which start empty here.
        assertEquals("2", text(a, R.id.topText1));
        assertEquals("2", text(a, R.id.topText2));
        assertEquals("1", text(a, R.id.topText3));
        assertEquals("0", text(a, R.id.topText4));
        // C002 is the car focused on first, so its licence becomes the title and its info window
        // is already open.
        assertEquals("KEB-2002", text(a, R.id.title_text));
        assertTrue(a.markerMap.get("C002").getInfoWindow().isOpen());
    }

    @Test
    public void noCarsCentresTheDefaultPoint() throws Exception {
        JSONObject data = data();
        // Adding TP0201 to the user's favourites gives the chooser a third entry. That entry is
        // picked by position 2 below and has no cars.
        data.getJSONArray("users").getJSONObject(0).getJSONArray("favorites").put("TP0201");
        serve(data);
        MainActivity a = open("TC0101", new Intent());
        waitFor(() -> a.markerMap.size() == 5 && a.selectMarker != null && a.deptChooseList.getAdapter() != null);
        Marker before = a.selectMarker;
        a.deptChooseList.performItemClick(null, 2, 2);
        // With no cars the map falls back to a fixed centre, 24.178358, 120.649739, checked to
        // within 0.001 degrees.
        waitFor(() -> Math.abs(a.mapView.getMapCenter().getLatitude() - 24.178358) < 1e-3);
        assertEquals(120.649739, a.mapView.getMapCenter().getLongitude(), 1e-3);
        assertEquals("0", text(a, R.id.topText1));
        // The title is cleared rather than left on the previous department's car.
        assertEquals("", text(a, R.id.title_text));
        // Pressing focus with no cars must not reopen the window of the marker that was selected
        // before the switch.
        a.findViewById(R.id.imageButton_focus).performClick();
        assertFalse(before.getInfoWindow().isOpen());
        // An empty department must not be reported with the network-failure dialog.
        assertNull(dialog("網路連線失敗，請重新操作一次！"));
    }

    @Test
    public void reloadAndTimerKeepTheOpenCarWindow() throws Exception {
        serve(data());
        MainActivity a = open("TC0101", new Intent());
        waitFor(() -> a.markerMap.size() == 5 && a.selectMarker != null);
        // The fixture is changed only while holding server.data's monitor, so the write cannot
        // interleave with other code that locks the same object.
        synchronized (server.data) {
            server.data.getJSONArray("cars").getJSONObject(1).put("Y", "24.2002");
        }
        a.findViewById(R.id.imageButton_reload).performClick();
        // The latitude string "24.2002" is parsed to a double and compared exactly, which works
        // because the same literal is parsed on both sides.
        waitFor(() -> a.markerMap.get("C002").getPosition().getLatitude() == 24.2002);
        assertTrue(a.selectMarker.getInfoWindow().isOpen());
        // After markers are rebuilt, the open window must still hold the same car, as read from
        // its CustomPopWindow's carObject.
        assertEquals("KEB-2002", ((MainActivity.CustomPopWindow) a.selectMarker.getInfoWindow()).carObject.mLincence);

        synchronized (server.data) {
            server.data.getJSONArray("cars").getJSONObject(1).put("Y", "24.3003");
        }
        // The periodic refresh is run directly rather than waiting for the timer. Unlike a manual
        // reload, it must leave the loading dialog hidden.
        a.timerTask.run();
        waitFor(() -> a.markerMap.get("C002").getPosition().getLatitude() == 24.3003);
        assertTrue(a.selectMarker.getInfoWindow().isOpen());
        assertFalse(a.loadingDialog.isShowing());

        synchronized (server.data) {
            // An empty cars array must clear every marker and set the first counter back to "0".
            server.data.put("cars", new JSONArray());
        }
        a.findViewById(R.id.imageButton_reload).performClick();
        waitFor(() -> a.markerMap.isEmpty() && text(a, R.id.topText1).equals("0"));
    }

    /**
     * Common start for later tests: the default fixture in department TC0101, with five markers, a
     * focused marker and a filled chooser list ready.
     */
    MainActivity openWithCars() throws Exception {
        serve(data());
        MainActivity a = open("TC0101", new Intent());
        waitFor(() -> a.markerMap.size() == 5 && a.selectMarker != null && !a.deptChooseArrayList.isEmpty());
        return a;
    }

    /**
     * Projects the marker's position to screen pixels and sends an ACTION_UP 5 pixels above that
     * point. The assertion requires the marker to consume the tap.
     */
    static void tap(MainActivity a, Marker m) {
        Point p = a.mapView.getProjection().toPixels(m.getPosition(), null);
        assertTrue(m.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y - 5, 0), a.mapView));
    }

    /**
     * Returns the department stored under kSharedPreferencesChooseDept, or "" when none has been
     * stored.
     */
    static String chosenDept(MainActivity a) {
        return a.appDelegate.mPref.getString(BaseActivity.kSharedPreferencesChooseDept, "");
    }

    @Test
    public void quickSelectListsAGroupAndFocusesThePickedCar() throws Exception {
        MainActivity a = openWithCars();
        // topButton1 lists the cars of the first group by licence: C002 and C004 in the default
        // fixture.
        a.findViewById(R.id.topButton1).performClick();
        android.app.AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[]{"KEB-2002", "KED-4004"}, shadowOf(list).getItems());
        // The timer changes C002's Status_int to 1 while the list is open, so the counter drops to
        // 1. Picking index 1 of the open list must still focus C004.
        synchronized (server.data) {
            server.data.getJSONArray("cars").getJSONObject(1).put("Status_int", "1");
        }
        a.timerTask.run();
        waitFor(() -> text(a, R.id.topText1).equals("1"));
        shadowOf(list).clickOnItem(1);
        idle();
        assertSame(a.markerMap.get("C004"), a.selectMarker);
        assertTrue(a.selectMarker.getInfoWindow().isOpen());
        assertEquals("KED-4004", text(a, R.id.title_text));

        a.findViewById(R.id.topButton1).performClick();
        android.app.AlertDialog red = ShadowAlertDialog.getLatestAlertDialog();
        synchronized (server.data) {
            // Index 3 of the cars array is C004. After the timer refresh, the reopened list's only
            // item points at a car without a marker.
            server.data.getJSONArray("cars").remove(3);
        }
        a.timerTask.run();
        waitFor(() -> !a.markerMap.containsKey("C004"));
        shadowOf(red).clickOnItem(0); // the car that the reload dropped opens nothing
        idle();
        assertFalse(red.isShowing());

        // The shadow is reset so that the null check sees only dialogs from the next click. With
        // no favourites, topButton4 opens nothing.
        ShadowAlertDialog.reset();
        a.findViewById(R.id.topButton4).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void carWindowShowsTheCarAndItsButtonsWork() throws Exception {
        MainActivity a = openWithCars();
        // Tapping C001 fills the shared info-window views and makes its licence the title.
        tap(a, a.markerMap.get("C001"));
        assertEquals("KEA-1001", text(a, R.id.title_text));
        assertEquals("KEA-1001", text(a, R.id.window_license_textview));
        assertEquals("台中市西屯區台灣大道三段", text(a, R.id.window_address_textView));
        // Only the time's shape is checked, and its seconds must read 00.
        assertTrue(text(a, R.id.window_time_textView).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:00"));
        assertEquals("42 km/h", text(a, R.id.window_speed_textView));
        assertEquals("行駛中", text(a, R.id.window_status_textview));
        // The driver field shows the driver's name and ID on two lines. The temperature field
        // joins the two compartment readings with a newline.
        assertEquals("陳志明\nT1001", text(a, R.id.window_driver_textView));
        assertEquals("冷藏: 3.5\n冷凍: -18.2", text(a, R.id.window_temp_textView));

        // The favourite button toggles. The first click adds C001 to the counter and to the
        // preference as a JSON array string, and the second click removes it again.
        a.findViewById(R.id.window_favo_button).performClick();
        assertEquals("1", text(a, R.id.topText4));
        assertEquals("[\"C001\"]", PreferenceManager.getDefaultSharedPreferences(a).getString("kSharedPreferencesFavoriteCar", ""));
        a.findViewById(R.id.window_favo_button).performClick();
        assertEquals("0", text(a, R.id.topText4));

        // The track and DVR buttons both pass the whole CarObject as the Serializable extra
        // "selectCar"; the test checks its mId.
        a.findViewById(R.id.window_track_button).performClick();
        Intent track = started(a);
        assertEquals(CarTrackActivity.class.getName(), track.getComponent().getClassName());
        assertEquals("C001", ((CarObject) track.getSerializableExtra("selectCar")).mId);
        a.findViewById(R.id.window_dvr_button).performClick();
        Intent dvr = started(a);
        assertEquals(DvrListActivity.class.getName(), dvr.getComponent().getClassName());
        assertEquals("C001", ((CarObject) dvr.getSerializableExtra("selectCar")).mId);

        // Navigation asks first. In this dialog it is the negative button that goes ahead.
        a.findViewById(R.id.navi_imageView).performClick();
        android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("請問是否啟動導航功能？", shadowOf(ask).getMessage());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent navigation = started(a);
        // The URI carries the car's latitude and longitude, and the intent names the maps app
        // package explicitly.
        assertEquals(Uri.parse("google.navigation:q=24.1648,120.6423"), navigation.getData());
        assertEquals("com.google.android.apps.maps", navigation.getPackage());
    }

    @Test
    public void chooserReplacesAMissingDepartmentAndReloadsTheChosenOne() throws Exception {
        serve(data());
        // TP0201 is not in the chooser, so the screen replaces it with the first listed
        // department, TC0101, and loads its five cars.
        MainActivity a = open("TP0201", new Intent());
        waitFor(() -> chosenDept(a).equals("TC0101") && a.markerMap.size() == 5);
        ListView list = a.deptChooseList;
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("台中市南屯營業所", list.getAdapter().getItem(1));

        // Picking position 1 stores TC0102, reloads, and leaves only that department's car C006.
        list.performItemClick(null, 1, 1);
        waitFor(() -> a.markerMap.size() == 1 && a.markerMap.containsKey("C006"));
        assertEquals("TC0102", chosenDept(a));
        assertEquals("台中市南屯營業所", text(a, R.id.dept_choose_text));

        // Expanding waits for the loading dialog to close too, because the check that follows
        // depends on it being gone.
        a.deptExpandImage.performClick();
        waitFor(() -> a.isDeptChooseViewShow && !a.loadingDialog.isShowing());
        // When open, the chooser's bottom edge lines up with topLayout's bottom, so its y equals
        // topLayout height minus its own height, within half a pixel.
        float open = a.topLayout.getHeight() - a.deptChooseView.getHeight();
        assertEquals(open, a.deptChooseView.getY(), 0.5f);
        a.onWindowFocusChanged(true); // the loading dialog has gone: the chooser stays open
        assertEquals(open, a.deptChooseView.getY(), 0.5f);
    }

    @Test
    public void searchedDepartmentIsChosenAndReloaded() throws Exception {
        MainActivity a = openWithCars();
        // Search starts a screen whose "data" extra holds the chooser's department names in order.
        a.findViewById(R.id.search_image).performClick();
        Intent search = started(a);
        assertEquals(Arrays.asList("台中市西屯營業所", "台中市南屯營業所"), search.getStringArrayListExtra("data"));

        // The search screen is built from the very intent that was started. Typing the filter
        // leaves one match, and tapping it returns RESULT_OK with that name under "dept".
        SearchListActivity s = Robolectric.buildActivity(SearchListActivity.class, search).setup().get();
        ((EditText) s.findViewById(R.id.search_edit_text)).setText("南屯");
        ListView list = s.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        assertEquals("台中市南屯營業所", shadowOf(s).getResultIntent().getStringExtra("dept"));

        // The result is fed back by hand. The name is mapped to its department code, stored, and
        // that department's single car is loaded.
        shadowOf(a).receiveResult(search, Activity.RESULT_OK, shadowOf(s).getResultIntent());
        waitFor(() -> a.markerMap.size() == 1 && a.markerMap.containsKey("C006"));
        assertEquals("TC0102", chosenDept(a));
    }

    @Test
    public void customPointIsPinnedWithItsRegion() throws Exception {
        MainActivity a = openWithCars();
        // The point dialog groups the fixture's points. The first group's first child is 西屯集貨站.
        a.findViewById(R.id.point_list_button).performClick();
        waitFor(() -> a.customPointDialog != null && a.customPointDialog.isShowing());
        ExpandableListView list = a.customPointDialog.findViewById(R.id.listView);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals("集貨站", list.getExpandableListAdapter().getGroup(0));
        assertEquals("西屯集貨站", list.getExpandableListAdapter().getChild(0, 0));
        list.expandGroup(0);
        // Once group 0 is expanded, flat position 1 is its first child. Picking a point that has a
        // region adds a Polygon as well as the pin marker.
        list.performItemClick(null, 1, 0);
        waitFor(() -> a.mapView.getOverlays().stream().anyMatch(o -> o instanceof Polygon));
        assertTrue(a.mapView.getOverlays().contains(a.selectPointMarker));
        tap(a, a.selectPointMarker);
        // The pin's window shows the point's name and, on a second line, its city and district.
        assertNotNull(viewWithText(a.mapView, "西屯集貨站\n台中市-西屯區"));

        // With the served points emptied, the reopened dialog must still list two groups, as the
        // assertion below requires.
        synchronized (server.data) {
            server.data.put("points", new JSONArray());
        }
        a.findViewById(R.id.point_list_button).performClick();
        idle();
        ExpandableListView again = a.customPointDialog.findViewById(R.id.listView);
        assertEquals(2, again.getExpandableListAdapter().getGroupCount());
        again.expandGroup(1);
        // After group 1 is expanded, flat position 2 selects a point with no region. The pin moves
        // to latitude 24.1498 and no Polygon remains on the map.
        again.performItemClick(null, 2, 0);
        assertEquals(24.1498, a.selectPointMarker.getPosition().getLatitude(), 1e-6);
        assertFalse(a.mapView.getOverlays().stream().anyMatch(o -> o instanceof Polygon));

        // Storing TC0102 directly, without a reload, makes the next point request answer with
        // nothing, which shows the no-data dialog.
        a.appDelegate.mPref.edit().putString(BaseActivity.kSharedPreferencesChooseDept, "TC0102").commit();
        a.findViewById(R.id.point_list_button).performClick();
        waitFor(() -> dialog("無資料") != null);
    }

    /**
     * Depth-first search for the first TextView whose whole text equals the given string, or null
     * if there is none. It is used to find info-window contents under the map view.
     */
    static View viewWithText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void unreadBadgeFollowsTheServerOnResume() throws Exception {
        // The clock is set before the screen opens so the unread count is fetched for that time.
        clockAt(30); // the last hour began yesterday
        MainActivity a = openWithCars();
        // One unread message shows the badge with "1". Marking that message read and resuming must
        // hide the badge, so resume fetches the count again.
        waitFor(() -> a.menu_tv_fcm.getVisibility() == View.VISIBLE);
        assertEquals("1", a.menu_tv_fcm.getText().toString());
        synchronized (server.data) {
            server.data.getJSONArray("messages").getJSONObject(0).put("read", true);
        }
        controller.pause().resume();
        waitFor(() -> a.menu_tv_fcm.getVisibility() == View.GONE);
    }

    @Test
    public void menuSlidesAndOpensEachScreen() throws Exception {
        MainActivity a = openWithCars();
        // The first click slides topLayout right by half the screen width, and the second slides
        // it back to 0.
        a.findViewById(R.id.menu_list_button).performClick();
        waitFor(() -> a.topLayout.getX() == a.appDelegate.deviceScreenWidth / 2);
        a.findViewById(R.id.menu_list_button).performClick();
        waitFor(() -> a.topLayout.getX() == 0);

        // The two arrays are paired by index. Each click must start exactly the screen at the same
        // index.
        int[] buttons = {R.id.menu_button_push_list, R.id.menu_button_setting, R.id.menu_button3a, R.id.menu_button3b,
                R.id.menu_button3c, R.id.menu_button2};
        Class<?>[] screens = {PushListActivity.class, SettingActivity.class, TcatTempView.class, TcatRegionView.class,
                MyFavoriteSetupView.class, CarListActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            a.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), started(a).getComponent().getClassName());
        }

        // Logout asks first, and again the negative button confirms. The login screen is started
        // with login_flag "false" and this activity finishes.
        a.findViewById(R.id.menu_button4).performClick();
        android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("請問是否確定登出？", shadowOf(ask).getMessage());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent login = started(a);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("false", login.getStringExtra("login_flag"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void locationFixPlacesTheUserMarker() throws Exception {
        // The location permission is granted before the screen is built, so the screen can
        // register for updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity a = openWithCars();
        a.findViewById(R.id.imageButton_user_location).performClick();
        // Before any fix arrives, the button only shows a toast.
        assertEquals("GPS not ready !", ShadowToast.getTextOfLatestToast());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.0478);
        fix.setLongitude(121.517);
        fix.setTime(System.currentTimeMillis());
        // The simulated fix goes through the shadow LocationManager. After idling, the user marker
        // is on the map.
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
        assertTrue(a.mapView.getOverlays().contains(a.userLocationMarker));

        // With a fix present, the button centres on it and opens a window showing the coordinates.
        a.findViewById(R.id.imageButton_user_location).performClick();
        waitFor(() -> Math.abs(a.mapView.getMapCenter().getLatitude() - 25.0478) < 1e-3);
        assertNotNull(viewWithText(a.mapView, "目前位置 : \n25.0478 , 121.517"));

        // Tearing down the activity must leave no location listeners registered.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(a.locationManager).getRequestLocationUpdateListeners().isEmpty());
    }

    @Test
    public void floatingControlsHideShowAndFocus() throws Exception {
        MainActivity a = openWithCars();
        View group = a.findViewById(R.id.top_button_container);
        // The close button scales the top buttons and the reload button to 0, and a second press
        // scales them back to 1.
        a.findViewById(R.id.imageButton_close).performClick();
        waitFor(() -> group.getScaleX() == 0f && a.findViewById(R.id.imageButton_reload).getScaleX() == 0f);
        a.findViewById(R.id.imageButton_close).performClick();
        waitFor(() -> group.getScaleX() == 1f && a.findViewById(R.id.imageButton_reload).getScaleX() == 1f);

        // Moving the map away and closing the window shows that focus both recentres on the
        // selected car's latitude 24.1702 and reopens its window.
        a.mapView.getController().setCenter(new GeoPoint(25.0, 121.5));
        a.selectMarker.closeInfoWindow();
        a.findViewById(R.id.imageButton_focus).performClick();
        waitFor(() -> {
            a.mapView.computeScroll(); // a drawn frame moves the map
            return Math.abs(a.mapView.getMapCenter().getLatitude() - 24.1702) < 1e-3;
        });
        assertTrue(a.selectMarker.getInfoWindow().isOpen());
    }

    @Test
    public void pushedCarIsFocused() throws Exception {
        serve(data());
        // The pushed car id overrides the default focus, so C003 is selected instead of C002.
        MainActivity a = open("TC0101", new Intent().putExtra("FCM_CAR_ID", "C003").putExtra("FCM_BODY", "KEC-3003 熄火"));
        waitFor(() -> a.markerMap.size() == 5 && a.selectMarker != null);
        assertSame(a.markerMap.get("C003"), a.selectMarker);
        assertEquals("KEC-3003", text(a, R.id.title_text));
    }

    @Test
    public void pushedCarOrDepartmentOutsideTheListIsNoticed() throws Exception {
        serve(data());
        // The pushed car is not in the department and the pushed department is not watched. Each
        // case produces a dialog prefixed with FCM_BODY, and the default focus on C002 stays.
        MainActivity a = open("TC0101", new Intent().putExtra("FCM_CAR_ID", "C999").putExtra("FCM_BODY", "KEZ-9999 超速")
                .putExtra("FCM_DEPT", "TP0201"));
        waitFor(() -> dialog("KEZ-9999 超速，此營業所內，查無此車牌") != null
                && dialog("KEZ-9999 超速，此車未在您目前監控的營業所內，請至【我的最愛】增加此營業所進行監看。") != null);
        assertSame(a.markerMap.get("C002"), a.selectMarker);
    }

    @Test
    public void pushedWatchedDepartmentBecomesTheChosenOne() throws Exception {
        serve(data());
        // The pushed department is in the chooser, so it becomes the stored one. The pushed car is
        // then found there, and the not-found dialog must not appear.
        MainActivity a = open("TC0101", new Intent().putExtra("FCM_DEPT", "TC0102").putExtra("FCM_BODY", "KEF-6006 超速")
                .putExtra("FCM_CAR_ID", "C006"));
        waitFor(() -> a.markerMap.size() == 1 && a.selectMarker == a.markerMap.get("C006"));
        assertEquals("TC0102", chosenDept(a));
        assertEquals("KEF-6006", text(a, R.id.title_text));
        assertNull(dialog("KEF-6006 超速，此營業所內，查無此車牌"));

        // After the user picks TC0101, a resume rebuilds the chooser list, seen as a new list
        // object, yet keeps TC0101. The pushed department is not applied a second time.
        a.deptChooseList.performItemClick(null, 0, 0);
        waitFor(() -> a.markerMap.size() == 5);
        Object list = a.deptChooseArrayList;
        controller.pause().resume();
        waitFor(() -> a.deptChooseArrayList != list);
        assertEquals("TC0101", chosenDept(a));
    }
}
