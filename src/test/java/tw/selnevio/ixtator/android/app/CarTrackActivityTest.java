/*
 * Tests the car-track screen against the fleet server: the route and point list drawn for a car,
 * playback with speed buttons and the seek bar, the query panel with its pickers and range check,
 * error dialogs and the sliding point list. It reads the activity's fields directly, and reads
 * osmdroid Polyline private fields by reflection.
 */
package tw.selnevio.ixtator.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.osmdroid.bonuspack.overlays.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tw.com.ixtator.tcat.R;
import tw.jalnenex.CarObject;

public class CarTrackActivityTest extends FleetTest {

    /**
     * Serves fresh data and opens the screen for one car with an empty car list, without waiting
     * for any answer.
     */
    CarTrackActivity open(String carId, String licence) throws Exception {
        serve(data());
        CarObject car = new CarObject();
        car.mId = carId;
        car.mLincence = licence;
        car.mY = "24.1648";
        car.mX = "120.6423";
        CarTrackActivity a = Robolectric.buildActivity(CarTrackActivity.class,
                new Intent().putExtra("selectCar", car).putExtra("carList", new ArrayList<CarObject>())).setup().get();
        return a;
    }

    CarTrackActivity openWithTrack() throws Exception {
        CarTrackActivity a = open("C001", "KEA-1001");
        // Ready once the point list has an adapter and both the base and the playback lines exist.
        waitFor(() -> a.trackListView.getAdapter() != null && a.basePolyline != null && a.playbackPolyline != null);
        return a;
    }

