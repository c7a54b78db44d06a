/*
 * Shows a scrollable table of vehicles and returns the chosen vehicle's CarID to the calling
 * activity. Loading runs as a chain: fetchColumnDataList posts for the user's column definitions
 * and, only on success, calls fetchCarDataList, which posts for the vehicle rows of the stored
 * department. Both responses carry their JSON after a "###" marker. reloadListData then finds the
 * longest text per column in calculateTextLength and installs MainAdapter, whose getView lays each
 * row's values into fixed text views and, for the first row, builds the column headers in
 * sectionLayout. The column lists, the car rows and the width map are shared fields that must be
 * filled in that order before the adapter reads them.
 */
package tw.selnevio.ixtator.android.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ixtator.tcat.R;
import tw.jalnenex.VolleySoupRequest;

public class CarListActivity extends BaseActivity {
    ListView listView;
    LinearLayout sectionLayout;
    /**
     * Raw column definitions as maps; itemNameList and itemTitleList hold the same columns' keys
     * and header titles at matching indices, with the licence column at index 0.
     */
    ArrayList<Map> itemList;
    ArrayList<String> itemNameList;
    ArrayList<String> itemTitleList;
    /**
     * One map per vehicle from the second request; list positions are the ListView positions.
     */
    ArrayList<Map> carMapList;
    /**
     * Per column key, the longest text seen among the title and all values, used later to size
     * that column.
     */
    HashMap<String,String> itemLengthMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_list);
        initViews();
    }

    void initViews() {
        listView = (ListView) findViewById(R.id.listView);
        sectionLayout = (LinearLayout) findViewById(R.id.section_layout);

        Button backButton = (Button) findViewById(R.id.back_button);
        backButton.setOnClickListener(backDidClick);

        fetchColumnDataList();
    }

    void reloadListData() {
        // Rebuilt on each reload so widths reflect only the current rows; calculateTextLength must
        // run before the adapter is set because getView reads this map.
        itemLengthMap = new HashMap<String, String>();
        calculateTextLength();

        MainAdapter adapter = new MainAdapter(CarListActivity.this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes carMapList directly, as the adapter's rows follow that list one
                // to one.
                Map carMap = carMapList.get(position);
                String carID = (String) carMap.get("CarID");
                Log.e("select carMap",String.valueOf(carMap));
                Log.e("select carMap",carID);
                Intent intent = new Intent();
                // The caller receives the CarID under the "index" extra with RESULT_OK; the back
                // button finishes without setting a result.
                intent.putExtra("index", carID);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private View.OnClickListener backDidClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

//============================http request===============================
    void fetchColumnDataList() {
        // Posts the company and account stored in preferences and, on success, fills the column
        // lists and chains into fetchCarDataList; a missing marker or bad JSON ends in an alert
        // and no car request is made.
        final RequestQueue queue = appDelegate.getRequestQueue();
        loadingDialog.setTitle("讀取中 ... ");
        loadingDialog.setMessage("請稍後");
        loadingDialog.show();
        String urlStr = BaseUrl + "getUserViewCarItem";
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Dismissed first; fetchCarDataList shows the dialog again when the chain
                // continues.
                loadingDialog.dismiss();
                ByteArrayInputStream bis = null;
                try {
                    bis = new ByteArrayInputStream(response.getBytes("UTF-8"));
                    // readLine strips line breaks, so the rebuilt string is the whole response
                    // joined into one line before it is split.
                    BufferedReader bufreader = new BufferedReader(new InputStreamReader(bis));
                    StringBuilder sb = new StringBuilder();
                    String strline = null;
                    try {
                        while ((strline = bufreader.readLine()) != null) {
                            sb.append(strline);
                        }
                        String json = sb.toString();
                        Log.e("getUserViewCarItem","json"+json);
                        // Text before the first "###" is ignored and index 1 holds the JSON array;
                        // "x###[...]" splits into two parts, while a body without the marker gives
                        // one part and goes to the alert.
                        String [] response_split = json.split("###");
                        if (response_split.length > 1) {
                            String dataStr = response_split[1];

                            itemList = new ArrayList<Map>();
                            itemNameList = new ArrayList<String>();//資料項目list
                            itemTitleList = new ArrayList<String>();//對應資料項目list
                            // The licence column is prepended so it always shows first, ahead of
                            // the columns the service lists; its key is looked up in each car map
                            // like any other.
                            itemNameList.add("Lincence");
                            itemTitleList.add("車號");

                            JSONArray jArray = new JSONArray(dataStr);
                            for (int j = 0; j < jArray.length(); j++) {
                                // Each element is re-parsed from its text and flattened with
                                // jsonToMap; Item_name becomes the key looked up in car maps and
                                // Item_Title the header text.
                                Map<String, Object> item = jsonToMap(new JSONObject(jArray.get(j).toString()));
                                itemList.add(item);
                                String itemName = (String) item.get("Item_name");
                                itemNameList.add(itemName);
                                String itemTitle = (String) item.get("Item_Title");
                                itemTitleList.add(itemTitle);
                            }

                            // The car request starts only after the column lists exist, since the
                            // adapter indexes both by the same column position.
                            fetchCarDataList();

                        } else {
                            loadingDialog.dismiss();
                            simpleAlert("提示", "網路連線失敗，請重新操作一次！", CarListActivity.this);
                        }
                    } catch (IOException ie) {
                        ie.printStackTrace();
                    } catch (JSONException je) {
                        je.printStackTrace();
                        simpleAlert("提示", "網路連線失敗，請重新操作一次！", CarListActivity.this);
                    }
                } catch (UnsupportedEncodingException ue) {
                    ue.printStackTrace();
                }
            }
        };

        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                // Volley calls this on a timeout or HTTP error once the retry policy is spent; the
                // trailing asterisk is the only difference from the parse-failure message.
                simpleAlert("提示", "網路連線失敗，請重新操作一次！*", CarListActivity.this);
            }
        };

        VolleySoupRequest stringRequest = new VolleySoupRequest(Request.Method.POST, urlStr, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("su_no", appDelegate.mPref.getString(kSharedPreferencesUserDataCompany, ""));
                params.put("user_no", appDelegate.mPref.getString(kSharedPreferencesUserDataAccount, ""));
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f)); //意思是30秒後timeout一次,次數是一次
        queue.add(stringRequest);
    }

    void fetchCarDataList() {

        // Same request and parsing pattern as fetchColumnDataList, but for vehicle rows; a valid
        // array replaces carMapList and triggers reloadListData.
        RequestQueue queue = appDelegate.getRequestQueue();
        loadingDialog.setTitle("讀取中 ... ");
        loadingDialog.setMessage("請稍後");
        loadingDialog.show();
        String urlStr = BaseUrl + "getInstantCarListByDept_Android";
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loadingDialog.dismiss();
                ByteArrayInputStream bis = null;
                try {
                    bis = new ByteArrayInputStream(response.getBytes("UTF-8"));
                    BufferedReader bufreader = new BufferedReader(new InputStreamReader(bis));
                    StringBuilder sb = new StringBuilder();
                    String strline = null;
                    try {
                        while ((strline = bufreader.readLine()) != null) {
                            sb.append(strline);
                        }
                        String json = sb.toString();
                        Log.e("getInstantAndroid","json:"+json);
                        String [] response_split = json.split("###");

                        if (response_split.length > 1) {
                            String dataStr = response_split[1];


                            // Payloads that signal no user or an HTML page get the alert instead
                            // of reaching the JSON parser.
                            if (verifyAccount(dataStr)) {
                                try {
                                    JSONArray jArray = new JSONArray(dataStr);
                                    carMapList = new ArrayList<Map>();
                                    carMapList.clear();
                                    for (int i = 0; i < jArray.length(); i++){
                                        Map<String, Object> carMap = jsonToMap(new JSONObject(jArray.get(i).toString()));
                                        carMapList.add(carMap);
                                    }

                                    reloadListData();

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    simpleAlert("提示", "網路連線失敗，請重新操作一次！", CarListActivity.this);
                                }
                            } else {
                                simpleAlert("提示", "網路連線失敗，請重新操作一次！", CarListActivity.this);
                            }
                        } else {
                            simpleAlert("提示", "網路連線失敗，請重新操作一次！*", CarListActivity.this);
                        }
                    } catch (IOException ie) {
                        ie.printStackTrace();
                    }
                } catch (UnsupportedEncodingException ue) {
                    ue.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                simpleAlert("提示", "網路連線失敗，請重新操作一次！", CarListActivity.this);
            }
        };
        VolleySoupRequest stringRequest = new VolleySoupRequest(Request.Method.POST, urlStr, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                // userNo holds the stored company value and is sent as suno, while the stored
                // account goes out as userno.
                String userNo = appDelegate.mPref.getString(kSharedPreferencesUserDataCompany, "");
                String userAccount = appDelegate.mPref.getString(kSharedPreferencesUserDataAccount, "");
                String userDept = appDelegate.mPref.getString(kSharedPreferencesChooseDept, "");
                // An empty stored department is sent as "-100" rather than as an empty parameter.
                if (userDept.equals("")){
                    userDept="-100";
                }
                Map<String, String> params = new HashMap<String, String>();
                params.put("dept", userDept);
                params.put("suno", userNo);
                params.put("userno", userAccount);
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1f)); //意思是120秒後timeout一次,次數是一次
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f)); //意思是30秒後timeout一次,次數是一次
        queue.add(stringRequest);
    }

    private boolean verifyAccount(String dataStr) {
        // Returns false when the text before the first "#" is exactly "NoAnyUser" or the trimmed
        // payload starts with "<html"; "NoAnyUser#..." is rejected, while a JSON array starting
        // with "[" passes.
        String [] splitStrArray = dataStr.split("#");
        String firstValue = splitStrArray[0];
        return !((dataStr == null) || (dataStr.trim() == null)
                || (firstValue.equals("NoAnyUser")) || (dataStr.trim().startsWith("<html")));
    }

