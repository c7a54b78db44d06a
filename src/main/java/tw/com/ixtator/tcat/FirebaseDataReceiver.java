/*
 * Marks the shared application instance as opened from a push by setting isFromPush to "YES" on
 * every broadcast it receives, then logs each extra's key and value when the intent carries any
 * extras.
 */
package tw.com.ixtator.tcat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import tw.jalnenex.MyAppApplication;

public class FirebaseDataReceiver extends WakefulBroadcastReceiver {
    private final String TAG = "FirebaseDataReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, "onReceive");
        MyAppApplication.getInstance().isFromPush = "YES";
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            for (String key: bundle.keySet()) {
                Log.e(TAG, "Key: " + key + " Value: " + bundle.get(key));
            }
        }
    }
}
