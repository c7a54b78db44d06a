/*
 * Base of the app's Robolectric tests. data() fills the JSON in DATA with current times, serve
 * starts a FleetServer on it for one test, and stopServer stops that server after each test and
 * restores the default time zone. The other helpers drive the main looper until a condition holds,
 * find a showing dialog by its message, and read the activities a screen started. A test must call
 * serve before opening a screen that fetches from the server.
 */
package tw.selnevio.ixtator.android.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import fleetstub.FleetServer;
import tw.jalnenex.MyAppApplication;

/**
 * Base of the app's tests: the stand-in fleet server with data the test makes, a logged-in user,
 * and waiting until the server's answers have reached the screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FleetTest {

    /** User u1 / pw1234 of TCat, watching TC0101 (five cars, two custom points) and TC0102 (one car). */
    static final String DATA = """
        {"versions": [{"app_name": "tcat", "app_ver": "1.1.0.3.6", "app_url": "http://fleet.example/tcat.apk"}],
         "announcement": "",
         "users": [{"su_no": "TCat", "user_id": "u1", "user_pwd": "pw1234", "token": "", "is_push": true,
           "favorites": ["TC0101", "TC0102"],
           "car_items": [{"Item_name": "STATUS", "Item_Title": "狀態"}, {"Item_name": "DT", "Item_Title": "時間"},
                         {"Item_name": "compressor", "Item_Title": "壓縮機"}]}],
         "depts": [
           {"dept2_id": "B02", "dept2_name": "中區業部", "dept1_id": "A0201", "dept1_name": "台中營業區", "dept": "TC0101", "dept_name": "台中市西屯營業所"},
           {"dept2_id": "B02", "dept2_name": "中區業部", "dept1_id": "A0201", "dept1_name": "台中營業區", "dept": "TC0102", "dept_name": "台中市南屯營業所"},
           {"dept2_id": "B01", "dept2_name": "北區業部", "dept1_id": "A0101", "dept1_name": "台北營業區", "dept": "TP0201", "dept_name": "台北市中山營業所"}],
         "cars": [
           {"CarID": "C001", "dept": "TC0101", "Lincence": "KEA-1001", "Status_int": "1", "STATUS": "行駛中", "Speed": "42.9", "gps_time": "$T0", "X": "120.6423", "Y": "24.1648", "CAPTION": "台中市西屯區台灣大道三段", "arrow": "↗", "IP": "dvr1001.example", "drivername": "陳志明", "_emp_name": "陳志明", "_emp_id": "T1001", "temperature": "3.5", "temperature1": "-18.2", "compressor": true},
           {"CarID": "C002", "dept": "TC0101", "Lincence": "KEB-2002", "Status_int": "95", "STATUS": "超速", "Speed": "76", "gps_time": "$T0", "X": "120.6512", "Y": "24.1702", "CAPTION": "台中市西屯區中港路", "arrow": "→", "IP": "dvr2002.example", "_emp_name": "林美華", "_emp_id": "", "temperature": "4.0", "temperature1": "-17.0", "compressor": false},
           {"CarID": "C003", "dept": "TC0101", "Lincence": "KEC-3003", "Status_int": "91", "STATUS": "熄火", "Speed": "0", "gps_time": "$T0", "X": "120.6301", "Y": "24.1599", "CAPTION": "台中市西屯區工業區一路", "arrow": "↑", "_emp_name": "", "_emp_id": "", "compressor": false},
           {"CarID": "C004", "dept": "TC0101", "Lincence": "KED-4004", "Status_int": "65", "STATUS": "急煞", "Speed": "12", "gps_time": "$T0", "X": "120.6601", "Y": "24.1801", "CAPTION": "台中市北屯區崇德路", "arrow": "↙", "_emp_name": "", "_emp_id": "", "compressor": false},
           {"CarID": "1205", "dept": "TC0101", "Lincence": "KEE-5005", "Status_int": "0", "STATUS": "怠速", "Speed": "0", "gps_time": "$T0", "X": "120.6201", "Y": "24.1501", "CAPTION": "台中市南屯區公益路", "arrow": "←", "_emp_name": "", "_emp_id": "", "compressor": false},
           {"CarID": "C006", "dept": "TC0102", "Lincence": "KEF-6006", "Status_int": "1", "STATUS": "行駛中", "Speed": "55", "gps_time": "$T0", "X": "120.6101", "Y": "24.1401", "CAPTION": "台中市南屯區五權西路", "arrow": "↓", "_emp_name": "", "_emp_id": "", "compressor": false}],
         "tracks": {"C001": [
           {"time": "$T2", "Status_int": "1", "Status": "行駛中", "Speed": "30", "Direction": "↑", "X": "120.6401", "Y": "24.1601", "CAPTION": "台中市西屯區福科路"},
           {"time": "$T1", "Status_int": "95", "Status": "超速", "Speed": "81", "Direction": "→", "X": "120.6412", "Y": "24.1625", "CAPTION": "台中市西屯區西屯路"},
           {"time": "$T0", "Status_int": "1", "Status": "行駛中", "Speed": "42", "Direction": "↗", "X": "120.6423", "Y": "24.1648", "CAPTION": "台中市西屯區台灣大道三段"}]},
         "points": [
           {"seq": 1, "su_no": "TCat", "dept": "TC0101", "key1": "集貨站", "abbr": "西屯集貨站", "city": "台中市", "town": "西屯區", "WgsX": "120.6405", "WgsY": "24.1702",
            "region": [{"WgsX": "120.6395", "WgsY": "24.1710"}, {"WgsX": "120.6416", "WgsY": "24.1710"}, {"WgsX": "120.6416", "WgsY": "24.1694"}]},
           {"seq": 2, "su_no": "TCat", "dept": "TC0101", "key1": "客戶", "abbr": "好市多台中店", "city": "台中市", "town": "南屯區", "WgsX": "120.6298", "WgsY": "24.1498", "region": []}],
         "messages": [{"user_id": "u1", "date": "$T0", "msg": "KEB-2002 超速行駛", "read": false},
                      {"user_id": "u1", "date": "2020-01-01 08:00:00", "msg": "KEC-3003 熄火", "read": false}]}
        """;

    /**
     * Null until serve is called; stopServer checks for that, so tests without a server are fine.
     */
    FleetServer server;

    /**
     * Captured when the class loads, before any clockAt call, so stopServer can put back the real
     * zone.
     */
    static final TimeZone ZONE = TimeZone.getDefault();

    /** The data above, its times now and one and two minutes ago (never before today). */
    static JSONObject data() throws Exception {
        // Seconds are zeroed, so the times read like "HH:mm:00". $T0 is now, $T1 one minute
        // earlier and $T2 two minutes earlier. A time that falls on the previous day is replaced
        // by now; at 00:01, for example, $T2 would be 23:59 of the day before and becomes 00:01
        // instead.
        Calendar now = Calendar.getInstance();
        now.set(Calendar.SECOND, 0);
        String s = DATA;
        for (int m = 0; m < 3; m++) {
            Calendar t = (Calendar) now.clone();
            t.add(Calendar.MINUTE, -m);
            if (t.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) t = now;
            // The formatter uses the current default time zone, so after clockAt the times are
            // written in the shifted zone.
            s = s.replace("$T" + m, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(t.getTime()));
        }
        return new JSONObject(s);
    }

    void serve(JSONObject data) throws Exception {
        server = FleetServer.start(data);
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
        // Always restored, even when the test never changed it, so a shifted clock cannot leak
        // into later tests.
        TimeZone.setDefault(ZONE);
    }

    /** Moves the default time zone so that the local time now is this many minutes past midnight. */
    static void clockAt(int minutes) {
        // The shift is the wanted minute of the day minus the current UTC minute of the day,
        // wrapped into the range -720 to 719. Wanting 30 at 10:00 UTC (minute 600): 30 - 600 + 720
        // = 150, floorMod 150, minus 720 gives -570, which is GMT-09:30, and 10:00 minus 9:30 is
        // 00:30.
        int offset = Math.floorMod(minutes - (int) (Instant.now().getEpochSecond() / 60 % 1440) + 720, 1440) - 720;
        // Builds a custom ID such as "GMT-09:30", which TimeZone.getTimeZone understands.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }

    /** The launcher activity resolved from the manifest, opened as the home screen opens it. */
    static Activity launch() throws Exception {
        // Takes the first MAIN/LAUNCHER activity of the app's package; get(0) throws if the
        // manifest declares none.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("tw.com.ixtator.tcat");
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        return Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), main).setup().get();
    }

    /** Stores the account and company that a login stores, and the chosen department. */
    static void logIn(String dept) {
        // Writes straight into the application's preferences; commit is synchronous, so a screen
        // opened next reads these values.
        MyAppApplication.getInstance().mPref.edit().putString(BaseActivity.kSharedPreferencesUserDataAccount, "u1")
                .putString(BaseActivity.kSharedPreferencesUserDataCompany, "TCat")
                .putString(BaseActivity.kSharedPreferencesChooseDept, dept).commit();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock and animations too, until the condition holds, failing after 10 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round advances the main looper's clock by 20 ms, which runs delayed messages and
        // animations, then checks the condition, then sleeps 20 ms of real time so that network
        // threads can progress. The condition is checked before the deadline, so a condition that
        // holds on the last round still passes.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    /** The shown dialog with this message, or null. */
    static Dialog dialog(String message) {
        // Matches the text of android.R.id.message exactly; dialogs without that view, and
        // dismissed ones, never match.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView text = d.findViewById(android.R.id.message);
            if (d.isShowing() && text != null && text.getText().toString().equals(message)) return d;
        }
        return null;
    }

    /** The next activity that the screen started, leaving out permission requests; null if none. */
    static Intent started(Activity activity) {
        // Each call consumes the intents it reads, so a second call returns the next started
        // activity. Permission requests are recorded as started activities with this action and
        // are skipped.
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()));
        return intent;
    }
}
