/*
 * Starts the fleet server from stubs/fleet-data.json, opens the launcher activity, lets the main
 * looper run for about two seconds, then prints the visible text of the activity and of every
 * dialog still showing. It asserts nothing, so its use is the printed output.
 */
package tw.selnevio.ixtator.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import fleetstub.FleetServer;

/**
 * The app's start in its host (see README): the stand-in fleet server with stubs/fleet-data.json,
 * and the launcher activity resolved from the manifest under Robolectric. Prints what the screen
 * shows once the server's answers have arrived.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        FleetServer server = FleetServer.start(new File("stubs/fleet-data.json"));
        try {
            Activity activity = FleetTest.launch();
            // About two seconds of real time: each round runs the main looper's queued work and
            // then sleeps, so answers coming from other threads get posted and handled.
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            System.out.println("== " + activity.getClass().getName());
            print(activity.getWindow().getDecorView());
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing()) {
                    System.out.println("== dialog");
                    print(d.getWindow().getDecorView());
                }
            }
        } finally {
            // Stopped in finally so the server goes away even when the launch or the printing
            // throws.
            server.stop();
        }
    }

    static void print(View v) {
        // An invisible or gone view skips its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // The text if any, otherwise the hint in parentheses, otherwise nothing; an empty
            // field with hint "Name" prints as "EditText: (Name)". Buttons are TextViews and print
            // too.
            String text = t.getText().length() > 0 ? t.getText().toString() : t.getHint() == null ? "" : "(" + t.getHint() + ")";
            if (text.length() > 0) System.out.println("  " + v.getClass().getSimpleName() + ": " + text);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
