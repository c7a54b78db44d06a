/*
 * Checks rules the screens depend on, mostly by calling private methods through reflection on
 * activities that are built but not set up. Model objects are filled from maps shaped like server
 * rows, so their parsing and defaults can be checked without a screen. A few tests run whole
 * screens against a changed fixture to see counters, favourites, time-range alerts and version
 * checks.
 */
package tw.selnevio.ixtator.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.com.ixtator.tcat.R;
import tw.jalnenex.CarObject;
import tw.jalnenex.CarTrackObject;
import tw.jalnenex.Dept;

/** The rules that the jobs rest on: answer checks, car and track objects, groups, icons, ranges. */
public class RulesTest extends FleetTest {

    /**
     * getDeclaredMethod searches only the runtime class itself, so the method must be declared
     * there and not inherited. Exceptions thrown inside arrive wrapped in
     * InvocationTargetException.
     */
    static Object call(Object target, String name, Class<?> type, Object arg) throws Exception {
        Method m = target.getClass().getDeclaredMethod(name, type);
        m.setAccessible(true);
        return m.invoke(target, arg);
    }

    /**
     * The activity is built without setup(), so only the answer check itself runs, with no
     * lifecycle or network.
     */
    static boolean verify(Class<? extends Activity> screen, String answer) throws Exception {
        return (Boolean) call(Robolectric.buildActivity(screen).get(), "verifyAccount", String.class, answer);
    }

    @Test
    public void answerChecksOfEachScreen() throws Exception {
        // MainActivity rejects a NoAnyUser prefix, HTML and an empty array, and accepts a
        // non-empty array. LoginActivity rejects a NoAnyUser reason and an empty array.
        // CarListActivity accepts an empty array but rejects NoAnyUser#.
        assertFalse(verify(MainActivity.class, "NoAnyUser:none"));
        assertFalse(verify(MainActivity.class, "  <html><body>error</body></html>"));
        assertFalse(verify(MainActivity.class, "[]"));
        assertTrue(verify(MainActivity.class, "[{\"CarID\":\"C001\"}]"));
        assertFalse(verify(LoginActivity.class, "[{\"reason\":\"NoAnyUser\"}]"));
        assertFalse(verify(LoginActivity.class, "[]"));
        assertTrue(verify(LoginActivity.class, "[{\"user_id\":\"u1\"}]"));
        assertFalse(verify(CarListActivity.class, "NoAnyUser#"));
        assertTrue(verify(CarListActivity.class, "[]"));
    }

    @Test
    public void shortDepartmentAnswersAreData() throws Exception {
        JSONObject data = data();
        data.getJSONArray("users").getJSONObject(0).put("favorites", new JSONArray().put("TC0102"));
        // One department row whose dept and dept2 projections are short answers. Those answers
        // must still be read as data.
        data.put("depts", new JSONArray().put(new JSONObject()
                .put("dept2_id", "B02").put("dept2_name", "中區").put("dept1_id", "A0201").put("dept1_name", "台中區")
                .put("dept", "TC0102").put("dept_name", "南屯所")));
        serve(data); // [{"dept":"TC0102","dept_name":"南屯所"}] and [{"dept2_id":"B02","dept2_name":"中區"}] are under 40 characters
        logIn("TC0102");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The chooser holds exactly the one favourite, and search offers its name.
        waitFor(() -> a.deptChooseArrayList.size() == 1);
        a.findViewById(R.id.search_image).performClick();
        assertEquals(Arrays.asList("南屯所"), started(a).getStringArrayListExtra("data"));

        MyFavoriteSetupView f = Robolectric.buildActivity(MyFavoriteSetupView.class).setup().get();
        android.widget.ListView favourites = f.findViewById(R.id.favo_list_view);
        android.widget.ListView depts = f.findViewById(R.id.dept_list_view);
        waitFor(() -> depts.getAdapter() != null && favourites.getAdapter() != null);
        // The favourites list shows the department name, and the department list shows its
        // second-level name.
        assertEquals("南屯所", ScreensTest.row(favourites, 0));
        assertEquals("中區", ScreensTest.row(depts, 0));
    }

