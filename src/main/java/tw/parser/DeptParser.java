package tw.parser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import tw.jalnenex.Dept;

/**
 * Reads a JSON array of department rows into Dept objects: dept2 is the 業部, dept1 the 營業區 and
 * dept the 營業所 (the third level). Rows stop at the first one that is not an object.
 */
public class DeptParser {

    public List<Dept> parserJSon(String json) {
        List<Dept> list = new ArrayList<Dept>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject row = array.getJSONObject(i);
                Dept dept = new Dept();
                dept.mDept1_id = row.optString("dept1_id");
                dept.mDept1_name = row.optString("dept1_name");
                dept.mDept2_id = row.optString("dept2_id");
                dept.mDept2_name = row.optString("dept2_name");
                dept.mDept3_id = row.optString("dept");
                dept.mDept3_name = row.optString("dept_name");
                list.add(dept);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }
}
