/*
 * Tests the login screen against the fleet server: the version label and location permission
 * request at launch, the update offer when the server lists a newer version, the announcement, a
 * login that stores the account and forwards push extras to MainActivity, refused logins,
 * automatic login and its suppression, and the download-complete broadcast that opens the
 * installer.
 */
package tw.selnevio.ixtator.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import tw.com.ixtator.tcat.MyFirebaseMessagingService;
import tw.com.ixtator.tcat.R;
import tw.jalnenex.MyAppApplication;

public class LoginActivityTest extends FleetTest {

    /**
     * setup() takes the activity through create, start and resume with the given intent, but does
     * not wait for server answers.
     */
    static LoginActivity open(Intent intent) {
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    static void type(Activity activity, String account, String password) {
        ((EditText) activity.findViewById(R.id.txt_account)).setText(account);
        ((EditText) activity.findViewById(R.id.txt_password)).setText(password);
    }

    /**
     * The preferences file the app's keys are read from here, looked up by its name; the keys used
     * below are given as literal strings.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("kSharedPreferencesUserData", Context.MODE_PRIVATE);
    }

    @Test
    public void launcherOpensWithVersionAndAsksPermissions() throws Exception {
        serve(data());
        // Opens whatever the manifest marks as launcher, so this also checks that the launcher is
        // the login screen.
        Activity activity = launch();
        assertTrue(activity instanceof LoginActivity);

        MyAppApplication app = MyAppApplication.getInstance();
        assertNotNull(app.mPref);
        assertTrue(app.deviceScreenWidth > 0 && app.deviceScreenHeight > 0);
        assertEquals("Ver :1.1.0.3.6", ((TextView) activity.findViewById(R.id.version_text_view)).getText().toString());
        // The last permission request must include fine location.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    @Test
    public void newerServerVersionOffersDownloadThenAnnouncement() throws Exception {
        JSONObject data = data();
        // Raising the last version digit makes the server's version newer than the app's.
        data.getJSONArray("versions").getJSONObject(0).put("app_ver", "1.1.0.3.7");
        data.put("announcement", "今晚系統維護");
        serve(data);
        LoginActivity activity = open(new Intent());
        // Once the announcement shows, the update offer is expected to be showing as well.
        waitFor(() -> dialog("今晚系統維護") != null);

        AlertDialog update = (AlertDialog) dialog("偵測到新的App版本，是否前往下載？");
        // In this dialog it is the negative button that is expected to open the download in a
        // browser and finish the login screen.
        update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent browser = started(activity);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://fleet.example/tcat.apk"), browser.getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sameVersionShowsNoDialogButTheAnnouncement() throws Exception {
        JSONObject data = data();
        data.put("announcement", "今晚系統維護");
        serve(data);
        open(new Intent());
        waitFor(() -> dialog("今晚系統維護") != null);
        assertNull(dialog("偵測到新的App版本，是否前往下載？"));
    }

    @Test
    public void loginStoresAccountAndOpensMapWithPushExtras() throws Exception {
        serve(data());
        // A push token stored before login; afterwards the server's user record must hold it, so
        // login has to send the stored token.
        prefs().edit().putString(MyFirebaseMessagingService.kSharedPreferencesUserDataPushToken, "token-9").commit();
        // Push extras on the login intent must be passed on to MainActivity's intent.
        LoginActivity activity = open(new Intent().putExtra("FCM_CAR_ID", "C002").putExtra("FCM_DEPT", "TC0101").putExtra("FCM_BODY", "KEB-2002 超速"));
        type(activity, "u1", "pw1234");
        ((CheckBox) activity.findViewById(R.id.chk_remerber_pwd)).setChecked(true);
        activity.findViewById(R.id.btn_login).performClick();
        Intent[] main = new Intent[1];
        // An array holds the intent because a lambda cannot assign a local variable.
        waitFor(() -> (main[0] = started(activity)) != null);

        assertEquals(MainActivity.class.getName(), main[0].getComponent().getClassName());
        assertEquals("C002", main[0].getStringExtra("FCM_CAR_ID"));
        assertEquals("TC0101", main[0].getStringExtra("FCM_DEPT"));
        assertEquals("KEB-2002 超速", main[0].getStringExtra("FCM_BODY"));
        assertEquals("u1", prefs().getString("kSharedPreferencesUserDataAccount", ""));
        assertEquals("TCat", prefs().getString("kSharedPreferencesUserDataCompany", ""));
        assertEquals("pw1234", prefs().getString("kSharedPreferencesUserDataPassword", ""));
        assertEquals("yes", prefs().getString("kSharedPreferencesSafeAccount", ""));
        assertEquals("no", prefs().getString("kSharedPreferencesAutoLogin", ""));
        synchronized (server.data) {
            assertEquals("token-9", server.data.getJSONArray("users").getJSONObject(0).getString("token"));
        }
    }

    @Test
    public void wrongPasswordAndEmptyFieldAreRefusedAndAPasswordNotRememberedIsNotKept() throws Exception {
        serve(data());
        LoginActivity activity = open(new Intent());
        type(activity, "u1", "");
        activity.findViewById(R.id.btn_login).performClick();
        // An empty field is refused at once, without a server round trip, so no wait is needed.
        assertNotNull(dialog("資訊尚未輸入完整！"));

        type(activity, "u1", "wrong");
        activity.findViewById(R.id.btn_login).performClick();
        waitFor(() -> dialog("登入資訊有誤，請重新登入！") != null);
        // A refused login starts no activity.
        assertNull(started(activity));

        type(activity, "u1", "pw1234");
        activity.findViewById(R.id.btn_login).performClick();
        waitFor(activity::isFinishing);
        assertEquals("u1", prefs().getString("kSharedPreferencesUserDataAccount", ""));
        // Without remember-password the stored password is the empty string; the "none" default
        // tells an empty value apart from a missing key.
        assertEquals("", prefs().getString("kSharedPreferencesUserDataPassword", "none"));
    }

    @Test
    public void rememberedAccountLogsInByItself() throws Exception {
        serve(data());
        // Both flags set to "yes" with stored account and password: the fields and boxes are
        // filled and login starts on its own.
        prefs().edit().putString("kSharedPreferencesSafeAccount", "yes").putString("kSharedPreferencesAutoLogin", "yes")
                .putString("kSharedPreferencesUserDataAccount", "u1").putString("kSharedPreferencesUserDataPassword", "pw1234").commit();
        LoginActivity activity = open(new Intent());
        assertEquals("u1", ((EditText) activity.findViewById(R.id.txt_account)).getText().toString());
        assertEquals("pw1234", ((EditText) activity.findViewById(R.id.txt_password)).getText().toString());
        assertTrue(((CheckBox) activity.findViewById(R.id.chk_remerber_pwd)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.chk_auto_login)).isChecked());
        Intent[] main = new Intent[1];
        waitFor(() -> (main[0] = started(activity)) != null);
        assertEquals(MainActivity.class.getName(), main[0].getComponent().getClassName());

        // login_flag "false" must stop the automatic login; the sleep and idle give a login call
        // time to come back if one were made.
        LoginActivity afterLogout = open(new Intent().putExtra("login_flag", "false"));
        Thread.sleep(500);
        idle();
        assertNull(started(afterLogout));
    }

    @Test
    public void finishedDownloadOpensTheInstaller() throws Exception {
        serve(data());
        LoginActivity activity = open(new Intent());
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse("http://fleet.example/tcat.apk"));
        request.setDestinationUri(Uri.parse("file:///sdcard/Download/tcat.apk"));
        long id = manager.enqueue(request);
        // The download is marked successful before the broadcast, so the activity's receiver finds
        // it finished and opens the file with the APK MIME type at the destination URI.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();

        Intent install = started(activity);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.parse("file:///sdcard/Download/tcat.apk"), install.getData());
    }
}