    @Test
    public void carObjectFillsFromTheServersStrings() {
        // Every value is a String, the way the server sends it.
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("Status_int", "95");
        row.put("Speed", "12.5");
        // '#' in the time is turned into ':'.
        row.put("Time", "2026-03-05 12#30#05");
        // An empty or null coordinate becomes "0", the text "null" becomes "", and an absent
        // licence becomes "".
        row.put("X", "");
        row.put("Y", null);
        row.put("CAPTION", "null");
        CarObject car = new CarObject();
        // mCarKit is set to 52 beforehand, but the row has no matching key and the field comes
        // back as 0, so each call resets fields rather than keeping earlier values.
        car.mCarKit = 52;
        car.setCarObject(row);
        assertEquals("2026-03-05 12:30:05", car.mTime);
        assertEquals("0", car.mX);
        assertEquals("0", car.mY);
        assertEquals("", car.mCaption);
        assertEquals("", car.mLincence);
        assertEquals(95, car.mStatus_int);
        assertEquals(12.5f, car.mSpeed, 0f);
        assertEquals(0, car.mCarKit);

        // A Double Speed throws ClassCastException, so row values must be Strings.
        row.put("Speed", 12.5);
        try {
            car.setCarObject(row);
            fail();
        } catch (ClassCastException expected) {
        }
        // A missing Status_int or Speed falls back to 0, and CarID fills mId.
        row.remove("Status_int");
        row.remove("Speed");
        row.put("CarID", "C009");
        car.setCarObject(row);
        assertEquals(0, car.mStatus_int);
        assertEquals(0f, car.mSpeed, 0f);
        assertEquals("C009", car.mId);
    }

    @Test
    public void trackObjectReadsItsOwnKeysAndSortsBySpeedOnlyWhenAsked() {
        // The row holds both Direction and arrow, and both Status and STATUS. The track object
        // must read Direction and Status.
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("Status_int", "1");
        row.put("Speed", "30");
        row.put("Time", "2026-03-05 12:30:05");
        row.put("Direction", "↗");
        row.put("arrow", "↓");
        row.put("Status", "行駛中");
        row.put("STATUS", "熄火");
        CarTrackObject point = new CarTrackObject();
        point.setCarTrackObject(row);
        assertEquals("↗", point.mDirection);
        assertEquals("行駛中", point.mStatus);
        assertEquals("2026-03-05 12:30:05", point.mTime);

        // Comparison returns 0 until speed sorting is switched on. With direction 1, speed 30
        // against 50 gives -1, and direction -1 flips it to 1.
        CarObject faster = new CarObject();
        faster.mSpeed = 50;
        assertEquals(0, point.compareTo(faster));
        point.setIsSortBySpeed(true);
        point.setSortDirection(1);
        assertEquals(-1, point.compareTo(faster));
        point.setSortDirection(-1);
        assertEquals(1, point.compareTo(faster));
    }

    @Test
    public void departmentsSortByTheirFirstLevelName() {
        // Sorting follows mDept1_name alone: 台中營業區 comes before 台北營業區, and equal names compare as
        // 0.
        Dept b = new Dept();
        b.mDept1_name = "台北營業區";
        Dept a = new Dept();
        a.mDept1_name = "台中營業區";
        Dept same = new Dept();
        same.mDept1_name = "台中營業區";
        List<Dept> list = new ArrayList<Dept>(Arrays.asList(b, a));
        Collections.sort(list);
        assertEquals(Arrays.asList(a, b), list);
        assertEquals(0, a.compareTo(same));
    }

