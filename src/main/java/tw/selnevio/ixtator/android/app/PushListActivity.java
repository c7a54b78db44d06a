/*
 * Shows a list of pushed messages fetched from the server for a chosen start/end time range.
 * onCreate builds the views and an options dialog whose range defaults to one hour ago through
 * now. It then posts that range and the stored account to getTokenList. The reply is split on
 * "###", and its second part is parsed as a JSON array of objects, stored in dataList and shown
 * through MainAdapter. The four date/time fields change only through picker dialogs opened from
 * buttonDidClick, and the send button repeats the request with whatever the fields hold.
 */
package tw.selnevio.ixtator.android.app;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ixtator.tcat.R;
import tw.jalnenex.VolleySoupRequest;

public class PushListActivity extends BaseActivity{

    Button backButton;
    Button optionButton;

    static final int ID_DATEPICKER_START=0;
    static final int ID_DATEPICKER_END=1;
    static final int ID_TIMEPICKER_START=2;
    static final int ID_TIMEPICKER_END=3;

    DatePicker startDatePicker;
    DatePicker endDatePicker;
    EditText startDateET;
    EditText startTimeET;
    EditText endDateET;
    EditText endTimeET;

    /**
     * Seed values for the picker dialogs; each picker click overwrites them with the current time
     * before opening, so they never hold a value the user chose.
     */
    private int myYear;
    private int myMonth;
    private int myDay;
    private int myHour;
    private int myMinute;

    Button sendButton;
    ListView listView;
    /**
     * Raw list of maps, one per pushed message; it stays null until the first parsed reply, and
     * MainAdapter reads this field directly, so resetListView must only run after it is assigned.
     */
    ArrayList dataList;

