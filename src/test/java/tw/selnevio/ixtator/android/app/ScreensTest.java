/*
 * Robolectric tests that drive the app's screens against served fleet data and a logged-in user,
 * each waiting for the screen's loads before checking what it shows and what it changes. Most
 * tests open their screen through open(), which serves fresh data, logs in and then builds the
 * activity. They click widgets, wait on polled conditions with waitFor, and check rows, colours,
 * toasts, dialogs and activity results. Some also read the server's data afterwards to confirm the
 * screen's change reached it. The expected strings, counts and ids all depend on the data set
 * returned by data().
 */
package tw.selnevio.ixtator.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tw.com.ixtator.tcat.R;
import tw.jalnenex.CarObject;

public class ScreensTest extends FleetTest {

    <T extends Activity> T open(Class<T> screen, Intent intent) throws Exception {
        serve(data());
        logIn("TC0101");
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Casts the view to TextView, so an id naming another kind of view throws ClassCastException.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void carListShowsTheUsersColumnsAndReturnsTheTappedCar() throws Exception {
        MainActivity map = open(MainActivity.class, new Intent());
        // The map needs all five car markers and a selected marker before the car list is opened
        // from its menu.
        waitFor(() -> map.markerMap.size() == 5 && map.selectMarker != null);
        map.findViewById(R.id.menu_button2).performClick();
        // The intent the map launched is reused to build the list screen, so the list gets the
        // map's extras and the same request can be answered with receiveResult below.
        Intent request = started(map);
        CarListActivity a = Robolectric.buildActivity(CarListActivity.class, request).setup().get();
        // Four header cells are expected, the first being 車號 and the last 壓縮機.
        waitFor(() -> a.listView.getAdapter() != null && a.sectionLayout.getChildCount() == 4);
        assertEquals("車號", ((TextView) a.sectionLayout.getChildAt(0)).getText().toString());
        assertEquals("壓縮機", ((TextView) a.sectionLayout.getChildAt(3)).getText().toString());
        assertEquals(5, a.listView.getAdapter().getCount());
        View first = a.listView.getAdapter().getView(0, null, a.listView);
        assertEquals("KEA-1001", text(first, R.id.textView1));
        assertEquals("行駛中", text(first, R.id.textView2));
        // The moving status is drawn in opaque dark green (0xFF008800), and the second car's
        // status is drawn in Color.RED.
        assertEquals(0xFF008800, ((TextView) first.findViewById(R.id.textView2)).getCurrentTextColor());
        // The time column must be MM/dd HH:mm with the seconds shown as 00.
        assertTrue(text(first, R.id.textView3).matches("\\d\\d/\\d\\d \\d\\d:\\d\\d:00"));
        assertEquals("有", text(first, R.id.textView4));
        View second = a.listView.getAdapter().getView(1, null, a.listView);
        assertEquals(Color.RED, ((TextView) second.findViewById(R.id.textView2)).getCurrentTextColor());
        // An empty fourth column is expected for the second car, against 有 for the first.
        assertEquals("", text(second, R.id.textView4));
        // A second adapter is asked for row 3 before row 0, which checks that each row depends
        // only on its position and not on the order of the calls.
        CarListActivity.MainAdapter outOfOrder = a.new MainAdapter(a);
        assertEquals("KED-4004", text(outOfOrder.getView(3, null, a.listView), R.id.textView1));
        assertEquals("KEA-1001", text(outOfOrder.getView(0, null, a.listView), R.id.textView1));

        // Tapping position 3, the fourth car, must return its id C004 as the "index" extra.
        a.listView.performItemClick(null, 3, 3);
        Intent result = shadowOf(a).getResultIntent();
        assertEquals("C004", result.getStringExtra("index"));
        // Feeding that result back to the map must select C004's marker and open its info window.
        shadowOf(map).receiveResult(request, Activity.RESULT_OK, result);
        assertSame(map.markerMap.get("C004"), map.selectMarker);
        assertTrue(map.selectMarker.getInfoWindow().isOpen());
    }

    @Test
    public void dvrShowsTheCarsCameraAndSwitchesIt() throws Exception {
        CarObject car = new CarObject();
        car.mId = "C001";
        car.mLincence = "KEA-1001";
        car.mIP = "dvr1001.example";
        car.mSpeed = 42.9f;
        DvrListActivity a = open(DvrListActivity.class, new Intent().putExtra("selectCar", car));
        ListView list = a.findViewById(R.id.listView);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("KEA-1001", text(row, R.id.titleTextView));
        // A speed of 42.9f must appear as 42km/h, so the value is cut down, not rounded.
        assertEquals("42km/h", text(row, R.id.speedTextView));
        WebView web = row.findViewById(R.id.webView);
        String page = "http://app.service.fleetview.example/viewer_app/playVPON.html?ip=dvr1001.example&id=";
        // The camera page first loads with id=0; tapping textView3 loads id=3, greys that tab and
        // leaves textView0 white.
        assertEquals(page + "0", shadowOf(web).getLastLoadedUrl());
        row.findViewById(R.id.textView3).performClick();
        assertEquals(page + "3", shadowOf(web).getLastLoadedUrl());
        assertEquals(Color.GRAY, ((ColorDrawable) row.findViewById(R.id.textView3).getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) row.findViewById(R.id.textView0).getBackground()).getColor());
    }