    /**
     * getDeclaredField looks only at c itself, so c must be the class that declares the field, not
     * a subclass.
     */
    static Object field(Object o, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Counts a line's points through its private mPoints. Any reflection failure becomes an
     * AssertionError, so this can be called inside waitFor lambdas, which cannot throw checked
     * exceptions.
     */
    static int points(Polyline line) {
        try {
            return ((List<?>) field(line, Polyline.class, "mPoints")).size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Builds a fresh row view from the adapter (no view to reuse), so it reads what the adapter
     * renders for that row.
     */
    static String rowText(CarTrackActivity a, int row, int id) {
        return ((TextView) a.trackListView.getAdapter().getView(row, null, a.trackListView).findViewById(id)).getText().toString();
    }

    /**
     * Non-lenient parsing makes badly formed text throw instead of rolling over into a different
     * time.
     */
    static long shown(TextView date, TextView time) throws Exception {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        fmt.setLenient(false);
        return fmt.parse(date.getText() + " " + time.getText()).getTime();
    }

    /**
     * The drawable resource the image was created from, as recorded by Robolectric.
     */
    static int image(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void trackIsDrawnAndListed() throws Exception {
        CarTrackActivity a = openWithTrack();
        assertEquals("KEA-1001行車軌跡", ((TextView) a.findViewById(R.id.txt_track_title)).getText().toString());
        // Car C001 has three track points in the data, and the base line is drawn opaque red.
        assertEquals(3, points(a.basePolyline));
        assertEquals(0xFFFF0000, ((Paint) field(a.basePolyline, Polyline.class, "mPaint")).getColor());
        assertEquals(3, a.trackListView.getAdapter().getCount());
        // Row 1 is the second point, the overspeed one; its speed "81" is shown as "81.0", and its
        // time ends in ":00" because data() zeroes the seconds.
        assertEquals("超速", rowText(a, 1, R.id.status_textView));
        assertEquals("81.0", rowText(a, 1, R.id.speed_textView));
        assertEquals("台中市西屯區西屯路", rowText(a, 1, R.id.caption_textView));
        assertTrue(rowText(a, 1, R.id.time_textView).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:00"));
    }

    @Test
    public void noPointsIsSaid() throws Exception {
        // The data has no track for C003, so the screen should say there is nothing to show.
        CarTrackActivity a = open("C003", "KEC-3003");
        waitFor(() -> dialog("目前沒有軌跡資料！") != null);
    }

    @Test
    public void unreadableAnswerIsSaid() throws Exception {
        CarTrackActivity a = openWithTrack();
        // Locked because the server's threads read the same data. A caption containing the
        // separator makes the answer unreadable, so the test expects the connection-failure
        // message and a dismissed loading dialog.
        synchronized (server.data) { // the answer is cut at the caption's separator
            server.data.getJSONObject("tracks").getJSONArray("C001").getJSONObject(0).put("CAPTION", "福科路###口");
        }
        a.panelQueryButton.performClick();
        waitFor(() -> dialog("網路連線失敗，請重新操作一次！") != null);
        assertFalse(a.loadingDialog.isShowing());
    }

    @Test
    public void playbackRunsToTheEndAndTheSeekBarJumps() throws Exception {
        CarTrackActivity a = openWithTrack();
        // Five forward clicks reach 5x and five backward clicks return to 1x.
        for (int i = 0; i < 5; i++) a.forwardButton.performClick();
        assertEquals("5x", a.playbackText.getText().toString());
        for (int i = 0; i < 5; i++) a.backwardButton.performClick();
        assertEquals("1x", a.playbackText.getText().toString());

        a.playButton.performClick();
        assertEquals(R.drawable.pause, image(a.playButton));
        // First a point mid-playback (two of the three points drawn and a marker placed), then the
        // end.
        waitFor(() -> points(a.playbackPolyline) == 2 && a.selectMarker != null);
        waitFor(() -> !a.isPlaying);
        assertEquals(3, points(a.playbackPolyline));
        assertEquals(100, a.seekBar.getProgress());
        assertEquals(R.drawable.play, image(a.playButton));
        // The marker ends on the last point, whose latitude is 24.1648.
        assertEquals(24.1648, a.selectMarker.getPosition().getLatitude(), 1e-6);

        SeekBar.OnSeekBarChangeListener seek = shadowOf(a.seekBar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(a.seekBar);
        // Moving the seek bar to 34 of 100 must restart playback, and the test expects the
        // playback line back at a single point.
        a.seekBar.setProgress(34);
        seek.onStopTrackingTouch(a.seekBar);
        assertTrue(a.isPlaying);
        waitFor(() -> points(a.playbackPolyline) == 1);
        waitFor(() -> !a.isPlaying);
    }

    @Test
    public void playBeforeTheRouteIsDrawnWaitsForIt() throws Exception {
        // Holds the screen's AsyncTask work, so the route is still undrawn when Play is pressed.
        PausedExecutorService routing = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(routing);
        CarTrackActivity a = open("C001", "KEA-1001");
        waitFor(() -> a.trackListView.getAdapter() != null);
        for (int i = 0; i < 4; i++) a.forwardButton.performClick();
        a.playButton.performClick();
        // The sleep makes the playback timer due, so the looper runs its first tick while there is
        // no playback line yet; releasing the routing afterwards must still let playback finish
        // with all three points.
        Thread.sleep(200);
        idle(); // the first tick, with no playback line yet
        routing.runAll();
        waitFor(() -> !a.isPlaying);
        assertEquals(3, points(a.playbackPolyline));
    }

    @Test
    public void pickersFillTheQueryWhichRefetchesAValidRange() throws Exception {
        // With local time at 00:30, the default two-hour range begins on the previous day, so the
        // panel's dates must cross midnight correctly.
        clockAt(30); // two hours back is yesterday
        CarTrackActivity a = openWithTrack();
        a.findViewById(R.id.show_pannel_button).performClick();
        long end = shown(a.endDateText, a.endTimeText), now = new Date().getTime();
        // The default range is exactly two hours long and ends at the current minute, within two
        // minutes of now.
        assertEquals(2 * 3600000L, end - shown(a.startDateText, a.startTimeText));
        assertTrue(end <= now && now - end < 120000);
        a.startDateText.performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month index 2 is the third month, which the field
        // shows as "03".
        date.updateDate(2026, 2, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2026-03-05", a.startDateText.getText().toString());
        a.endTimeText.performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(19, 59);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("19:59", a.endTimeText.getText().toString());

        // These values are 25 hours apart, and the range error is expected at once, before any
        // server round trip.
        a.startDateText.setText("2026-03-05");
        a.startTimeText.setText("10:00");
        a.endDateText.setText("2026-03-06");
        a.endTimeText.setText("11:00");
        a.panelQueryButton.performClick();
        assertNotNull(dialog("起迄區間超過24小時或格式錯誤，請重新操作！"));

        JSONObject track = data().getJSONObject("tracks");
        // The date part (the first ten characters) of the newest point, which data() never puts
        // before today.
        String today = track.getJSONArray("C001").getJSONObject(2).getString("time").substring(0, 10);
        synchronized (server.data) {
            // Dropping the first point makes the refetched track two rows long, which shows that
            // the query really reloaded.
            server.data.getJSONObject("tracks").getJSONArray("C001").remove(0);
        }
        a.startDateText.setText(today);
        a.startTimeText.setText("00:00");
        a.endDateText.setText(today);
        a.endTimeText.setText("23:59");
        SeekBar.OnSeekBarChangeListener seek = shadowOf(a.seekBar).getOnSeekBarChangeListener();
        // Playback is run to the end first, so a marker from the old track exists before the new
        // query replaces the track.
        a.seekBar.setProgress(100);
        seek.onStopTrackingTouch(a.seekBar);
        waitFor(() -> a.selectMarker != null && !a.isPlaying);
        a.panelQueryButton.performClick();
        waitFor(() -> a.trackListView.getAdapter().getCount() == 2);
        assertFalse(a.panelDialog.isShowing());
        a.seekBar.setProgress(100);
        seek.onStopTrackingTouch(a.seekBar); // the car marker of the new track is on the map
        waitFor(() -> !a.isPlaying && a.map.getOverlays().contains(a.selectMarker));
    }

    @Test
    public void pointListSlidesOpenAndShut() throws Exception {
        CarTrackActivity a = openWithTrack();
        View list = a.findViewById(R.id.carListContainerView);
        a.openListButton.performClick();
        assertEquals(R.drawable.track_menu_close, image(a.openListButton));
        // Open means the whole list sits above the container's bottom edge; shut leaves only the
        // open button's height showing. waitFor advances the looper clock, which also moves the
        // animation along.
        waitFor(() -> list.getY() == a.containerHeight - a.listHeight);
        a.openListButton.performClick();
        assertEquals(R.drawable.track_menu_open, image(a.openListButton));
        waitFor(() -> list.getY() == a.containerHeight - a.openButtonHeight && a.openButtonHeight > 0);
    }
}