    /**
     * opView is inflated once and placed in opDialog, which is shown and hidden rather than
     * rebuilt, so the four fields keep their text between openings.
     */
    View opView;
    AlertDialog opDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_list);
        initViews();

        fetchPushListRequest();
    }

    /**
     * Must run before fetchPushListRequest, because the request's getParams reads the four
     * EditTexts found here inside opView.
     */
    void initViews() {

        this.listView = (ListView) findViewById(R.id.listView);
        this.backButton = (Button) findViewById(R.id.back_button);
        this.optionButton = (Button) findViewById(R.id.show_pannel_button);
        this.backButton.setOnClickListener(buttonDidClick);
        this.optionButton.setOnClickListener(buttonDidClick);

        // Inflated with a null parent because the view is handed to the dialog, not attached to
        // the activity layout.
        this.opView = getLayoutInflater().inflate(
                R.layout.push_list_option_view, null);
        this.opDialog = new AlertDialog.Builder(this).create();
        this.opDialog.setView(opView);

        this.startDateET = (EditText) this.opView.findViewById(R.id.startDateEditText);
        this.startTimeET = (EditText) this.opView.findViewById(R.id.startTimeEditText);
        this.endDateET = (EditText) this.opView.findViewById(R.id.endDateEditText);
        this.endTimeET = (EditText) this.opView.findViewById(R.id.endTimeEditText);
        this.startDateET.setOnClickListener(buttonDidClick);

        this.startTimeET.setOnClickListener(buttonDidClick);
        this.endDateET.setOnClickListener(buttonDidClick);
        this.endTimeET.setOnClickListener(buttonDidClick);
        // Without key listeners the fields cannot be typed into but still receive clicks, so only
        // the picker callbacks write them and the text keeps the shape those callbacks produce.
        this.startDateET.setKeyListener(null);
        this.startTimeET.setKeyListener(null);
        this.endDateET.setKeyListener(null);
        this.endTimeET.setKeyListener(null);


        final Calendar now=Calendar.getInstance();
        myYear=now.get(now.YEAR);
        myMonth=now.get(now.MONTH);
        myDay=now.get(now.DAY_OF_MONTH);
        myHour=now.get(now.HOUR_OF_DAY);
        myMinute=now.get(now.MINUTE);

        // Calendar.MONTH is zero-based, hence +1, and month and day are padded to two digits, e.g.
        // month index 3 and day 7 become "-04-07".
        String today=String.valueOf(myYear)+"-"+String.format("%02d", myMonth+1)+"-"+String.format("%02d",myDay);
        // the default range starts one hour before now, which may fall on the previous day
        final Calendar hourAgo=(Calendar) now.clone();
        // Calendar.add carries into the date, so at 00:20 the start becomes 23:20 on the previous
        // day while the end stays today at 00:20.
        hourAgo.add(Calendar.HOUR_OF_DAY, -1);
        String startDay=String.valueOf(hourAgo.get(Calendar.YEAR))+"-"+String.format("%02d", hourAgo.get(Calendar.MONTH)+1)+"-"+String.format("%02d",hourAgo.get(Calendar.DAY_OF_MONTH));
        String nowtime_start=String.format("%02d",hourAgo.get(Calendar.HOUR_OF_DAY))+":"+String.format("%02d",hourAgo.get(Calendar.MINUTE));
        String nowtime_end=String.format("%02d",myHour)+":"+String.format("%02d",myMinute);

        this.startDateET.setText(startDay);
        this.endDateET.setText(today);
        this.startTimeET.setText(nowtime_start);
        this.endTimeET.setText(nowtime_end);

        this.sendButton = (Button) this.opView.findViewById(R.id.sendButton);
        this.sendButton.setOnClickListener(buttonDidClick);

    }

    /**
     * A new adapter is attached each time instead of notifying the old one; it reads whatever
     * dataList holds on each getCount and getView.
     */
    void resetListView() {
        MainAdapter adapter = new MainAdapter(this);
        this.listView.setAdapter(adapter);
    }

    /**
     * One listener serves every clickable view, dispatching by comparing the clicked view's
     * identity with the stored fields; the checks are independent, so only the branch for the
     * matching view runs.
     */
    private View.OnClickListener buttonDidClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                finish();
            }
            if (v == optionButton) {
                opDialog.show();
            }
            // Date pickers open on today's date, not on the date already in the field, and the
            // chosen date is formatted by setDateFormat.
            if (v == startDateET) {
                final Calendar now=Calendar.getInstance();
                myYear=now.get(now.YEAR);
                myMonth=now.get(now.MONTH);
                myDay=now.get(now.DAY_OF_MONTH);
                DatePickerDialog datePickerDialog=new DatePickerDialog(
                        PushListActivity.this, new DatePickerDialog.OnDateSetListener(){
                    @Override
                    public void onDateSet(DatePicker view,int year, int month, int day){
                        String my_startdate = setDateFormat(year,month,day);
                        startDateET.setText(my_startdate);
                    }
                },
                        myYear, myMonth, myDay);
                datePickerDialog.show();
            }
            if (v == startTimeET) {
                final Calendar now=Calendar.getInstance();
                myHour=now.get(now.HOUR_OF_DAY);
                myMinute=now.get(now.MINUTE);
                // The false argument selects 12-hour display in the picker, but onTimeSet receives
                // a 0-23 hour, so the field gets a 24-hour "HH:mm" string, e.g. 3 pm is written as
                // "15:00".
                TimePickerDialog timePickerDialog=new TimePickerDialog(
                        PushListActivity.this, new TimePickerDialog.OnTimeSetListener(){
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute){
                        startTimeET.setText(String.format("%02d",hour) + ":" + String.format("%02d",minute));
                    }
                },
                        myHour, myMinute, false);
                timePickerDialog.show();
            }
            if (v == endDateET) {
                final Calendar now=Calendar.getInstance();
                myYear=now.get(now.YEAR);
                myMonth=now.get(now.MONTH);
                myDay=now.get(now.DAY_OF_MONTH);
                DatePickerDialog datePickerDialog=new DatePickerDialog(
                        PushListActivity.this, new DatePickerDialog.OnDateSetListener(){
                    @Override
                    public void onDateSet(DatePicker view,int year, int month, int day){
                        String my_enddate = setDateFormat(year,month,day);
                        endDateET.setText(my_enddate);
                    }
                },
                        myYear, myMonth, myDay);
                datePickerDialog.show();
            }
            if (v == endTimeET) {
                final Calendar now=Calendar.getInstance();
                myHour=now.get(now.HOUR_OF_DAY);
                myMinute=now.get(now.MINUTE);
                TimePickerDialog timePickerDialog=new TimePickerDialog(
                        PushListActivity.this, new TimePickerDialog.OnTimeSetListener(){
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute){
                        endTimeET.setText(String.format("%02d",hour) + ":" + String.format("%02d",minute));
                    }
                },
                        myHour, myMinute, false);
                timePickerDialog.show();
            }
            // The request reads the fields when Volley builds its parameters, so the values
            // current at send time are sent; hide keeps the same dialog instance for the next
            // opening.
            if (v == sendButton) {
                fetchPushListRequest();
                opDialog.hide();
            }
        }
    };

    // Volley Request
    private void fetchPushListRequest() {

        RequestQueue queue = appDelegate.getRequestQueue();
        loadingDialog.setTitle("讀取中 ... ");
        loadingDialog.setMessage("請稍後");
        // The loading dialog is shown before queueing and is dismissed in both the success and the
        // error listener.
        loadingDialog.show();
        String url = BaseUrl + "getTokenList";
        final VolleySoupRequest stringRequest = new VolleySoupRequest(
                Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                loadingDialog.dismiss();
                InputStream in = null;
                try {
                    in = new ByteArrayInputStream(response.getBytes("UTF-8"));
                    // Reading line by line and appending drops the line breaks, so the reply is
                    // joined into one line before it is split.
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(in));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    try {
                        while ((line = br.readLine()) != null)
                            sb.append(line);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }

                    String resString = sb.toString();

                    // Only the part at index 1 is parsed, e.g. "x###[...]" splits into "x" and
                    // "[...]"; a reply without the separator gives one token and returns with the
                    // list unchanged.
                    String delims = "###";
                    String[] tokens = resString.split(delims);
                    if (tokens == null || tokens.length <= 1)
                        return;
                    String content = tokens[1];

                    {
                        try {
                            JSONArray loArray = new JSONArray(content);
                            if (loArray != null) {
                                // dataList is replaced whenever the payload parses as an array,
                                // and the list is rebuilt from it, empty or not.
                                dataList = new ArrayList();

                                if (loArray.length() > 0) {
                                    for (int i = 0; i < loArray.length(); i++) {
                                        // Each element is turned back into text, re-parsed as a
                                        // JSONObject and converted by jsonToMap; an element that
                                        // is not an object throws JSONException, which is caught
                                        // below before resetListView runs.
                                        Map<String, Object> map = jsonToMap(new JSONObject(loArray.get(i).toString()));
                                        dataList.add(map);
                                    }
                                }
                                resetListView();
                            }
                        } catch (JSONException e) {
                            Log.e(" Msg", e.toString());
                            e.printStackTrace();
                        }
                    }


                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("request error ", String.valueOf(error));
                loadingDialog.dismiss();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                String userNo = appDelegate.mPref.getString(
                        "kSharedPreferencesUserDataAccount", "");

                Log.d("參數", (startDateET.getText()+" "+startTimeET.getText()));
                Log.d("參數", (endDateET.getText()+" "+endTimeET.getText()));

                Map<String, String> params = new HashMap<String, String>();
                params.put("User_No", userNo);
                params.put("StartTime", (startDateET.getText()+" "+startTimeET.getText()));
                params.put("EndTime", (endDateET.getText()+" "+endTimeET.getText()));

                Log.e("params", String.valueOf(params));
                return params;
            }
        };

        // 30000 ms timeout, one retry, multiplier 1: before retrying, Volley adds timeout ×
        // multiplier, so the retry may wait up to 60000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));

        queue.add(stringRequest);
    }

    /**
     * Binds each map in dataList to a two-line row; the item id is just the position, so ids shift
     * whenever the list is replaced.
     */
    @SuppressWarnings("unchecked")
    public class MainAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public MainAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Object getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows carry their ViewHolder in the tag, so findViewById runs only when a
            // row is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = inflater
                        .inflate(R.layout.push_list_item, null);

                holder.textView0 = (TextView) convertView
                        .findViewById(R.id.textViewMain);
                holder.textView1 = (TextView) convertView
                        .findViewById(R.id.textViewSub);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Row text comes from the "msg" and "Date" keys of each map; the cast assumes those
            // values are strings.
            Map<String, String> data = (Map<String, String>) getItem(position);
            holder.textView0.setText(data.get("msg"));
            holder.textView1.setText(data.get("Date"));

            return convertView;
        }

        private class ViewHolder {
            public TextView textView0;
            public TextView textView1;
        }
    }

    /**
     * The picker's month is zero-based, so it is incremented; month and day are not zero-padded
     * here, e.g. month index 2 and day 5 give "-3-5" after the year.
     */
    private String setDateFormat(int myyear, int mymonth, int myday) {

        String dateString = String.valueOf(myyear)+"-"+String.valueOf(mymonth+1)+"-"+String.valueOf(myday);
        return (dateString);

    }
}