    @Test
    public void pushSwitchShowsAndFlipsTheServersState() throws Exception {
        SettingActivity a = open(SettingActivity.class, new Intent());
        ImageView button = a.findViewById(R.id.push_switch_button);
        // The switch starts on, so the served data must hold is_push true for the first user.
        waitFor(() -> a.isPush);
        assertEquals(R.drawable.push_switch_on, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        waitFor(() -> !a.isPush);
        assertEquals(R.drawable.push_switch_off, shadowOf(button.getDrawable()).getCreatedFromResId());
        synchronized (server.data) {
            // The data is locked while it is read, as FleetServer asks of tests, because its
            // handler changes the data in place on another thread.
            assertFalse(server.data.getJSONArray("users").getJSONObject(0).getBoolean("is_push"));
        }
    }

    @Test
    public void pushListShowsTheLastHourThenTheChosenRange() throws Exception {
        PushListActivity a = open(PushListActivity.class, new Intent());
        waitFor(() -> a.listView.getAdapter() != null);
        // Before any range is chosen, exactly one message is listed.
        assertEquals(1, a.listView.getAdapter().getCount());
        assertEquals("KEB-2002 超速行駛", text(a.listView.getAdapter().getView(0, null, a.listView), R.id.textViewMain));

        a.optionButton.performClick();
        a.startDateET.performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 11 is December and the field must read
        // 2019-12-31.
        date.updateDate(2019, 11, 31);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the main looper run the work posted by the dialog's button before the field is
        // read.
        idle();
        assertEquals("2019-12-31", a.startDateET.getText().toString());
        a.sendButton.performClick();
        // With the start moved to 2019-12-31, two messages are listed, and the second is dated
        // 2020-01-01 08:00:00.
        waitFor(() -> a.listView.getAdapter().getCount() == 2);
        assertEquals("2020-01-01 08:00:00", text(a.listView.getAdapter().getView(1, null, a.listView), R.id.textViewSub));
        synchronized (server.data) {
            // Asking for the list marks each message it returns as read, so the second stored
            // message must now be read.
            assertTrue(server.data.getJSONArray("messages").getJSONObject(1).getBoolean("read"));
        }
        // Ending the range on the start day leaves no message in it, so the list must empty.
        a.endDateET.setText("2019-12-31");
        a.sendButton.performClick();
        waitFor(() -> a.listView.getCount() == 0);
    }

    /**
     * Reads the mainTextView of row i, built fresh from the adapter.
     */
    static String row(ListView list, int i) {
        return text(list.getAdapter().getView(i, null, list), R.id.mainTextView);
    }

    @Test
    public void favouriteDepartmentsAreBrowsedEditedAndUploaded() throws Exception {
        MyFavoriteSetupView a = open(MyFavoriteSetupView.class, new Intent());
        ListView favourites = a.findViewById(R.id.favo_list_view);
        ListView depts = a.findViewById(R.id.dept_list_view);
        TextView level = a.findViewById(R.id.txt_dept_level);
        waitFor(() -> depts.getAdapter() != null && favourites.getAdapter() != null);
        assertEquals("台中市南屯營業所", row(favourites, 1));
        assertEquals("北區業部", row(depts, 1));

        // Tapping the second 業部 must load its 營業區, and tapping one of those must load its 營業所,
        // with the level label following each step; every back press goes up one level, and the
        // button is hidden at the top.
        depts.performItemClick(null, 1, 1);
        waitFor(() -> row(depts, 0).equals("台北營業區"));
        assertEquals("營業區", level.getText().toString());
        depts.performItemClick(null, 0, 0);
        waitFor(() -> row(depts, 0).equals("台北市中山營業所"));
        assertEquals("營業所", level.getText().toString());
        a.findViewById(R.id.btn_backdept).performClick();
        assertEquals("台北營業區", row(depts, 0));
        a.findViewById(R.id.btn_backdept).performClick();
        assertEquals("北區業部", row(depts, 1));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.btn_backdept).getVisibility());

