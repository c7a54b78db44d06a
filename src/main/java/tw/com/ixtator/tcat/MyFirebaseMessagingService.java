/*
 * Turns each incoming Firebase message into a system notification whose tap opens LoginActivity
 * with the message's body, car tag and dept as extras. A message with an empty data map is shown
 * from its notification title and body on a fixed channel, and one with data is shown from the
 * map's keys on a channel chosen by its "sound" value. Each notification draws one random int that
 * serves as both its notify id and its PendingIntent request code. New push tokens are written to
 * the shared preferences file named by the kSharedPreferencesUserData string resource.
 */
package tw.com.ixtator.tcat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Objects;
import java.util.Random;

import tw.selnevio.ixtator.android.app.LoginActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Channel for data messages whose "sound" equals SOUND; on API 26+ it plays the bundled alarm
     * tone with alarm usage.
     */
    public static final String CHANNEL_SOUND = "CHANNEL_SOUND";
    public static final String CHANNEL_COMMON = "CHANNEL_COMMON";
    public static final String kSharedPreferencesUserDataPushToken = "kSharedPreferencesUserDataPushToken";

    /**
     * Extra keys on the LoginActivity intent; the data path sets all three, the notification-only
     * path sets just FCM_BODY.
     */
    public static final String FCM_CAR_ID = "FCM_CAR_ID";
    public static final String FCM_BODY = "FCM_BODY";
    public static final String FCM_DEPT = "FCM_DEPT";
    /**
     * Matched with case-sensitive equals, so "emergency" or a missing value falls back to
     * CHANNEL_COMMON.
     */
    public static final String SOUND = "Emergency";


    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {

        Log.e("FCM", "onMessageReceived:"+message.getData().toString());
        // With no data payload the notification payload must exist; requireNonNull throws
        // NullPointerException when a message has neither.
        if(message.getData().isEmpty()) {
            showNotification(Objects.requireNonNull(message.getNotification()).getTitle(), message.getNotification().getBody());

        }else {
            showNotification(message.getData());
        }

    }

    @Override
    public void onNewToken(@NonNull String s) {
        super.onNewToken(s);

        Log.d("MyFirebaseService", "Token:" + s);
        // apply() saves the token asynchronously, so a read straight after may still see the old
        // value in another process.
        SharedPreferences mPref = getSharedPreferences(
                getResources().getString(R.string.kSharedPreferencesUserData),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString(kSharedPreferencesUserDataPushToken, s);
        editor.apply();
    }

    private void showNotification(String title, String body){

        // A third channel id, separate from CHANNEL_SOUND and CHANNEL_COMMON, used only for
        // notification-only messages.
        String id = "CHANNEL_ID";

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Log.d("test", "推播:"+ "notification");

        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK is required to start an activity from a service context, and with CLEAR_TASK
        // the existing task is emptied so LoginActivity becomes its root.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(FCM_BODY, body);

        int notificationId = new Random().nextInt();
        // Each notification gets its own request code, so its tap keeps its own extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);


        // Channels exist only from API 26; creating one whose id already exists leaves its
        // importance and sound as they were first set.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)){

            NotificationChannel channel = new NotificationChannel(id, "myID", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("myChannel");
            channel.enableLights(true);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);


        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, id);

        // On API 26+ the channel's importance and sound govern; priority, defaults, vibration and
        // lights set here take effect on older versions.
        builder.setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(body)
                .setTicker(body)
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_SOUND)
                .setPriority(Notification.PRIORITY_HIGH)
                .setVibrate(new long[]{1000, 500, 1000, 400, 1000, 300, 1000, 200, 1000, 100})
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setColor(getResources().getColor(R.color.colorPrimaryDark))
                .setLights(Color.BLACK, 10, 10)
                .setContentIntent(pendingIntent);


        manager.notify(notificationId, builder.build());



    }

    /**
     * Any of the five keys that is absent yields null; a null title or body just leaves that
     * notification text empty.
     */
    private void showNotification(Map<String, String> temp){
        String title = temp.get("title");
        String body = temp.get("body");
        String tag = temp.get("tag");
        String sound = temp.get("sound");
        String dept = temp.get("dept");



        Log.d("test", "推播:"+ temp);
        Log.d("test", "body:"+ body);
        Log.d("test", "carId:"+ tag);
        Log.d("test", "sound:"+sound);
        Log.d("test", "dept:"+dept);


        // The same random int becomes both the notify id and the request code, so a repeated value
        // would replace a shown notification and its tap extras.
        int notificationId = new Random().nextInt();
        PendingIntent pendingIntent = getPendingIntent(LoginActivity.class, body, tag, dept, notificationId);

        // Example: sound "Emergency" selects CHANNEL_SOUND, while null, "" or "Alarm" selects
        // CHANNEL_COMMON.
        String channelId = (sound != null && sound.equals(SOUND))? CHANNEL_SOUND: CHANNEL_COMMON;

        long[] vibrate = { 1000, 500, 1000, 400, 1000, 300, 1000, 200, 1000, 100  };
        // Refers to R.raw.alarm by its numeric resource id inside this app's package.
        Uri soundUri = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.alarm);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)){

            NotificationChannel channel = new NotificationChannel(channelId, "myID", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("myChannel");
            channel.enableLights(true);
            channel.setShowBadge(false);
            // A channel's sound is fixed when it is first created, so this only matters on the
            // first CHANNEL_SOUND notification after install.
            if(channelId.equals(CHANNEL_SOUND))
                channel.setSound(soundUri, new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build());
            manager.createNotificationChannel(channel);

        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);

        builder.setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(body)
                .setTicker(body)
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_HIGH)
                .setVibrate(vibrate)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setColor(getResources().getColor(R.color.colorPrimaryDark))
                .setLights(Color.BLACK, 10, 10)
                .setContentIntent(pendingIntent);

        // Before API 26 the builder itself picks the sound: the alarm tone for the sound channel,
        // the system default otherwise.
        if(channelId.equals(CHANNEL_SOUND))
            builder.setSound(soundUri);
        else
            builder.setDefaults(Notification.DEFAULT_SOUND);

        manager.notify(notificationId, builder.build());


    }
    /**
     * Uses the notification's id as the request code, so each notification keeps its own extras.
     */
    private PendingIntent getPendingIntent(Class<?> cls,
                                           String path,
                                           String tag,
                                           String dept,
                                           int requestCode){
        Intent intent = new Intent(this, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The path argument carries the message body and is stored under FCM_BODY.
        intent.putExtra(FCM_BODY, path);
        intent.putExtra(FCM_CAR_ID, tag); //tag　車號
        intent.putExtra(FCM_DEPT, dept);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent that has the same
        // request code and matching intent.
        return PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
