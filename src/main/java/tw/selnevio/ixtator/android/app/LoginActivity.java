/*
 * Runs the login screen. onCreate opens the shared preferences editor, registers a receiver for
 * finished downloads, asks for runtime permissions, posts the version check and then builds the
 * views from saved preferences. A successful version reply chains into the announcement request.
 * It may offer a browser link to a newer build, and the receiver can prompt an APK install when a
 * download completes. A login click checks the inputs, posts the credentials with the stored push
 * token and checks the reply. It then writes the checkbox choices and account to preferences and
 * opens MainActivity with the push extras it received. All three requests share the inherited
 * loadingDialog, request queue and BaseUrl, so only one spinner state exists at a time.
 */
package tw.selnevio.ixtator.android.app;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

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

public class LoginActivity extends BaseActivity {

    /**
     * The states of these two checkboxes are saved as "yes" or "no" strings after a successful
     * login, and initViews reads them back to prefill the form and decide on auto-login.
     */
    CheckBox remCheckBox, autoLoginCheckBox;
    EditText companyText, accountText, passwordText;
    Button tryLoginButton;
    TextView versionTextView;

    /**
     * A fixed company code: it is sent as "su_no" with each login, saved to preferences on
     * success, and it keeps the company check in checkInputFields always true.
     */
    private String company_id = "TCat";

    /**
     * Request code that requestPermission passes with its single batched permission request.
     */
    private static final int PERMISSION_ALL = 100;

    /**
     * Created once in onCreate from the user-data preferences and reused by the login success
     * handler, so all writes go to that same file.
     */
    SharedPreferences.Editor editor;

    /**
     * Created on the main thread during construction, so posted runnables run on the UI thread
     * after the current work, such as onCreate, has returned.
     */
    Handler threadHandler = new Handler();
    /**
     * True unless the launching intent carries a "login_flag" extra; only initViews reads it, to
     * decide whether a saved auto-login may fire.
     */
    boolean shouldLogin;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate; the receiver is registered for the
        // whole life of the activity and is released here.
        unregisterReceiver(onComplete);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Same preferences file that initViews and the login request read, keyed by a string
        // resource rather than a literal.
        final SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(R.string.kSharedPreferencesUserData), Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        // Registered before any request goes out, so a download that finishes while this screen is
        // open reaches onComplete.
        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // Any non-null value of the extra disables auto-login; its contents are never examined,
        // only its presence.
        String last_login = (String)getIntent().getSerializableExtra("login_flag");
        if(last_login != null){
            shouldLogin = false;
        }else {
            shouldLogin = true;
        }

        // On API 23 and later this may show the system permission prompt over the screen while the
        // version request runs.
        requestPermission();

        // The request is asynchronous and its reply arrives later on the main thread, so initViews
        // below runs first and the views exist before any dialog from the reply.
        postCheckVersionRequest();

