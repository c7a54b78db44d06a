/*
 * Shows live camera feeds for one or more vehicles, one list row per car, each row holding a
 * WebView player page and five tabs that switch camera. The car list is built once in onCreate,
 * either from a single car passed in the launching intent or by filtering the app-wide car list,
 * and only then handed to the adapter. The adapter keeps every row it inflates in viewArrayList so
 * each WebView keeps playing while scrolled, and onDestroy walks that same list to tear the
 * players down.
 */
package tw.selnevio.ixtator.android.app;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import tw.com.ixtator.tcat.R;
import tw.jalnenex.CarObject;

public class DvrListActivity extends BaseActivity {

    /**
     * Assigned in initViews; onDestroy reads its adapter, so it must be set before the activity
     * can be destroyed.
     */
    ListView listView;
    /**
     * Rows shown by the adapter; filled in onCreate before initViews so getCount sees the final
     * size.
     */
    ArrayList<CarObject> carList;
    CarObject selectCarObject;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dvr_list);

        // When the launcher passes a car under "selectCar", only that car is listed; without it
        // the list is filtered from appDelegate.
        selectCarObject = (CarObject) getIntent().getSerializableExtra("selectCar");
        carList = new ArrayList<CarObject>();
        if (selectCarObject == null) {
            searchAvailableCars();
        } else {
            carList.add(selectCarObject);
        }


        // Must run after carList is filled, because the adapter reads carList directly rather than
        // a copy.
        initViews();
    }

    /**
     * The camera pages stop with the screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each cached row's tag is its ViewHolder, so the player WebView can be reached without a
        // lookup and released.
        for (View view : ((MainAdapter) listView.getAdapter()).viewArrayList) {
            ((MainAdapter.ViewHolder) view.getTag()).webView.destroy();
        }
    }


    /**
     * this function initializes the views in this activity
     */
    void initViews() {

        listView = (ListView) findViewById(R.id.listView);
        MainAdapter mainAdapter = new MainAdapter(this);
        listView.setAdapter(mainAdapter);


        Button button = (Button) findViewById(R.id.back_button);
        button.setOnClickListener(backDidClick);

    }


    /**
     * Keeps a car only if its mStatus_int is none of six listed codes and its mCarKit is one of
     * three listed values; both tests must pass. Matching cars are appended to carList in
     * appDelegate order, and each match's licence is logged.
     */
    void searchAvailableCars() {
        for (int i = 0; i < appDelegate.carObjectArrayList.size(); i++) {
            CarObject carObject = appDelegate.carObjectArrayList.get(i);
            if (carObject.mStatus_int != 91 && carObject.mStatus_int != 93 && carObject.mStatus_int != 78 && carObject.mStatus_int != 79 && carObject.mStatus_int != 100 && carObject.mStatus_int != 68) {
                if (carObject.mCarKit == 52 || carObject.mCarKit == 53 || carObject.mCarKit == 61) {

                    carList.add(carObject);
                    Log.e("available cars : ", carObject.mLincence);
                }
            }
        }
    }


    /**
     * Builds one row per car and caches it by position in viewArrayList instead of recycling
     * convertView, so a row's WebView is created and loaded once and survives scrolling. The
     * public view fields, baseUrl and cameraIndex are shared scratch state overwritten whenever a
     * new row is built or a tab is clicked.
     */
    public class MainAdapter extends BaseAdapter {
        String baseUrl;
        int cameraIndex;
        public TextView textView0;
        public TextView textView1;
        public TextView textView2;
        public TextView textView3;
        public TextView textView4;
        TextView titleTextView;
        public WebView webView;
        ArrayList<Map> mapArrayList;
        ArrayList<View> viewArrayList;
        private LayoutInflater inflater;

        public MainAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            viewArrayList = new ArrayList<View>();
            mapArrayList = new ArrayList<Map>();
        }

        @Override
        public int getCount() {
            return carList.size();
        }

        @Override
        public Object getItem(int position) {
            return carList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            TextView timeTextView, statusTextView, speedTextView, addressTextView;
            ViewHolder viewHolder;

            // A cached row is returned as first built; its labels are not refreshed from carList
            // on later calls.
            if (viewArrayList.size() > position) {
                view = viewArrayList.get(position);
                viewHolder = (ViewHolder) view.getTag();

            } else {
                // A null parent yields a detached view whose layout params come from the list when
                // it is attached.
                view = inflater.inflate(R.layout.dvr_list_item, null);
                viewHolder = new ViewHolder();
                // Each new row starts on camera 0, whatever tab another row last chose.
                cameraIndex = 0;
                titleTextView = (TextView) view.findViewById(R.id.titleTextView);
                webView = (WebView) view.findViewById(R.id.webView);

                textView0 = (TextView) view.findViewById(R.id.textView0);
                textView1 = (TextView) view.findViewById(R.id.textView1);
                textView2 = (TextView) view.findViewById(R.id.textView2);
                textView3 = (TextView) view.findViewById(R.id.textView3);
                textView4 = (TextView) view.findViewById(R.id.textView4);
                textView0.setOnClickListener(buttonDidClick);
                textView1.setOnClickListener(buttonDidClick);
                textView2.setOnClickListener(buttonDidClick);
                textView3.setOnClickListener(buttonDidClick);
                textView4.setOnClickListener(buttonDidClick);

                timeTextView = (TextView) view.findViewById(R.id.timeTextView);
                statusTextView = (TextView) view.findViewById(R.id.statusTextView);
                speedTextView = (TextView) view.findViewById(R.id.speedTextView);
                addressTextView = (TextView) view.findViewById(R.id.addressTextView);


                CarObject carObject = carList.get(position);

                titleTextView.setText(carObject.mLincence);

                // Uri.encode escapes the car's IP so it stays a single query value; the camera
                // number is appended later, so "&id=" must stay last.
                baseUrl = "http://app.service.fleetview.example/viewer_app/playVPON.html?ip=" + Uri.encode(carObject.mIP) + "&id=";

                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setLoadWithOverviewMode(true);
                // Returning true after loading the URL in the same view keeps every link inside
                // the row's player instead of handing it to another app.
                webView.setWebViewClient(new WebViewClient() {
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }

                    public void onPageFinished(WebView view, String url) {

                    }
                });

                // For camera 0 the requested URL ends in "&id=0".
                webView.loadUrl(baseUrl + cameraIndex);

                addressTextView.setText(carObject.mCaption);
                statusTextView.setText(carObject.mStatus);
                timeTextView.setText(carObject.mTime);
                // The cast drops the fraction, so a speed of 57.9 is shown as "57km/h".
                speedTextView.setText(String.valueOf((int) carObject.mSpeed) + "km/h");


                viewHolder.textView0 = textView0;
                viewHolder.textView1 = textView1;
                viewHolder.textView2 = textView2;
                viewHolder.textView3 = textView3;
                viewHolder.textView4 = textView4;
                viewHolder.webView = webView;
                // The holder keeps the row's own views and camera IP so the shared click listener
                // can act on the right row.
                viewHolder.cameraIndex = cameraIndex;
                viewHolder.buttonDidClick = buttonDidClick;
                viewHolder.titleTextView = titleTextView;
                viewHolder.cameraIp = carObject.mIP;


                view.setTag(viewHolder);
                viewArrayList.add(view);
            }
            // Listeners and tags are set on every call, for cached and new rows alike, so each tab
            // always points at its own row's holder.
            viewHolder.textView0.setOnClickListener(buttonDidClick);
            viewHolder.textView1.setOnClickListener(buttonDidClick);
            viewHolder.textView2.setOnClickListener(buttonDidClick);
            viewHolder.textView3.setOnClickListener(buttonDidClick);
            viewHolder.textView4.setOnClickListener(buttonDidClick);

            // buttonDidClick reads this tag to find the row, so every tab must carry its row's
            // ViewHolder.
            viewHolder.textView0.setTag(viewHolder);
            viewHolder.textView1.setTag(viewHolder);
            viewHolder.textView2.setTag(viewHolder);
            viewHolder.textView3.setTag(viewHolder);
            viewHolder.textView4.setTag(viewHolder);

            return view;
        }

        /**
         * Per-row bundle stored as the row view's tag and as each tab's tag.
         */
        private class ViewHolder {

            public TextView textView0, textView1, textView2, textView3, textView4;
            public TextView titleTextView;
            public WebView webView;
            int cameraIndex;
            String cameraIp;
            View.OnClickListener buttonDidClick;

        }


        /**
         * One listener serves every tab in every row; it takes the row from the clicked view's
         * tag, clears all five tabs to white, marks the clicked one gray, and reloads that row's
         * WebView with the tab's camera number. For example, tapping textView3 sets cameraIndex to
         * 3 and loads the page with "&id=3" for that row's camera IP.
         */
        private View.OnClickListener buttonDidClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewHolder viewHolder = (ViewHolder) view.getTag();
                TextView textView0, textView1, textView2, textView3, textView4;
                textView0 = viewHolder.textView0;
                textView1 = viewHolder.textView1;
                textView2 = viewHolder.textView2;
                textView3 = viewHolder.textView3;
                textView4 = viewHolder.textView4;
                String cameraIp = viewHolder.cameraIp;
                WebView webView = viewHolder.webView;

                textView0.setBackgroundColor(Color.WHITE);
                textView1.setBackgroundColor(Color.WHITE);
                textView2.setBackgroundColor(Color.WHITE);
                textView3.setBackgroundColor(Color.WHITE);
                textView4.setBackgroundColor(Color.WHITE);

                view.setBackgroundColor(Color.GRAY);


                // Tabs are matched by identity against the row's own views, so exactly one branch
                // runs per click.
                if (view == textView0) {
                    cameraIndex = 0;
                    baseUrl = "http://app.service.fleetview.example/viewer_app/playVPON.html?ip=" + Uri.encode(cameraIp) + "&id=";
                    webView.loadUrl(baseUrl + cameraIndex);
                }
                if (view == textView1) {
                    cameraIndex = 1;
                    baseUrl = "http://app.service.fleetview.example/viewer_app/playVPON.html?ip=" + Uri.encode(cameraIp) + "&id=";
                    webView.loadUrl(baseUrl + cameraIndex);
                }
                if (view == textView2) {
                    cameraIndex = 2;
                    baseUrl = "http://app.service.fleetview.example/viewer_app/playVPON.html?ip=" + Uri.encode(cameraIp) + "&id=";
                    webView.loadUrl(baseUrl + cameraIndex);
                }
                if (view == textView3) {
                    cameraIndex = 3;
                    baseUrl = "http://app.service.fleetview.example/viewer_app/playVPON.html?ip=" + Uri.encode(cameraIp) + "&id=";
                    webView.loadUrl(baseUrl + cameraIndex);
                }
                if (view == textView4) {
                    cameraIndex = 4;
                    baseUrl = "http://app.service.fleetview.example/viewer_app/playVPON.html?ip=" + Uri.encode(cameraIp) + "&id=";
                    webView.loadUrl(baseUrl + cameraIndex);
                }


            }
        };
    }


    /**
     * Closes the screen; onDestroy then releases every cached player.
     */
    private View.OnClickListener backDidClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

}