    @Test
    public void unknownStatusIsGreenAndMissingFavouritesArePruned() throws Exception {
        // C002 gets status 7 and C004 gets status 100. The counters then read 0, 3 and 2, and with
        // no first-group car the first moving car is focused.
        JSONObject data = data();
        JSONArray cars = data.getJSONArray("cars");
        cars.getJSONObject(1).put("Status_int", "7");
        cars.getJSONObject(3).put("Status_int", "100");
        serve(data);
        logIn("TC0101");
        // The stored favourites include C999, which has no car. After loading, only C001 remains,
        // both in the counter and in the preference.
        MainActivity.setStringArrayPref(org.robolectric.RuntimeEnvironment.getApplication(), "kSharedPreferencesFavoriteCar",
                new ArrayList<String>(Arrays.asList("C001", "C999")));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> a.markerMap.size() == 5 && a.selectMarker != null);
        assertEquals("0", ((TextView) a.findViewById(R.id.topText1)).getText().toString());
        assertEquals("3", ((TextView) a.findViewById(R.id.topText2)).getText().toString());
        assertEquals("2", ((TextView) a.findViewById(R.id.topText3)).getText().toString());
        assertEquals("1", ((TextView) a.findViewById(R.id.topText4)).getText().toString());
        assertEquals("[\"C001\"]", PreferenceManager.getDefaultSharedPreferences(a).getString("kSharedPreferencesFavoriteCar", ""));
        // no red car: the first moving one is focused
        assertEquals("KEA-1001", ((TextView) a.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void carIconNamesFollowStatusKitAndDirection() throws Exception {
        // With the activity only built, the icon choice depends on the car's id, status and
        // direction alone. A direction the code does not know still yields an icon for a car.
        MainActivity map = Robolectric.buildActivity(MainActivity.class).get();
        CarObject car = new CarObject();
        car.mId = "12AB";
        car.mStatus_int = 100;
        car.mDirection = "↘";
        assertEquals(R.drawable.sbb04, call(map, "getCarStatusImageID", CarObject.class, car));
        car.mId = "C001";
        car.mStatus_int = 71;
        car.mDirection = "?";
        assertEquals(R.drawable.r01, call(map, "getCarStatusImageID", CarObject.class, car));

        // The track screen maps ↖ to g08 but returns 0 for an unknown direction, meaning no icon.
        CarTrackActivity track = Robolectric.buildActivity(CarTrackActivity.class).get();
        CarTrackObject point = new CarTrackObject();
        point.mDirection = "↖";
        assertEquals(R.drawable.g08, call(track, "getCarStatusImageID", CarTrackObject.class, point));
        point.mDirection = "?";
        assertEquals(0, call(track, "getCarStatusImageID", CarTrackObject.class, point));
    }

    @Test
    public void trackRangeIsAcceptedFromZeroTo24Hours() throws Exception {
        serve(data());
        CarObject car = new CarObject();
        car.mId = "C003";
        CarTrackActivity a = Robolectric.buildActivity(CarTrackActivity.class, new Intent().putExtra("selectCar", car)).setup().get();
        // The cases are: exactly 24 hours, a zero-length range, 24 hours 40 minutes, an end before
        // the start, and a date written with slashes. The first two are accepted. The next two are
        // rejected with the range alert, and the slashed date is rejected without that alert.
        String[][] ranges = {{"2026-03-05", "10:00", "2026-03-06", "10:00"}, {"2026-03-05", "10:00", "2026-03-05", "10:00"},
                {"2026-03-05", "10:00", "2026-03-06", "10:40"}, {"2026-03-05", "10:00", "2026-03-05", "09:30"}, {"2026/03/05", "10:00", "2026-03-05", "11:00"}};
        boolean[] accepted = {true, true, false, false, false};
        boolean[] alerted = {false, false, true, true, false};
        for (int i = 0; i < ranges.length; i++) {
            a.sDateString = ranges[i][0];
            a.sTimeString = ranges[i][1];
            a.eDateString = ranges[i][2];
            a.eTimeString = ranges[i][3];
            // Dialogs are reset on each pass so that dialog() sees only this check's alert.
            org.robolectric.shadows.ShadowDialog.reset();
            assertEquals(accepted[i], a.checkInputDateTime());
            assertEquals(alerted[i], dialog("起迄區間超過24小時或格式錯誤，請重新操作！") != null);
        }
    }

    @Test
    public void versionWithoutDotsOffersNoUpdate() throws Exception {
        JSONObject data = data();
        // An app version with no dots still lets the announcement show, but no update prompt is
        // offered.
        data.getJSONArray("versions").getJSONObject(0).put("app_ver", "11037");
        data.put("announcement", "公告內容");
        serve(data);
        Robolectric.buildActivity(LoginActivity.class).setup();
        waitFor(() -> dialog("公告內容") != null);
        assertNull(dialog("偵測到新的App版本，是否前往下載？"));
    }
}
