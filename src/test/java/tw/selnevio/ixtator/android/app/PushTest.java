/*
 * Robolectric tests of the push service. Each test builds the service, hands it a RemoteMessage
 * made from a Bundle, and reads back what it posted to the shadow NotificationManager. Data
 * messages carry title, body, tag (the car id), dept and sound, and sound chooses the channel. The
 * tap intent must open LoginActivity with FCM_BODY, FCM_CAR_ID and FCM_DEPT extras, the same
 * extras MainActivityTest passes to the map screen. Further tests cover token storage and the push
 * broadcast flag.
 */
package tw.selnevio.ixtator.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import tw.com.ixtator.tcat.MyFirebaseMessagingService;
import tw.com.ixtator.tcat.R;
import tw.jalnenex.MyAppApplication;

public class PushTest extends FleetTest {

    /**
     * Returns the notification at index 0. A message that posts nothing fails with
     * IndexOutOfBoundsException.
     */
    static Notification receive(Bundle message) {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(message));
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().get(0);
    }

    /**
     * A data-only message for car C002 in TC0101. Only the sound value varies between tests.
     */
    static Bundle data(String sound) {
        Bundle b = new Bundle();
        b.putString("title", "違規通知");
        b.putString("body", "KEB-2002 超速");
        b.putString("tag", "C002");
        b.putString("dept", "TC0101");
        b.putString("sound", sound);
        return b;
    }

    @Test
    public void emergencyDataMessageRingsTheAlarmAndOpensLogin() {
        // "Emergency" selects CHANNEL_SOUND, with the primary dark colour as the accent.
        Notification n = receive(data("Emergency"));
        assertEquals(MyFirebaseMessagingService.CHANNEL_SOUND, n.getChannelId());
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.colorPrimaryDark), n.color);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The alarm's resource id is pinned, because the channel's sound URI below is built from
        // the package name and that numeric id.
        assertEquals(2131623936, R.raw.alarm);
        assertEquals(Uri.parse("android.resource://tw.com.ixtator.tcat/2131623936"),
                manager.getNotificationChannel(MyFirebaseMessagingService.CHANNEL_SOUND).getSound());

        // The saved intent of the PendingIntent is what a tap would start.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("KEB-2002 超速", tap.getStringExtra("FCM_BODY"));
        assertEquals("C002", tap.getStringExtra("FCM_CAR_ID"));
        assertEquals("TC0101", tap.getStringExtra("FCM_DEPT"));
    }

    @Test
    public void otherDataMessageGoesToTheCommonChannel() {
        // A "Normal" sound value goes to CHANNEL_COMMON instead.
        assertEquals(MyFirebaseMessagingService.CHANNEL_COMMON, receive(data("Normal")).getChannelId());
    }

    @Test
    public void notificationOnlyMessageIsShown() {
        Bundle b = new Bundle();
        // The gcm.n.e key marks a notification message, whose title and body come from the
        // gcm.notification.* keys. Without a tag, the tap intent has no car id.
        b.putString("gcm.n.e", "1");
        b.putString("gcm.notification.title", "公告");
        b.putString("gcm.notification.body", "系統維護");
        Notification n = receive(b);
        assertEquals("公告", n.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("系統維護", tap.getStringExtra("FCM_BODY"));
        assertNull(tap.getStringExtra("FCM_CAR_ID"));
    }

    @Test
    public void eachNotificationOpensItsOwnMessage() {
        // Two messages for different cars must both stay posted. Each one's tap intent must carry
        // its own car id, matching its own text, rather than the later message's.
        for (String car : new String[]{"K101", "K103"}) {
            Bundle b = data("Normal");
            b.putString("tag", car);
            b.putString("body", car + " 超速");
            receive(b);
        }
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            String text = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
            assertEquals(text, shadowOf(n.contentIntent).getSavedIntent().getStringExtra("FCM_CAR_ID") + " 超速");
        }
    }

    @Test
    public void newTokenIsStored() {
        // The token is written to the private kSharedPreferencesUserData file under the service's
        // push-token key. The test reads it only after idling.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-7");
        idle();
        assertEquals("token-7", RuntimeEnvironment.getApplication().getSharedPreferences("kSharedPreferencesUserData", Context.MODE_PRIVATE)
                .getString(MyFirebaseMessagingService.kSharedPreferencesUserDataPushToken, ""));
    }

    @Test
    public void pushBroadcastMarksTheAppAsOpenedFromPush() {
        // A broadcast with the receive action sets the application's isFromPush to "YES".
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("tag", "C002"));
        idle();
        assertEquals("YES", MyAppApplication.getInstance().isFromPush);
    }
}