        depts.performItemClick(null, 1, 1);
        waitFor(() -> row(depts, 0).equals("台北營業區"));
        depts.performItemClick(null, 0, 0);
        waitFor(() -> row(depts, 0).equals("台北市中山營業所"));
        // A tap on a 營業所 at the lowest level adds it to the favourites (2 rows to 3), and a second
        // tap on the same one is refused with a toast.
        depts.performItemClick(null, 0, 0);
        assertEquals(3, favourites.getAdapter().getCount());
        depts.performItemClick(null, 0, 0);
        assertEquals("已重複選取！", ShadowToast.getTextOfLatestToast());
        // Each tap on a favourite removes it, so two taps leave one row; removing the last row is
        // refused with a toast.
        favourites.performItemClick(null, 0, 0);
        favourites.performItemClick(null, 0, 0);
        assertEquals(1, favourites.getAdapter().getCount());
        favourites.performItemClick(null, 0, 0);
        assertEquals("請至少保留一個選項！", ShadowToast.getTextOfLatestToast());

        // After the two removals only TP0201 is left, and the server must store exactly that id
        // once the success dialog is confirmed.
        a.findViewById(R.id.btn_submitServer).performClick();
        waitFor(() -> dialog("上傳成功！") != null);
        ((android.app.AlertDialog) dialog("上傳成功！")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
        synchronized (server.data) {
            JSONArray saved = server.data.getJSONArray("users").getJSONObject(0).getJSONArray("favorites");
            assertEquals("[\"TP0201\"]", saved.toString());
        }
    }

    @Test
    public void userWithoutFavouritesBrowsesAndAdds() throws Exception {
        JSONObject data = data();
        // The favourites are cleared in the data before it is served, which is why this test
        // serves and logs in itself instead of calling open().
        data.getJSONArray("users").getJSONObject(0).put("favorites", new JSONArray());
        serve(data);
        logIn("TC0101");
        MyFavoriteSetupView a = Robolectric.buildActivity(MyFavoriteSetupView.class).setup().get();
        ListView favourites = a.findViewById(R.id.favo_list_view);
        ListView depts = a.findViewById(R.id.dept_list_view);
        waitFor(() -> depts.getAdapter() != null && favourites.getAdapter() != null);
        // An empty favourite list must still get an adapter, with zero rows.
        assertEquals(0, favourites.getAdapter().getCount());
        depts.performItemClick(null, 1, 1);
        waitFor(() -> row(depts, 0).equals("台北營業區"));
        depts.performItemClick(null, 0, 0);
        waitFor(() -> row(depts, 0).equals("台北市中山營業所"));
        depts.performItemClick(null, 0, 0);
        assertEquals("台北市中山營業所", row(favourites, 0));
    }

    @Test
    public void refusedUploadIsToasted() throws Exception {
        MyFavoriteSetupView a = open(MyFavoriteSetupView.class, new Intent());
        ListView favourites = a.findViewById(R.id.favo_list_view);
        waitFor(() -> favourites.getAdapter() != null);
        // The stored account is replaced before the upload; the screen must then toast 上傳失敗 and
        // stay open.
        a.appDelegate.mPref.edit().putString(BaseActivity.kSharedPreferencesUserDataAccount, "gone").commit();
        a.findViewById(R.id.btn_submitServer).performClick();
        waitFor(() -> "上傳失敗".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
    }

    @Test
    public void boardsLoadAndStepBackBeforeClosing() throws Exception {
        // The two board screens are built without serving data; each must show its own title and
        // load its fixed page.
        Class<?>[] boards = {TcatTempView.class, TcatRegionView.class};
        String[] pages = {"http://board.example/OpenStatus_Dept2.aspx", "http://board.example/OpenInOutPoi_Dept2.aspx"};
        String[] titles = {"溫度看板", "圍籬看板"};
        for (int i = 0; i < 2; i++) {
            Activity a = Robolectric.buildActivity(boards[i].asSubclass(Activity.class), new Intent()).setup().get();
            WebView web = a.findViewById(R.id.wView_Website);
            assertEquals(titles[i], ((TextView) a.findViewById(R.id.txt_webview_title)).getText().toString());
            assertEquals(pages[i], shadowOf(web).getLastLoadedUrl());
            // Two history entries are pushed so that the first back press goes back once in the
            // WebView without closing the screen, and the second press closes it.
            shadowOf(web).pushEntryToHistory(pages[i]);
            shadowOf(web).pushEntryToHistory("http://board.example/Detail.aspx");
            a.findViewById(R.id.back_button).performClick();
            assertEquals(1, shadowOf(web).getGoBackInvocations());
            assertFalse(a.isFinishing());
            a.findViewById(R.id.back_button).performClick();
            assertTrue(a.isFinishing());
        }
    }
}
