/*
 * Lets the user build a list of favorite departments by drilling down a department hierarchy
 * fetched from the server, then upload that list. onCreate wires the buttons and lists and calls
 * fetchMyFavoriteDeptList, and only a successful favorites reply starts fetchDeptList at level 1.
 * Each successful fetchDeptList replaces deptList, keeps a copy for that level and advances
 * curr_dept_level. DeptAdapter reads that level to pick which name key to show, and the click
 * handler reads it to choose between drilling down and adding a favorite. Both adapters read the
 * activity's list fields directly, so a reload just sets a fresh adapter, and uploadSaveDeptList
 * posts favoDeptList and closes the screen once the server confirms.
 */
package tw.selnevio.ixtator.android.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ixtator.tcat.R;
import tw.jalnenex.Dept;
import tw.jalnenex.VolleySoupRequest;
import tw.parser.DeptParser;

/**
 *
 * 設定我的最愛
 *
 * */

public class MyFavoriteSetupView extends BaseActivity {
    private List<Dept> mData_depthaschoose;
    private List<Dept> mData_dept;
    private ProgressDialog mProgdialog;
    /**
     * deptList holds the rows now shown in deptListView. deptList1, deptList2 and deptList3 are
     * copies taken when levels 2, 3 and 4 are first loaded, and the back button restores deptList1
     * or deptList2 from them.
     */
    private ArrayList<Object> deptList,deptList1,deptList2,deptList3;  //行政层级bar
    private int Working_Unit_level;
    /**
     * Set to 1 just before the first fetch, then raised to 2, 3 and 4 as each fetch succeeds. At 4
     * the rows are departments that can be added as favorites.
     */
    private int curr_dept_level;
    private ListView deptListView,favoDeptListView;
    private Button submitButton,deptBackButton;
    private TextView txt_dept_level;
    /**
     * Each entry is a Map. The code reads "dept" as the entry's identity for duplicate checks and
     * upload, and "dept_name" for display.
     */
    private ArrayList<Object> favoDeptList;  //我的最愛