//==================================================

    public class MainAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        // Each row's view, kept under its position, since rows may be asked for in any order.
        HashMap<Integer, View> viewArrayList = new HashMap<Integer, View>();
        /**
         * Reassigned each time a new row is inflated, so these always point into the most recently
         * built row; getView works through its local list.
         */
        public TextView textView1;
        public TextView textView2;
        public TextView textView3;
        public TextView textView4;
        public TextView textView5;
        public TextView textView6;
        public TextView textView7;
        public TextView textView8;
        public TextView textView9;
        public TextView textView10;
        public TextView textView11;
        public TextView textView12;
        public TextView textView13;
        public TextView textView14;
        public TextView textView15;
        public TextView textView16;
        public TextView textView17;
        public TextView textView18;
        public TextView textView19;
        public TextView textView20;
        public TextView textView21;
        public TextView textView22;
        public TextView textView23;
        public TextView textView24;
        public TextView textView25;
        public TextView textView26;
        public TextView textView27;
        public TextView textView28;
        public TextView textView29;
        public TextView textView30;

        public MainAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Row count follows carMapList, so that list must be filled before the adapter is
            // attached.
            return carMapList.size();
        }

        @Override
        public Object getItem(int position) {
            return carMapList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row id equals position, matching the click handler's direct index into carMapList.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView;
            ArrayList<TextView> textViewList;
            // A cached row is returned as is, skipping the measuring and header code below;
            // convertView is not used, so each position inflates its own view once.
            if (viewArrayList.get(position) == null) {
                itemView = this.inflater.inflate(R.layout.car_list_item, null);
                textView1 = (TextView) itemView.findViewById(R.id.textView1);
                textView2 = (TextView) itemView.findViewById(R.id.textView2);
                textView3 = (TextView) itemView.findViewById(R.id.textView3);
                textView4 = (TextView) itemView.findViewById(R.id.textView4);
                textView5 = (TextView) itemView.findViewById(R.id.textView5);
                textView6 = (TextView) itemView.findViewById(R.id.textView6);
                textView7 = (TextView) itemView.findViewById(R.id.textView7);
                textView8 = (TextView) itemView.findViewById(R.id.textView8);
                textView9 = (TextView) itemView.findViewById(R.id.textView9);
                textView10 = (TextView) itemView.findViewById(R.id.textView10);
                textView11 = (TextView) itemView.findViewById(R.id.textView11);
                textView12 = (TextView) itemView.findViewById(R.id.textView12);
                textView13 = (TextView) itemView.findViewById(R.id.textView13);
                textView14 = (TextView) itemView.findViewById(R.id.textView14);
                textView15 = (TextView) itemView.findViewById(R.id.textView15);
                textView16 = (TextView) itemView.findViewById(R.id.textView16);
                textView17 = (TextView) itemView.findViewById(R.id.textView17);
                textView18 = (TextView) itemView.findViewById(R.id.textView18);
                textView19 = (TextView) itemView.findViewById(R.id.textView19);
                textView20 = (TextView) itemView.findViewById(R.id.textView20);
                textView21 = (TextView) itemView.findViewById(R.id.textView21);
                textView22 = (TextView) itemView.findViewById(R.id.textView22);
                textView23 = (TextView) itemView.findViewById(R.id.textView23);
                textView24 = (TextView) itemView.findViewById(R.id.textView24);
                textView25 = (TextView) itemView.findViewById(R.id.textView25);
                textView26 = (TextView) itemView.findViewById(R.id.textView26);
                textView27 = (TextView) itemView.findViewById(R.id.textView27);
                textView28 = (TextView) itemView.findViewById(R.id.textView28);
                textView29 = (TextView) itemView.findViewById(R.id.textView29);
                textView30 = (TextView) itemView.findViewById(R.id.textView30);

                textViewList = new ArrayList<TextView>();
                textViewList.add(textView1);
                textViewList.add(textView2);
                textViewList.add(textView3);
                textViewList.add(textView4);
                textViewList.add(textView5);
                textViewList.add(textView6);
                textViewList.add(textView7);
                textViewList.add(textView8);
                textViewList.add(textView9);
                textViewList.add(textView10);
                textViewList.add(textView11);
                textViewList.add(textView12);
                textViewList.add(textView13);
                textViewList.add(textView14);
                textViewList.add(textView15);
                textViewList.add(textView16);
                textViewList.add(textView17);
                textViewList.add(textView18);
                textViewList.add(textView19);
                textViewList.add(textView20);
                textViewList.add(textView21);
                textViewList.add(textView22);
                textViewList.add(textView23);
                textViewList.add(textView24);
                textViewList.add(textView25);
                textViewList.add(textView26);
                textViewList.add(textView27);
                textViewList.add(textView28);
                textViewList.add(textView29);
                textViewList.add(textView30);

                for (int i = 0; i < textViewList.size(); i++){
                    TextView text = textViewList.get(i);
                    // INVISIBLE, not GONE, so slots beyond the column count stay hidden but still
                    // take layout space.
                    text.setVisibility(View.INVISIBLE);
                }
            } else {
                return viewArrayList.get(position);
            }

            // Column k goes into the k-th text view, so the column count, licence column included,
            // must not exceed the thirty views.
            for (int k = 0; k < itemNameList.size(); k++) {
                Map carMap = carMapList.get(position);
                String itemName = itemNameList.get(k);
                String itemTitle = itemTitleList.get(k);

                TextView text = textViewList.get(k);
                text.setVisibility(View.VISIBLE);

                // Width falls back to 50 px when calculateTextLength recorded nothing for this
                // key, for example when there were no rows.
                int textLength = 50;//default value
                String lengthStr = itemLengthMap.get(itemName);
                if (lengthStr != null) {
                    Paint paint = text.getPaint();
                    Rect boundsTarget = new Rect();
                    // The column's longest sample text is measured with this view's paint, so
                    // width follows the actual font; 30 px of padding is added below, so a 120 px
                    // sample gives a 150 px column.
                    paint.getTextBounds(lengthStr, 0, lengthStr.length(), boundsTarget);
                    textLength = boundsTarget.width();
                }

                // Strings are shown as they are; other values, including the JSONObject.NULL
                // sentinel, numbers and nested maps, take the else branch.
                if ((carMap.get(itemName) != null) && (carMap.get(itemName).getClass().equals(String.class))) {
                    String valueStr = (String) (carMap.get(itemName));
                    text.setText(valueStr);

                    // DT values in "yyyy/MM/dd HH:mm:ss" are shown without the year; if parsing
                    // fails, the original text set above stays.
                    if (itemName.equals("DT")) {
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                        Date d;
                        try {
                            d = formatter.parse(valueStr);
                            formatter = new SimpleDateFormat("MM/dd HH:mm:ss");
                            valueStr = formatter.format(d);
                            text.setText(valueStr);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // A missing key shows the column name itself in place of a value.
                    if (carMap.get(itemName) == null) {
                        text.setText(itemName);
                    }else {
                        String valueStr = String.valueOf(carMap.get(itemName));
                        text.setText(valueStr);
                        //compressor
                        if (itemName.equals("compressor")){
                            if (valueStr.equals("true")) {
                                text.setText("有");
                                text.setTextColor(0xFF008800);
                            }else{
                                text.setText("");
                            }
                        }
                    }
                }
                int textWidth =  textLength + 30 ;
                text.setWidth(textWidth);

                // Status_int must be present as a numeric string in every row, because it is
                // parsed for every column even though only the STATUS column uses the color.
                String statusInt = (String)carMap.get("Status_int");
                int statusIntValue = Integer.valueOf(statusInt);
                //STATUS的顏色
                if (itemName.equals("STATUS")){
                    text.setTextColor(getCarStatusColor(statusIntValue));
                }

                //標題
                if (position == 0){
                    TextView sectionTitle = new TextView(CarListActivity.this);
                    sectionTitle.setTextColor(Color.WHITE);
                    sectionTitle.setText(itemTitle);
                    sectionTitle.setGravity(Gravity.CENTER);
                    sectionTitle.setTextSize(convertDpToPixel(7,CarListActivity.this));
                    // 10 dp converted to pixels and used as the left, top and bottom margins, with
                    // a right margin of zero.
                    int margin = (int) convertDpToPixel(10, CarListActivity.this);

                    sectionTitle.setWidth(textWidth);
                    LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp1.setMargins(margin, margin, 0, margin);
                    sectionTitle.setLayoutParams(lp1);
                    sectionLayout.addView(sectionTitle);
                }
            }

            viewArrayList.put(position, itemView);
            return itemView;
        }
    }

//==================================================

    void calculateTextLength(){
        // For each row and column, picks the display text (the value, or the column name when the
        // key is missing or the name is the string "null") and keeps the longer of the stored text
        // and this one, counted in characters. With a title "車號" and values "AB-12" and
        // "ABC-1234", the stored text ends as "ABC-1234".
        for (int j = 0; j < carMapList.size(); j++) {
            for (int k = 0; k < itemNameList.size(); k++) {
                Map carMap = carMapList.get(j);
                String itemName = itemNameList.get(k);
                String itemTitle = itemTitleList.get(k);

                String textStr;
                if (!itemName.equals("null") && !(carMap.get(itemName) == null)){
                        if ((carMap.get(itemName) != null) && carMap.get(itemName).getClass().equals(String.class)) {
                        textStr = (String) (carMap.get(itemName));
                    } else {
                        textStr = String.valueOf(carMap.get(itemName));
                    }
                } else {
                    textStr = itemName;
                }

                if (j == 0){
                    // Seeding with the title on the first row keeps each column at least as wide
                    // as its header; a null title is replaced by the value in the next check.
                    itemLengthMap.put(itemName,itemTitle);
                }

                int strLength = textStr.length();

                if (itemLengthMap.get(itemName) == null) {
                    itemLengthMap.put(itemName,textStr);
                }else if (strLength > itemLengthMap.get(itemName).length()){
                    itemLengthMap.put(itemName,textStr);
                }
            }
        }
    }

    public static void setMargins (View v, int l, int t, int r, int b) {
        // Only views whose layout params support margins are changed; requestLayout makes the new
        // margins take effect.
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    String appendSpaceChar(String textStr, int defaultLength){
        StringBuilder sb = new StringBuilder(textStr);
        // Adds four spaces for each character textStr is short of defaultLength: "AB" with 5 gains
        // 12 spaces, and a string as long or longer comes back unchanged.
        for(int i=0;i<(defaultLength-textStr.length());i++){
            sb.append("    ");
        }
        return sb.toString();
    }

    private int getCarStatusColor(int statusIntValue) {
        // 依狀態碼回傳顯示顏色：紅、灰，其餘為綠色
        switch (statusIntValue){
            case 95 : //Red
            case 65 :
            case 71 :
                return Color.RED;
            case 91 : //Gray
            case 93 :
            case 78 :
            case 79 :
            case 100 :
            case 68 :
                return Color.GRAY;
            // Any unlisted code, such as 50, gets the same green used for the compressor marker.
            default:// Green
                return 0xFF008800;
        }
    }
}
