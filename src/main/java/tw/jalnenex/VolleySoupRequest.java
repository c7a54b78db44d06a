package tw.jalnenex;

import android.util.Xml;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

/**
 * The request every screen sends to the .asmx service. The service wraps each answer in
 * <string xmlns="http://tempuri.org/">TEXT</string>; the listener gets TEXT, read as UTF-8.
 */
public class VolleySoupRequest extends StringRequest {

    public VolleySoupRequest(int method, String url, Response.Listener<String> listener,
                             Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String text = new String(response.data, StandardCharsets.UTF_8);
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(text));
            parser.nextTag();
            text = parser.nextText();
        } catch (XmlPullParserException | IOException e) {
            // not the service's XML (an error page, say): the screens get it as it came
        }
        return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
    }
}