    private Button back_button;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_favorite_dept);
        txt_dept_level = (TextView) findViewById(R.id.txt_dept_level);

        back_button = (Button) findViewById(R.id.back_button);
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        //上传組態
        submitButton = (Button) findViewById(R.id.btn_submitServer);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uploadSaveDeptList();
            }
        });


        //回上一階
        deptBackButton = (Button) findViewById(R.id.btn_backdept);
        deptBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didPressBackDeptButton();
            }
        });


        //已選取的
        favoDeptListView = (ListView) findViewById(R.id.favo_list_view);
        favoDeptListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(
                            AdapterView<?> parent, View v, int position, long id) {
                        // At least one favorite must remain, so with a single entry a click only
                        // shows a toast. Removing by position works because MyFavoriteAdapter
                        // draws its rows in favoDeptList order.
                        if(favoDeptList.size()>1){
                            Log.e("onItemClick ", favoDeptList.get(position).toString());
                            favoDeptList.remove(position);
                            reloadFavoriteList();
                            // Any change to the favorites shows the submit button so the new set
                            // can be uploaded.
                            submitButton.setVisibility(View.VISIBLE);
                        }else{
                            showToast("請至少保留一個選項！");
                        }
                    }
                }
        );


        //可選取的
        deptListView = (ListView) findViewById(R.id.dept_list_view);
        deptListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(
                            AdapterView<?> parent, View v, int position, long id) {
                        // position indexes deptList directly, because DeptAdapter draws its rows
                        // in deptList order.
                        if(deptList.size()>0){

                            Map map1=(Map)deptList.get(position);

                            Log.e("onItemClick ", map1.toString());

                            // The level says which rows are on screen. Level 2 rows fetch their
                            // children by dept2_id, with "-100" as dept1_id. Level 3 rows send
                            // both ids. Level 4 rows become favorites. Case 1 only changes the
                            // label and sends no request.
                            switch (curr_dept_level){
                                case 1:  //第一階 所在單位
                                    txt_dept_level.setText("業部");
                                    break;

                                case 2: //第二階 所在單位
                                    txt_dept_level.setText("營業區");
                                    String sdept2_id=(String)map1.get("dept2_id");
                                    // Example: a level-2 row with dept2_id "D2" sends dept_level
                                    // 2, "D2" and "-100". On success the reply handler stores
                                    // deptList2 and moves curr_dept_level to 3.
                                    fetchDeptList(curr_dept_level,sdept2_id,"-100");

                                    break;
                                case 3: //第三階 所在單位
                                    txt_dept_level.setText("營業所");
                                    String sdept2_id1=(String)map1.get("dept2_id");
                                    String sdept1_id1=(String)map1.get("dept1_id");
                                    fetchDeptList(curr_dept_level,sdept2_id1,sdept1_id1);

                                    break;
                                case 4: //第四階 所在單位

                                    String sdept=(String)map1.get("dept");
                                    String sdept_name=(String)map1.get("dept_name");
                                    Map dataMap=new HashMap();
                                    dataMap.put("dept_name",sdept_name);
                                    dataMap.put("dept",sdept);

                                    //不能重複選取
                                    boolean hasFlag=false;
                                    // Compares the "dept" strings of every existing favorite with
                                    // the picked one. The loop does not stop at the first match,
                                    // but one match is enough to block the add.
                                    for(int i=0;i<favoDeptList.size();i++){
                                        if(((String)((Map)favoDeptList.get(i)).get("dept")).equals(sdept)) {
                                            hasFlag=true;
                                        }
                                    }

                                    if(hasFlag==false){
                                        favoDeptList.add(dataMap);
                                        reloadFavoriteList();
                                        submitButton.setVisibility(View.VISIBLE);
                                    }else{
                                        showToast("已重複選取！");
                                    }


                                    break;



                            }
                        }
                    }
                }
        );


        // Favorites load first, and that reply starts the department fetch, so favoDeptList
        // already exists before any level-4 click scans it.
        fetchMyFavoriteDeptList();


    }




    /**
     * A fresh adapter replaces notifyDataSetChanged. The adapter reads deptList and
     * curr_dept_level when rows are drawn, so this must run after both are updated.
     */
    private void reloadDeptList(){
        DeptAdapter myFavoriteAdapter=new DeptAdapter(this);
        deptListView.setAdapter(myFavoriteAdapter);

    }

    private void reloadFavoriteList(){

        MyFavoriteAdapter myFavoriteAdapter=new MyFavoriteAdapter(this);
        favoDeptListView.setAdapter(myFavoriteAdapter);
    }

    //點選回上一階
    private void didPressBackDeptButton(){
        // Steps one level up and restores the saved rows. Going from 4 to 3 restores deptList2 and
        // keeps the back button visible. Going from 3 to 2 restores deptList1 and hides the
        // button, since level 2 is the top list. If the new level is neither 2 nor 3, only the
        // counter changes.
        if(curr_dept_level>0){

            curr_dept_level=curr_dept_level-1;
            Log.e("BackDept", String.valueOf(curr_dept_level));
            switch (curr_dept_level){
                case 2:
                    txt_dept_level.setText("業部");
                    deptBackButton.setVisibility(View.INVISIBLE);
                    deptList=new ArrayList<Object>(deptList1);  //復原
                    reloadDeptList();
                    break;
                case 3:
                    txt_dept_level.setText("營業區");
                    deptBackButton.setVisibility(View.VISIBLE);
                    deptList=new ArrayList<Object>(deptList2);  //復原
                    reloadDeptList();
                    break;
            }

        }
    }


    /**
     *
     * 上傳最愛部門名單
     *
     */
    private void uploadSaveDeptList() {

        // Posts the favorites to saveMyFavoriteDept. The shared loading dialog stays up until
        // either listener dismisses it.
        RequestQueue mRequestQueue= appDelegate.getRequestQueue();

        loadingDialog.setTitle("上傳我的最愛資料中 ... ");
        loadingDialog.setMessage("請稍後");
        loadingDialog.show();

        VolleySoupRequest deptRequest;
        String url = BaseUrl + "saveMyFavoriteDept";

        deptRequest = new VolleySoupRequest(
                Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    // The reply is read line by line and the lines are joined with no separator,
                    // then split on "###", and the second piece is the payload. Example: "x###OK"
                    // gives "OK", which counts as success. A reply with no "###" gives an empty
                    // payload and the failure toast.
                    ByteArrayInputStream bais = new ByteArrayInputStream(s.getBytes("UTF-8"));
                    BufferedReader reader = new BufferedReader(new InputStreamReader(bais));
                    String line = "";
                    StringBuilder builder = new StringBuilder();
                    try {
                        while ((line = reader.readLine()) != null) {
                            builder.append(line);
                        }
                        String resStr = builder.toString();
                        String lines[] = resStr.split("###");

                        String json = "";
                        if (lines.length > 1) {
                            json = lines[1];
                        }

                        loadingDialog.dismiss();

                        if (json.equals("OK")) {

                            loadingDialog.dismiss();

                            // The screen closes only when the user confirms the success alert, not
                            // when the reply arrives.
                            new AlertDialog.Builder(MyFavoriteSetupView.this)
                                    .setTitle("提示")
                                    .setMessage("上傳成功！")
                                    .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .show();

                        }else{
                            // Any payload other than exactly "OK" counts as failure. The favorites
                            // and the screen stay as they are, so the user can submit again.
                            showToast("上傳失敗");
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        loadingDialog.dismiss();
                        simpleAlert("提示[car 3]", "網路連線失敗，請重新操作一次！**" + e.getMessage(), MyFavoriteSetupView.this);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                loadingDialog.dismiss();
                simpleAlert("提示[car 5]", "網路連線失敗，請重新操作一次！" + volleyError.getMessage(), MyFavoriteSetupView.this);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                // Builds deptstr by quoting each favorite's "dept" and adding a comma after each.
                // Example: favorites "A01" and "B02" give "'A01','B02',". An empty list would give
                // "", but the removal rule keeps at least one entry.
                StringBuilder sb = new StringBuilder();
                for (Map dataMap : (ArrayList<Map>) (ArrayList) favoDeptList) {
                    sb.append(  "\'" + dataMap.get("dept") + "\',");  //註 最後會多一個逗點","
                }
                String dept_result =sb.toString();
                sb.setLength(0); //清空


                Map<String, String> params = new HashMap<String, String>();
               // user_no comes from the saved preferences, and is "" when no account is stored.
               params.put("user_no", appDelegate.mPref.getString("kSharedPreferencesUserDataAccount", ""));
                params.put("deptstr", dept_result);
                return params;
            }
        };

        // Volley's DefaultRetryPolicy with a 30000 ms timeout, 1 retry and a backoff multiplier of
        // 1.0 allows at most two attempts of 30 seconds each.
        deptRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        mRequestQueue.add(deptRequest);

    }




    //读取部门名单
    private void fetchDeptList(final int dept_level,final String dept2_id,final String dept1_id) {

        // Posts the level and the two parent ids to getDeptPermissionList. Callers pass "-100" for
        // both ids at level 1 and for dept1_id at level 2. Only a successful reply changes
        // deptList or the level.
        RequestQueue mRequestQueue= appDelegate.getRequestQueue();

        loadingDialog.setTitle("取得資料中 ... ");
        loadingDialog.setMessage("請稍後");
        loadingDialog.show();

        VolleySoupRequest deptRequest;
        String url = BaseUrl + "getDeptPermissionList";

        deptRequest = new VolleySoupRequest(
                Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    ByteArrayInputStream bais = new ByteArrayInputStream(s.getBytes("UTF-8"));
                    BufferedReader reader = new BufferedReader(new InputStreamReader(bais));
                    String line = "";
                    StringBuilder builder = new StringBuilder();
                    try {
                        while ((line = reader.readLine()) != null) {
                            builder.append(line);
                        }
                        String resStr = builder.toString();
                        Log.e("get favorite",resStr);
                        String lines[] = resStr.split("###");

                        String json = "";
                        if (lines.length > 1) {
                            json = lines[1];
                        }

                        loadingDialog.dismiss();
                        // A payload that contains "NoData", or is not an array of objects, counts
                        // as no data. The lists and the level stay as they were and only the
                        // dialog closes. A reply without "###" ends here too, because its payload
                        // is empty.
                        if (json.indexOf("NoData") >= 0 || !json.trim().startsWith("[{")) {
                            //NO data
                        } else {//有資料


                            try {
                                Working_Unit_level=dept_level;

                                JSONArray jarr = new JSONArray(json);
                                // deptList becomes a new list of Maps, one per array element,
                                // converted through jsonToMap.
                                deptList = new ArrayList<Object>();

                                for (int i = 0; i < jarr.length(); i++) {
                                    JSONObject jsonObj = new JSONObject(jarr.get(i).toString());
                                    Map obj = jsonToMap(jsonObj);
                                    deptList.add(obj);

                                    Log.e("json ", String.valueOf(obj));

                                }
                                // Advances from the level current at reply time, not the
                                // dept_level that was sent. Example: the first fetch runs at level
                                // 1, stores deptList1 and moves to 2. There is no case for 4, so a
                                // reply at level 4 would replace the rows without moving the
                                // level.
                                switch (curr_dept_level){
                                    case 1:
                                        deptList1=new ArrayList<Object>(deptList);
                                        curr_dept_level=2;
                                        break;
                                    case 2:
                                        deptList2=new ArrayList<Object>(deptList);
                                        curr_dept_level=3;
                                        deptBackButton.setVisibility(View.VISIBLE);
                                        break;
                                    case 3:
                                        deptList3=new ArrayList<Object>(deptList);
                                        curr_dept_level=4;
                                        deptBackButton.setVisibility(View.VISIBLE);
                                        break;
                                }
                                // Runs after the level is updated, so DeptAdapter reads the name
                                // key and icon for the new level.
                                reloadDeptList();

                            } catch (Exception e) {
                                // A JSON failure here skips the level change and the reload, so
                                // the list on screen is not redrawn for this reply.
                                System.out.println("mData.addAll ------->Error!!");
                            }
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        loadingDialog.dismiss();
                        simpleAlert("提示[activity_my_favorite_dept*]", "網路連線失敗，請重新操作一次！**" + e.getMessage(), MyFavoriteSetupView.this);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                loadingDialog.dismiss();
                simpleAlert("提示[activity_my_favorite_dept**]", "網路連線失敗，請重新操作一次！" + volleyError.getMessage(), MyFavoriteSetupView.this);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("user_no", appDelegate.mPref.getString("kSharedPreferencesUserDataAccount", ""));
                params.put("dept_level", String.valueOf(dept_level));
                params.put("dept2_id", dept2_id);
                params.put("dept1_id", dept1_id);
                Log.e("getParams ",params.toString());
                return params;
            }
        };

        deptRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        mRequestQueue.add(deptRequest);

    }



    /**
     *
     * 取得  已選取的 部門名單
     *
     */
    private void fetchMyFavoriteDeptList() {

        // Loads the user's saved favorites from getDeptServerList. Its success handler also starts
        // the department drill-down.
        RequestQueue mRequestQueue= appDelegate.getRequestQueue();

        loadingDialog.setTitle("取得資料中 ... ");
        loadingDialog.setMessage("請稍後");
       loadingDialog.show();

        VolleySoupRequest deptRequest;
        String url = BaseUrl + "getDeptServerList";

        deptRequest = new VolleySoupRequest(
                Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    ByteArrayInputStream bais = new ByteArrayInputStream(s.getBytes("UTF-8"));
                    BufferedReader reader = new BufferedReader(new InputStreamReader(bais));
                    String line = "";
                    StringBuilder builder = new StringBuilder();
                    try {
                        while ((line = reader.readLine()) != null) {
                            builder.append(line);
                        }
                        String resStr = builder.toString();
                        Log.e("getMyFavoriteDeptList ","resString"+resStr);
                        String lines[] = resStr.split("###");

                        String json = "";
                        if (lines.length > 1) {
                            json = lines[1];
                        }

                        loadingDialog.dismiss();
                        // This uses the same no-data rule. With no favorites, favoDeptList starts
                        // empty and the department list is fetched all the same.
                        favoDeptList = new ArrayList<Object>();
                        if (json.indexOf("NoData") >= 0 || !json.trim().startsWith("[{")) {
                            //NO data
                        } else {//有資料

                            // The DeptParser result is used only for the printed size.
                            // favoDeptList is built from the JSONArray below.
                            List list = new DeptParser().parserJSon(json.trim());
                            System.out.println("list ------->" + list.size());

                            try {
                                JSONArray jarr = new JSONArray(json);

                                for (int i = 0; i < jarr.length(); i++) {
                                    JSONObject jsonObj = new JSONObject(jarr.get(i).toString());
                                    Map obj = jsonToMap(jsonObj);
                                   favoDeptList.add(obj);

                                }

                            } catch (Exception e) {
                                System.out.println("mData.addAll ------->Error!!");
                            }

                        }
                        // Redrawn even when there are no favorites, so the favorites list shows no
                        // rows.
                        reloadFavoriteList();

                        //開始取得可選取的名單，curr_dept_level 從 1 開始
                        curr_dept_level=1;
                        // The first request sends "-100" for both ids. On success curr_dept_level
                        // becomes 2 and the top-level rows appear.
                        fetchDeptList(curr_dept_level,"-100","-100");

                    } catch (IOException e) {
                        e.printStackTrace();
                        loadingDialog.dismiss();
                        simpleAlert("提示[getMyFavoriteDeptList*]", "網路連線失敗，請重新操作一次！**" + e.getMessage(), MyFavoriteSetupView.this);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                loadingDialog.dismiss();
                simpleAlert("提示[getMyFavoriteDeptList**]", "網路連線失敗，請重新操作一次！" + volleyError.getMessage(), MyFavoriteSetupView.this);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("user_no", appDelegate.mPref.getString("kSharedPreferencesUserDataAccount", ""));


                return params;
            }
        };

        deptRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        mRequestQueue.add(deptRequest);

    }




    /**
     * Shows the message as a long toast in this activity's context.
     */
    public void showToast(String char_str) {
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(this, char_str, duration);
        toast.show();
    }

    /**
     * Parse JSONObject into a Map
     **/
    public static Map<String, Object> jsonToMap(JSONObject json)
            throws JSONException {
        // The JSONObject.NULL sentinel yields an empty map, and any other object is converted by
        // toMap. The check compares references, so only that exact sentinel is caught.
        Map<String, Object> retMap = new HashMap<String, Object>();

        if (json != JSONObject.NULL) {
            retMap = toMap(json);
        }
        return retMap;
    }


    //--- 相關物件
    public class MyFavoriteAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public MyFavoriteAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Reads favoDeptList at call time, so the count follows whatever list the field holds when
         * the ListView asks.
         */
        @Override
        public int getCount() {
            return favoDeptList.size();              //陣列長度
        }

        @Override
        public Object getItem(int position) {
            // Rows have no item or id of their own, so the click handlers index favoDeptList and
            // deptList by position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        TextView mainTextView;     ImageView accImageView;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Inflates a new row on every call and ignores convertView. mainTextView and
            // accImageView are fields that are overwritten for each row.
            View v = inflater.inflate(R.layout.favorite_dept_item, null);

            mainTextView = (TextView) v.findViewById(R.id.mainTextView);

            String dept_name=(String) (((Map)favoDeptList.get(position))).get("dept_name");
            mainTextView.setText(dept_name);




            accImageView = (ImageView) v.findViewById(R.id.accImageView);
            // Every favorite row shows the cancel icon, which matches a click removing the entry.
            accImageView.setImageResource(R.drawable.dept_cancel_circle);

            return v;
        }

    }



    //--- 相關物件
    public class DeptAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public DeptAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Reads deptList at call time, so after a back press or a fetch the new adapter counts
            // the restored or newly loaded rows.
            return deptList.size();              //陣列長度
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        TextView mainTextView;     ImageView accImageView;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = inflater.inflate(R.layout.favorite_dept_item, null);

            mainTextView = (TextView) v.findViewById(R.id.mainTextView);

            String dept_name="";


           Map map1=(Map)deptList.get(position);

            // Picks the name key by level: "dept2_name" at 2, "dept1_name" at 3 and "dept_name" at
            // 4. At any other level the row shows an empty name.
            switch (curr_dept_level){
                case 2:
                    dept_name=(String)map1.get("dept2_name");
                    break;
                case 3:
                    dept_name=(String)map1.get("dept1_name");
                    break;
                case 4:
                    dept_name=(String)map1.get("dept_name");

                    break;
            }

            mainTextView.setText(dept_name);



            accImageView = (ImageView) v.findViewById(R.id.accImageView);

            // The plus icon marks level-4 rows, whose click adds a favorite. The arrow marks rows
            // whose click fetches the next level.
            if(curr_dept_level==4){
                accImageView.setImageResource(R.drawable.dept_plus_circle);
            }else{
                accImageView.setImageResource(R.drawable.dept_right_arrow);
            }


            return v;
        }

    }



}
