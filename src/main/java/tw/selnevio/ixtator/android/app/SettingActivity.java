/*
 * Shows and toggles the push-notification setting for the stored account. onCreate wires the back
 * button and the switch image, then fetchSwitch posts to ReadTokenPush2 and sets the image and
 * isPush from "IsPush" in the first array element returned. Tapping the image calls setSwitch,
 * which posts the opposite of isPush to SetTokenPush2. On success it calls fetchSwitch again, so
 * the image and isPush follow what the server then reports. isPush changes only in fetchSwitch's
 * response handler.
 */
package tw.selnevio.ixtator.android.app;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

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
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ixtator.tcat.R;
import tw.jalnenex.VolleySoupRequest;

public class SettingActivity extends BaseActivity {

    ImageView switchButton;
    /**
     * Local mirror of the server setting as last read; it stays false until the first fetch
     * returns, so a tap before then asks to turn pushes on.
     */
    Boolean isPush = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        this.switchButton = (ImageView) findViewById(R.id.push_switch_button);
        this.switchButton.setOnClickListener(switchDidClick);
        Button backButton = (Button) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        fetchSwitch();
    }

    private View.OnClickListener switchDidClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each tap sends one request; isPush does not change until the follow-up fetch
            // answers, so taps in between send the same value again.
            setSwitch();
        }

    };

    void fetchSwitch() {
        RequestQueue queue = appDelegate.getRequestQueue();
        String url = BaseUrl + "ReadTokenPush2";
        final VolleySoupRequest stringRequest = new VolleySoupRequest(
                Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                loadingDialog.dismiss();
                InputStream in = null;
                try {
                    in = new ByteArrayInputStream(response.getBytes("UTF-8"));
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
                    // The reply uses the same framing as the push list: the part after "###" holds
                    // a JSON array, and fewer than two parts returns without touching the switch.
                    String r = sb.toString();
                    String delims = "###";
                    String[] tokens = r.split(delims);
                    if (tokens.length <= 1)
                        return;
                    String content = tokens[1];
                    Log.e("switch", content);
                    {
                        try {
                            JSONArray loArray =
                                    new JSONArray(content);
                            if (loArray != null) {
                                if (loArray.length() > 0) {
                                    // Only the first element is read, and an empty array leaves
                                    // the image and isPush as they were.
                                    JSONObject jsonData = new JSONObject(loArray.get(0).toString());
                                    Map<String, Object> map = jsonToMap(jsonData);
                                    // The value is cast to Boolean and unboxed by the if, so a
                                    // missing "IsPush" key gives null and throws there.
                                    Boolean get_switch = (Boolean) map.get("IsPush");
                                    if (get_switch) {
                                        switchButton
                                            .setImageResource(R.drawable.push_switch_on);
                                        isPush = true;
                                    } else {
                                        switchButton
                                                .setImageResource(R.drawable.push_switch_off);
                                        isPush = false; }
                                }
                            }
                        } catch (JSONException e) {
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
            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                String userNo = appDelegate.mPref.getString(
                        "kSharedPreferencesUserDataAccount", "");
                // This request uses lowercase user_no plus a fixed app_name, and the account falls
                // back to an empty string if none is stored.
                params.put("user_no", userNo);
                params.put("app_name", "TCat");

                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1f));
        // This call replaces the policy set just above, so the request runs with a 30000 ms
        // timeout and one retry.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));
        queue.add(stringRequest);
    }

    void setSwitch() {
        RequestQueue queue = appDelegate.getRequestQueue();
        String url = BaseUrl + "SetTokenPush2";
        final VolleySoupRequest stringRequest = new VolleySoupRequest(
                Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                loadingDialog.dismiss();
                InputStream in = null;
                try {
                    in = new ByteArrayInputStream(response.getBytes("UTF-8"));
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
                    String r = sb.toString();
                    Log.e("set switch", r);

                    // The set reply is only logged; the shown state comes from this fresh read, so
                    // the image changes only if the server now reports the new value.
                    fetchSwitch();

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                // Sends the inverse of the current state, "0" when pushes are on and "1" when off,
                // using isPush as it stands when Volley builds the body.
                String switchMsg = "";
                if (isPush)
                    switchMsg = "0";
                else
                    switchMsg = "1";

                Map<String, String> params = new HashMap<String, String>();
                String userNo = appDelegate.mPref.getString(
                        "kSharedPreferencesUserDataAccount", "");
                params.put("user_no", userNo);
                params.put("IsPush", switchMsg);
                params.put("app_name", "TCat");

                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1f));

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));
        queue.add(stringRequest);
    }
}
