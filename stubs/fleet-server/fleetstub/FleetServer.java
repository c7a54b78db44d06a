/*
 * A stand-in for the fleet .asmx web service, for tests and for starting the app locally.
 * It is not the real service: it answers the calls the app makes from a JSON data file
 * (see stubs/fleet-data.json) and keeps its changes in memory only.
 */
package fleetstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FleetServer {

    static final String PREFIX = "/Service_ixtator_tcat.asmx/";
    static final String[] CAR_FIELDS = {"CarID", "Lincence", "Status_int", "STATUS", "Speed",
            "X", "Y", "CAPTION", "arrow", "IP", "drivername", "drivertel", "Car_Assort",
            "temper", "temperature", "temperature1", "_emp_name", "_emp_id"};
    static final String[] TRACK_CAR_FIELDS = {"CarID", "Lincence", "IP", "drivername",
            "drivertel", "Car_Assort", "temper"};
    static final String[] TRACK_POINT_FIELDS = {"Status_int", "Status", "Speed", "Direction",
            "X", "Y", "CAPTION"};
    static final String[] POINT_FIELDS = {"key1", "abbr", "city", "town", "WgsX", "WgsY"};

    /** The live data; calls change it in place. Lock on it when reading it from a test. */
    public final JSONObject data;
    private final HttpServer server;

    private FleetServer(JSONObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8096), 0);
        server.createContext(PREFIX, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    public static FleetServer start(JSONObject data) throws IOException {
        FleetServer fs = new FleetServer(data);
        fs.server.start();
        return fs;
    }

    public static FleetServer start(File dataFile) throws IOException, JSONException {
        return start(new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), "UTF-8")));
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String name = exchange.getRequestURI().getPath().substring(PREFIX.length());
            Map<String, String> p = new HashMap<String, String>();
            String form = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            String text;
            synchronized (data) {
                text = answer(name, p);
            }
            if (text == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            text = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                    + "<string xmlns=\"http://tempuri.org/\">" + text + "</string>").getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** The text inside the <string> element, or null for an unknown call. */
    String answer(String name, Map<String, String> p) throws JSONException {
        if (name.equals("agetver")) {
            JSONArray res = new JSONArray();
            for (JSONObject v : list("versions")) {
                if (v.optString("app_name").equalsIgnoreCase(get(p, "app_name"))) {
                    res.put(pick(v, "app_ver", "app_url"));
                }
            }
            return res.toString();
        }
        String payload = payload(name, p);
        return payload == null ? null : "OK###" + payload;
    }

    String payload(String name, Map<String, String> p) throws JSONException {
        if (name.equals("getAnnouncement")) {
            return new JSONArray().put(new JSONObject().put("Msg", data.optString("announcement"))).toString();
        } else if (name.equals("getUserLogin3")) {
            JSONObject u = user(get(p, "su_no"), get(p, "user_id"));
            if (u == null || !u.optString("user_pwd").equals(get(p, "user_pwd"))) {
                return "NoAnyUser";
            }
            u.put("token", get(p, "Mobiletoken"));
            JSONObject row = new JSONObject(u.toString());
            row.remove("user_pwd");
            return new JSONArray().put(row).toString();
        } else if (name.equals("getDeptServerList")) {
            JSONObject u = user(null, get(p, "user_no"));
            JSONArray res = new JSONArray();
            JSONArray ids = u == null ? null : u.optJSONArray("favorites");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                for (JSONObject d : list("depts")) {
                    if (d.optString("dept").equals(ids.optString(i))) {
                        res.put(pick(d, "dept", "dept_name"));
                    }
                }
            }
            return res.length() == 0 ? "NoData" : res.toString();
        } else if (name.equals("saveMyFavoriteDept")) {
            JSONObject u = user(null, get(p, "user_no"));
            if (u == null) {
                return "NoAnyUser";
            }
            JSONArray ids = new JSONArray();
            for (String part : get(p, "deptstr").split(",")) {
                String id = part.replace("'", "").trim();
                if (id.length() > 0) {
                    ids.put(id);
                }
            }
            u.put("favorites", ids);
            return "OK";
        } else if (name.equals("getDeptPermissionList")) {
            JSONArray res = deptLevel(get(p, "dept_level"), get(p, "dept2_id"), get(p, "dept1_id"));
            return res.length() == 0 ? "NoData" : res.toString();
        } else if (name.equals("getInstantCarListByDept") || name.equals("getInstantCarListByDept_Android")) {
            return carList(name.endsWith("_Android"), p);
        } else if (name.equals("getUserViewCarItem")) {
            JSONObject u = user(get(p, "su_no"), get(p, "user_no"));
            if (u == null) {
                return "NoAnyUser";
            }
            return new JSONArray(objects(u.optJSONArray("car_items"))).toString();
        } else if (name.equals("getNoReadToken") || name.equals("getTokenList")) {
            Date from = parseAsked(get(p, "StartTime"));
            Date to = parseAsked(get(p, "EndTime"));
            JSONArray res = new JSONArray();
            int unread = 0;
            for (JSONObject m : list("messages")) {
                if (m.optString("user_id").equals(get(p, "User_No")) && inRange(m.optString("date"), from, to)) {
                    unread += m.optBoolean("read") ? 0 : 1;
                    res.put(new JSONObject().put("msg", m.optString("msg")).put("Date", m.optString("date")));
                    if (name.equals("getTokenList")) {
                        m.put("read", true);
                    }
                }
            }
            if (name.equals("getNoReadToken")) {
                return new JSONArray().put(new JSONObject().put("Count", unread)).toString();
            }
            return res.toString();
        } else if (name.equals("ReadTokenPush2") || name.equals("SetTokenPush2")) {
            JSONObject u = user(null, get(p, "user_no"));
            if (u == null) {
                return "NoAnyUser";
            }
            if (name.equals("SetTokenPush2")) {
                u.put("is_push", get(p, "IsPush").equals("1"));
                return "OK";
            }
            return new JSONArray().put(new JSONObject().put("IsPush", u.optBoolean("is_push"))).toString();
        } else if (name.equals("getSelfPointDept")) {
            JSONArray res = new JSONArray();
            for (JSONObject pt : list("points")) {
                if (pt.optString("su_no").equals(get(p, "Su_No"))
                        && (get(p, "Dept").equals("-100") || pt.optString("dept").equals(get(p, "Dept")))) {
                    JSONObject row = new JSONObject().put("seq", pt.optInt("seq"));
                    for (String key : POINT_FIELDS) {
                        row.put(key, pt.optString(key));
                    }
                    res.put(row);
                }
            }
            return res.toString();
        } else if (name.equals("getSelfPointRegion")) {
            JSONArray res = new JSONArray();
            for (JSONObject pt : list("points")) {
                if (pt.optString("su_no").equals(get(p, "Su_No"))
                        && String.valueOf(pt.optInt("seq")).equals(get(p, "Node_Id").trim())) {
                    for (JSONObject v : objects(pt.optJSONArray("region"))) {
                        res.put(pick(v, "WgsY", "WgsX"));
                    }
                }
            }
            return res.toString();
        } else if (name.equals("getTrackList")) {
            return trackList(p).toString();
        }
        return null;
    }

    /** The user with this account (and company, unless suNo is null), or null. */
    JSONObject user(String suNo, String userId) throws JSONException {
        for (JSONObject u : list("users")) {
            if (u.optString("user_id").equals(userId) && (suNo == null || u.optString("su_no").equals(suNo))) {
                return u;
            }
        }
        return null;
    }

    /** Level 1: the 業部, level 2: the 營業區 of one 業部, level 3: the 營業所 of one 營業區. */
    JSONArray deptLevel(String level, String dept2Id, String dept1Id) throws JSONException {
        JSONArray res = new JSONArray();
        Set<String> seen = new HashSet<String>();
        for (JSONObject d : list("depts")) {
            String d2 = d.optString("dept2_id");
            String d1 = d.optString("dept1_id");
            if (level.equals("1") && seen.add(d2)) {
                res.put(pick(d, "dept2_id", "dept2_name"));
            } else if (level.equals("2") && d2.equals(dept2Id) && seen.add(d1)) {
                res.put(pick(d, "dept2_id", "dept1_id", "dept1_name"));
            } else if (level.equals("3") && d2.equals(dept2Id) && d1.equals(dept1Id)) {
                res.put(pick(d, "dept2_id", "dept1_id", "dept", "dept_name"));
            }
        }
        return res;
    }

    /**
     * The cars of one department, or of all the user's favourites for "-100". For the map every
     * value is a string and Time is "yyyy-MM-dd HH#mm#ss"; for the list screen the values are as
     * stored, with Status_int a string and DT as "yyyy/MM/dd HH:mm:ss".
     */
    String carList(boolean forList, Map<String, String> p) throws JSONException {
        JSONObject u = user(get(p, "suno"), get(p, "userno"));
        if (u == null) {
            return "NoAnyUser";
        }
        Set<String> wanted = new HashSet<String>();
        if (get(p, "dept").equals("-100")) {
            JSONArray ids = u.optJSONArray("favorites");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                wanted.add(ids.optString(i));
            }
        } else {
            wanted.add(get(p, "dept"));
        }
        JSONArray res = new JSONArray();
        for (JSONObject car : list("cars")) {
            if (!wanted.contains(car.optString("dept"))) {
                continue;
            }
            String time = car.optString("gps_time");
            if (!forList) {
                res.put(pick(car, CAR_FIELDS).put("Time", time.replace(':', '#')));
                continue;
            }
            JSONObject row = new JSONObject(car.toString());
            row.remove("gps_time");
            res.put(row.put("Status_int", car.optString("Status_int")).put("DT", time.replace('-', '/')));
        }
        return res.toString();
    }

    /** The car's track points in [sdate stime, edate etime], records firstRecord to endRecord. */
    JSONArray trackList(Map<String, String> p) throws JSONException {
        JSONArray res = new JSONArray();
        JSONObject car = null;
        for (JSONObject c : list("cars")) {
            if (c.optString("CarID").equals(get(p, "id"))) {
                car = c;
            }
        }
        if (car == null) {
            return res;
        }
        Date from = parseAsked(get(p, "track_sdate") + " " + get(p, "track_stime"));
        Date to = parseAsked(get(p, "track_edate") + " " + get(p, "track_etime"));
        int first = toInt(get(p, "firstRecord"), 1);
        int last = toInt(get(p, "endRecord"), Integer.MAX_VALUE);
        int n = 0;
        for (JSONObject pt : objects(data.getJSONObject("tracks").optJSONArray(get(p, "id")))) {
            if (inRange(pt.optString("time"), from, to)) {
                n++;
                if (n >= first && n <= last) {
                    JSONObject row = pick(car, TRACK_CAR_FIELDS);
                    for (String key : TRACK_POINT_FIELDS) {
                        row.put(key, pt.optString(key));
                    }
                    res.put(row.put("Time", pt.optString("time")));
                }
            }
        }
        return res;
    }

    // ---- small helpers ----

    List<JSONObject> list(String key) throws JSONException {
        return objects(data.optJSONArray(key));
    }

    static List<JSONObject> objects(JSONArray arr) throws JSONException {
        List<JSONObject> res = new ArrayList<JSONObject>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            res.add(arr.getJSONObject(i));
        }
        return res;
    }

    /** A new object with these keys of the given one, each as a string. */
    static JSONObject pick(JSONObject from, String... keys) throws JSONException {
        JSONObject res = new JSONObject();
        for (String key : keys) {
            res.put(key, from.optString(key));
        }
        return res;
    }

    /** Parses a time as the app sends it, padded or not ("2026-03-05 09:05", "2026-3-5 9:05"); "-1:30" is refused. */
    static Date parseAsked(String s) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-M-d H:mm");
            f.setLenient(false);
            return f.parse(s.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /** Whether a stored "yyyy-MM-dd HH:mm:ss" lies in [from, to]; false if a bound is missing. */
    static boolean inRange(String stored, Date from, Date to) {
        try {
            Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(stored);
            return from != null && to != null && !d.before(from) && !d.after(to);
        } catch (ParseException e) {
            return false;
        }
    }

    static int toInt(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    static String get(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }
}
