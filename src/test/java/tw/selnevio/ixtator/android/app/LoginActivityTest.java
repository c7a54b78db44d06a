package tw.selnevio.ixtator.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import tw.com.ixtator.tcat.R;
import tw.jalnenex.MyAppApplication;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void j1_launcherOpensWithVersionAndAsksPermissions() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("tw.com.ixtator.tcat");
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends android.app.Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(android.app.Activity.class);
        LoginActivity activity = (LoginActivity) Robolectric.buildActivity(launcher, main).setup().get();

        MyAppApplication app = MyAppApplication.getInstance();
        assertNotNull(app.mPref);
        assertTrue(app.deviceScreenWidth > 0 && app.deviceScreenHeight > 0);
        assertEquals("Ver :1.1.0.3.6", ((TextView) activity.findViewById(R.id.version_text_view)).getText().toString());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }
}