        // Also wires the click listener that auto-login relies on, which is why auto-login is
        // posted rather than run inline.
        initViews();
    }


    private void initViews(){

        accountText = (EditText)findViewById(R.id.txt_account);
        passwordText = (EditText)findViewById(R.id.txt_password);
        remCheckBox = (CheckBox)findViewById(R.id.chk_remerber_pwd);
        autoLoginCheckBox = (CheckBox)findViewById(R.id.chk_auto_login);
        tryLoginButton = (Button)findViewById(R.id.btn_login);
        tryLoginButton.setOnClickListener(buttonDidClick);
        remCheckBox.setOnClickListener(buttonDidClick);
        autoLoginCheckBox.setOnClickListener(buttonDidClick);

        SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(R.string.kSharedPreferencesUserData), Context.MODE_PRIVATE);

        // Both flags default to an empty string when never saved, so a first launch fails the
        // "yes" checks and leaves the form empty.
        String safeAccount = sharedPreferences.getString(getResources().getString(R.string.kSharedPreferencesSafeAccount), "");
        String autoLogin = sharedPreferences.getString(getResources().getString(R.string.kSharedPreferencesAutoLogin), "");

        // Account and password are restored only for a remembered account; auto-login is nested
        // inside, so it never fires without a remembered account.
        if (safeAccount.equals("yes")) {

            String account = sharedPreferences.getString(getResources().getString(R.string.kSharedPreferencesUserDataAccount), "");
            String company = sharedPreferences.getString(getResources().getString(R.string.kSharedPreferencesUserDataCompany), "");
            String password = sharedPreferences.getString(getResources().getString(R.string.kSharedPreferencesUserDataPassword), "");

            Log.e("share preference ", "account : " + account);
            Log.e("share preference ", "company : " + company);

                // Restoring the checkbox state matters: the next successful login rewrites the
                // stored flags from these boxes.
                remCheckBox.setChecked(true);
                accountText.setText(account);
                passwordText.setText(password);

                if(autoLogin.equals("yes")){
                    autoLoginCheckBox.setChecked(true);
                    // logs in by itself, unless the screen was opened by logout
                    if(shouldLogin){
                        // Posting defers the click until onCreate has finished, so the version
                        // text and every view are ready. performClick goes through buttonDidClick,
                        // so an empty saved password still fails checkInputFields.
                        threadHandler.post(new Runnable() {
                            public void run() {
                                tryLoginButton.performClick();
                            }
                        });
                    }
                }

        }


        //Set App versionText
        versionTextView = (TextView)findViewById(R.id.version_text_view);
        // The prefix is shown first so the label is never blank if the package lookup throws.
        String versionText = "Ver :";
        versionTextView.setText(versionText);
        try {
            String verName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionText = "Ver :"+verName;
            versionTextView.setText(versionText);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Asks the server for an announcement with no parameters and shows the first entry's "Msg" in
     * a dialog that has to be dismissed with its button. It is started only from the version
     * check's success handler.
     */
    private void fetchAnnouncementRequest() {

        RequestQueue queue = appDelegate.getRequestQueue();
        loadingDialog.setTitle("讀取中 ... ");
        loadingDialog.setMessage("請稍後");
        loadingDialog.show();
        String url = BaseUrl + "getAnnouncement";
        VolleySoupRequest stringRequest = new VolleySoupRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        loadingDialog.dismiss();

                        try {
                            // Re-reads the reply line by line and appends without separators, so
                            // line breaks are dropped before parsing; a body of "a\nb" becomes
                            // "ab".
                            InputStream inputStream = new ByteArrayInputStream(response.getBytes("UTF-8"));
                            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                            StringBuilder sb = new StringBuilder();
                            String line;
                            try {
                                while((line = bufferedReader.readLine()) != null) {
                                    sb.append(line);
                                }

                                String responseStr = sb.toString();
                                // The JSON sits after the first "###" marker. For
                                // "head###[{\"Msg\":\"x\"}]" the split gives two parts and res[1]
                                // is the array. A reply with no marker, or with nothing after it,
                                // yields one part and is ignored without a dialog.
                                String[] res = responseStr.split("###");
                                if(res != null && res.length > 1){
                                    String json = res[1];

                                    Log.e(" getAnnouncement" , json);

                                    try {
                                        JSONArray jsonData = new JSONArray(json);
                                        int res_length = jsonData.length();
                                        if(res_length > 0) {

                                            // Only the first element of the array is used; later
                                            // entries are ignored, and an empty array shows
                                            // nothing.
                                            JSONObject res_json = new JSONObject(jsonData.get(0).toString());
                                            Map<String, Object> jsonDataMap = jsonToMap(res_json);
                                            String res_msg = (String) jsonDataMap.get("Msg");
                                            // A null or empty message means there is no
                                            // announcement to show, so no dialog appears.
                                            if(res_msg!= null && res_msg.length() > 0){

                                                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                                                builder.setTitle("公告");
                                                builder.setMessage(res_msg);
                                                builder.setCancelable(false);
                                                builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        // User clicked OK button
                                                    }
                                                });
                                                AlertDialog dialog = builder.show();

                                            }

                                        }


                                    } catch (JSONException e) {
                                        Log.e(" Msg", e.toString());
                                        e.printStackTrace();
                                    }

                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        }catch (UnsupportedEncodingException ex){
                            ex.printStackTrace();
                        }

                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        Log.e("request error ", String.valueOf(error));
                        // Every request in this activity shares this error handling, so a failed
                        // announcement fetch also shows the login-error alert.
                        loadingDialog.dismiss();
                        simpleAlert("提示", "登入資訊有誤，請重新登入！", LoginActivity.this);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // The announcement endpoint is posted with an empty form body.
                Map<String, String> params = new HashMap<String, String>();

                return params;
            }
        };
        // Volley's DefaultRetryPolicy with 30000 ms, one retry and multiplier 1.0 waits 30 s, then
        // grows the timeout by 30000 × 1.0 to 60 s for the single retry.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        queue.add(stringRequest);
    }

    /**
     * Sends the app name and platform to the version endpoint and compares the returned "app_ver"
     * with this build's versionCode. When the server's number is higher, a dialog offers to open
     * "app_url" in a browser.
     */
    private void postCheckVersionRequest() {

        RequestQueue queue = appDelegate.getRequestQueue();
        loadingDialog.setTitle("讀取中 ... ");
        loadingDialog.setMessage("請稍後");
        loadingDialog.show();
        String url = BaseUrl + "agetver";
        VolleySoupRequest stringRequest = new VolleySoupRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Dismissing before fetchAnnouncementRequest matters: that call shows the
                        // same loadingDialog again, and a later dismiss here would hide the
                        // announcement's spinner.
                        loadingDialog.dismiss();
                        // Started before this reply is parsed, so the announcement request runs
                        // whether or not the version data is valid.
                        fetchAnnouncementRequest();
                        try {
                            InputStream inputStream = new ByteArrayInputStream(response.getBytes("UTF-8"));
                            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                            StringBuilder sb = new StringBuilder();
                            String line;
                            try {
                                while((line = bufferedReader.readLine()) != null) {
                                    sb.append(line);
                                }

                                String responseStr = sb.toString();
                                // Unlike the other two handlers there is no "###" split; instead
                                // any HTML markup is stripped and entities are decoded, so the
                                // remaining text must be a JSON array.
                                responseStr = Html.fromHtml(responseStr).toString();

                                Log.e("test" , "parse json" + responseStr);
                                try {
                                    JSONArray jsonData = new JSONArray(responseStr);
                                    int res_length = jsonData.length();
                                    if(res_length > 0){
                                        JSONObject res_json = new JSONObject(jsonData.get(0).toString());
                                        Map<String, Object> res_map = jsonToMap(res_json);
                                        // Both values are read from the first array element only;
                                        // if "app_ver" is missing, the comparison below is
                                        // skipped.
                                        String app_version = (String) res_map.get("app_ver");
                                        final String app_url = (String) res_map.get("app_url");

                                        int verCode = 0;
                                        try {
                                            // The integer versionCode from the manifest, not the
                                            // dotted versionName, is what the server value is
                                            // compared against.
                                            verCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                                        } catch (PackageManager.NameNotFoundException e) {
                                            e.printStackTrace();
                                            Log.d("test","error:"+e);
                                            return;
                                        }

                                        Log.d("test","app:");
                                        if(app_version!= null && app_version.contains(".")){
                                            // Removes every dot and reads the rest as one integer.
                                            // "1.0.5" becomes 105, so a build with versionCode 104
                                            // sees the prompt and one with 105 does not. A value
                                            // with no dot is skipped by the check above.
                                            int appVersion = Integer.parseInt(app_version.replace(".", ""));
                                            Log.d("test","appVersion:" + appVersion +",versionName:"+verCode);
                                            if(appVersion > verCode){

                                                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                                                builder.setTitle("提示");
                                                builder.setMessage("偵測到新的App版本，是否前往下載？");
                                                builder.setCancelable(false);
                                                // This positive button only closes the dialog; the
                                                // download link is opened only by the other button.
                                                builder.setPositiveButton("否", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        // User clicked Cancel button
                                                    }
                                                });

                                                builder.setNegativeButton("是", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        // Open the download link in a browser

                                                        Intent i = new Intent();
                                                        i.setAction(Intent.ACTION_VIEW);
                                                        // app_url is captured as final so this listener can
                                                        // read it; the link opens through whatever app
                                                        // handles ACTION_VIEW for it.
                                                        i.setData(Uri.parse(app_url));
                                                        startActivity(i);
                                                        // Closes the login screen after handing off to the
                                                        // browser, so returning leaves this activity rather
                                                        // than showing a stale form.
                                                        finish();

                                                    }
                                                });
                                                AlertDialog dialog = builder.show();

                                            }
                                        }

                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        }catch (UnsupportedEncodingException ex){
                            ex.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        Log.e("request error ", String.valueOf(error));
                        loadingDialog.dismiss();
                        simpleAlert("提示", "登入資訊有誤，請重新登入！", LoginActivity.this);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("app_name", "tcat");
                params.put("mobile", "android");
                Log.e("get params ", params.toString());
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        queue.add(stringRequest);
    }

    /**
     * Posts the company code, account, password and push token, then checks the reply with
     * verifyAccount. On success it saves the form state and opens MainActivity; otherwise an alert
     * stays on this screen.
     */
    private void postLoginRequest() {

        RequestQueue queue = appDelegate.getRequestQueue();
        loadingDialog.setTitle("讀取中 ... ");
        loadingDialog.setMessage("請稍後");
        loadingDialog.show();
        String url = BaseUrl + "getUserLogin3";
        VolleySoupRequest stringRequest = new VolleySoupRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        loadingDialog.dismiss();
                        try {
                            InputStream inputStream = new ByteArrayInputStream(response.getBytes("UTF-8"));
                            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                            StringBuilder sb = new StringBuilder();
                            String line;
                            try {
                                while((line = bufferedReader.readLine()) != null) {
                                    sb.append(line);
                                }

                                String responseStr = sb.toString();
                                // Same "###" framing as the announcement reply. When there is no
                                // second part the host reply is treated as malformed, which gives
                                // a different alert from bad credentials.
                                String[] res = responseStr.split("###");
                                if(res != null && res.length > 1){
                                    String json = res[1];

                                    Log.e(" ogin request : " , "json" + json);

                                    // verifyAccount only rules out known failure shapes; the user
                                    // JSON is not parsed or stored here.
                                    if(verifyAccount(json) == true){

                                        // move to main page

                                        if(remCheckBox.isChecked()) {
                                            // These flags are what initViews reads on the next
                                            // launch to restore the form and decide on auto-login.
                                            editor.putString(getResources().getString(R.string.kSharedPreferencesSafeAccount), "yes");
                                        }
                                        else {
                                            editor.putString(getResources().getString(R.string.kSharedPreferencesSafeAccount), "no");
                                        }

                                        if(autoLoginCheckBox.isChecked()) {
                                            editor.putString(getResources().getString(R.string.kSharedPreferencesAutoLogin), "yes");
                                        }
                                        else {
                                            editor.putString(getResources().getString(R.string.kSharedPreferencesAutoLogin), "no");
                                        }

                                        editor.putString(getResources().getString(R.string.kSharedPreferencesUserDataAccount), accountText.getText().toString());
                                        editor.putString(getResources().getString(R.string.kSharedPreferencesUserDataCompany), company_id);
                                        // The password is kept only for a remembered account, which fills it in on open.
                                        editor.putString(getResources().getString(R.string.kSharedPreferencesUserDataPassword), remCheckBox.isChecked() ? passwordText.getText().toString() : "");
                                        // commit writes synchronously, so the saved flags and
                                        // account are on disk before MainActivity starts and this
                                        // activity finishes.
                                        editor.commit();

                                        // Push extras from the launching intent are passed through
                                        // unchanged; missing ones arrive in MainActivity as null.
                                        String body = getIntent().getStringExtra("FCM_BODY");
                                        String carID = getIntent().getStringExtra("FCM_CAR_ID");
                                        String dept = getIntent().getStringExtra("FCM_DEPT");

                                            Intent intent = new Intent();
                                            intent.putExtra("FCM_BODY",body);
                                            intent.putExtra("FCM_CAR_ID",carID);
                                            intent.putExtra("FCM_DEPT",dept);
                                            intent.setClass(LoginActivity.this, MainActivity.class); //切換Activity
                                            startActivity(intent); //啟動切換

                                        // Finishing removes the login screen from the back stack,
                                        // so Back from MainActivity does not return here.
                                        finish();
                                    }
                                    else{
                                        simpleAlert("提示", "登入資訊有誤，請重新登入！", LoginActivity.this);
                                    }

                                }
                                else{

                                    // Shown when the reply lacks the "###" separated part, as
                                    // opposed to a parsed reply that verifyAccount rejects.
                                    simpleAlert("提示", "登入主機異常，請重新登入！", LoginActivity.this);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        }catch (UnsupportedEncodingException ex){
                            ex.printStackTrace();
                        }

                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        Log.e("request error ", String.valueOf(error));
                        loadingDialog.dismiss();
                        simpleAlert("提示", "登入資訊有誤，請重新登入！", LoginActivity.this);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {

                SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(R.string.kSharedPreferencesUserData), Context.MODE_PRIVATE);
                // Read with a literal key rather than a string resource; an empty string is sent
                // when no token has been stored yet. Only the token's presence is logged.
                String token = sharedPreferences.getString("kSharedPreferencesUserDataPushToken", "");
                Log.e("token" , "got token : " + (token.length() > 0));


                Map<String, String> params = new HashMap<String, String>();
                // Field values are read when Volley builds the body, so edits made after the click
                // but before sending would be included.
                params.put("su_no", company_id);
                params.put("user_id", accountText.getText().toString());
                params.put("user_pwd", passwordText.getText().toString());
                params.put("Mobiletoken", token);
                params.put("mobiletype" , "android");
                params.put("app_name", "TCat");
                Log.e("get params ", params.keySet().toString());

                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        queue.add(stringRequest);
    }


    /**
     * Returns true only when the company code, account and password are all non-empty;
     * whitespace-only input counts as filled in.
     */
    private Boolean checkInputFields() {

        Boolean res = false;
        // company_id is never reassigned in this class, so in practice only the account and
        // password fields decide the result.
        if (company_id.length() > 0 && accountText.getText().toString().length() > 0 && passwordText.getText().toString().length() > 0) {
            res = true;
        }

        return res;
    }

    private void requestPermission() {

        // Below API 23 permissions are granted at install, so nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasCameraPermission = checkSelfPermission(Manifest.permission.CAMERA);
            int hasWriteExternalStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int hasINTERNETPermission = checkSelfPermission(Manifest.permission.INTERNET);
            int hasACCESS_FINE_LOCATIONPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            int hasGET_ACCOUNTSPermission = checkSelfPermission(Manifest.permission.GET_ACCOUNTS);
            int hasACCESS_COARSE_LOCATIONPermission = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            int hasACCESS_NETWORK_STATEPermission = checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE);
            int hasACCESS_WIFI_STATEPermission = checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE);
            int hasMOUNT_UNMOUNT_FILESYSTEMSPermission = checkSelfPermission(Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS);
            int hasVIBRATEPermission = checkSelfPermission(Manifest.permission.VIBRATE);


            // A single missing permission triggers a request for the whole list of ten, not just
            // the ones still missing.
            if(     hasCameraPermission != PackageManager.PERMISSION_GRANTED
                    || hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED
                    || hasINTERNETPermission != PackageManager.PERMISSION_GRANTED
                    || hasACCESS_FINE_LOCATIONPermission != PackageManager.PERMISSION_GRANTED
                    || hasGET_ACCOUNTSPermission != PackageManager.PERMISSION_GRANTED
                    || hasACCESS_COARSE_LOCATIONPermission != PackageManager.PERMISSION_GRANTED
                    || hasACCESS_NETWORK_STATEPermission != PackageManager.PERMISSION_GRANTED
                    || hasACCESS_WIFI_STATEPermission != PackageManager.PERMISSION_GRANTED
                    || hasMOUNT_UNMOUNT_FILESYSTEMSPermission != PackageManager.PERMISSION_GRANTED
                    || hasVIBRATEPermission != PackageManager.PERMISSION_GRANTED
            ){

                // Same ten permissions as the check above, listed in a slightly different order;
                // the system prompts only for those that need runtime approval.
                String [] PERMISSIONS = {   Manifest.permission.CAMERA,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.INTERNET,
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.GET_ACCOUNTS,
                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                        Manifest.permission.ACCESS_NETWORK_STATE,
                                        Manifest.permission.ACCESS_WIFI_STATE,
                                        Manifest.permission.VIBRATE,
                                        Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS
                                    };

                requestPermissions(PERMISSIONS, PERMISSION_ALL);
            }
        }
    }

    /**
     * Decides success by ruling out failure shapes. The reply is rejected if it contains
     * "NoAnyUser", starts with "<html" after trimming, or is exactly "[]". Anything else,
     * including unparsable text, counts as a valid login.
     */
    private boolean verifyAccount(String responseData){

        boolean res = false;

        if(responseData != null && responseData.trim() != null){

            // The "[]" test compares the untrimmed string, so " []" with a leading space passes as
            // a login; the "<html" test trims first.
            if(responseData.indexOf("NoAnyUser") < 0 && !responseData.trim().startsWith("<html") && !responseData.equals("[]")) {

                String userDataJSON = responseData.trim();
                res = true;

                Log.e("check res data " , responseData);
                Log.e("check res user data " , userDataJSON);

                Log.e("check res json length " , String.valueOf(responseData.length()));
            }

        }

        return res;
    }

    /**
     * Shared by the login button and both checkboxes; checkbox clicks match no branch and do
     * nothing here, since their state is read only at login time.
     */
    private View.OnClickListener buttonDidClick = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            if (v == tryLoginButton) {

                // Runs for real clicks and for the auto-login click posted in initViews alike.
                if (checkInputFields() == true) {

                    postLoginRequest();

                }
                else{

                    simpleAlert("提示", "資訊尚未輸入完整！", LoginActivity.this);
                }
            }
        }
    };

    DownloadManager downloadManager;
    /**
     * Handles every download-complete broadcast while the activity is registered. It looks the
     * download up by id and, if it succeeded, opens the package installer on the file and closes
     * this screen.
     */
    BroadcastReceiver onComplete = new BroadcastReceiver() {
        public void onReceive(Context ctxt, Intent intent) {

            DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            Bundle extras = intent.getExtras();
            DownloadManager.Query q = new DownloadManager.Query();
            // The id comes from the broadcast extras; a missing extra reads as 0 from getLong.
            q.setFilterById(extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID));
            Cursor c = manager.query(q);

            // An id with no matching row leaves the cursor empty, so nothing happens apart from
            // closing it.
            if (c.moveToFirst()) {

                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    // The local URI is given as a string by DownloadManager and parsed back into a
                    // Uri for the installer intent.
                    String filePath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    Log.e("filePath" , filePath);

                    // The package-archive MIME type routes the view intent to the system installer
                    // rather than a generic file viewer.
                    Intent promptInstall = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(Uri.parse(filePath),
                                    "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(promptInstall);
                    // Closes the login screen once the install prompt is launched.
                    finish();
                }
            }
            // Closed on every path, including a failed or missing download.
            c.close();
        }
    };


}
