/*
 * Sends GET requests to the panel on the shared Volley queue and hands the reply to a callback, as
 * one JSON object or as a JSON array depending on the overload called. Both overloads build their
 * address with buildUrl, which puts mode, the activation key, the serial number and the MAC
 * address first and appends the caller's other fields after them. The client keeps no per-request
 * state, and getInstance lazily makes the one shared instance.
 */
package com.torrolia.videoplayertannan;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

public class ApiClient {
    private static ApiClient instance;

    /**
     * Synchronized so two threads asking at once cannot each create an instance.
     */
    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /**
     * Sent with no body; a reply that does not parse as a JSON object reaches onError, just as a
     * network or HTTP failure does.
     */
    public void request(JSONObject params, final ApiCallback callback) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, buildUrl(params), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onSuccess(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error);
            }
        });
        VolleyManager.getInstance().getRequestQueue().add(request);
    }

    /**
     * The single-URL JsonArrayRequest constructor makes a GET; an object reply where an array is
     * expected ends in onError.
     */
    public void request(JSONObject params, final ApiArrayCallback callback) {
        JsonArrayRequest request = new JsonArrayRequest(buildUrl(params),
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        callback.onSuccess(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error);
            }
        });
        VolleyManager.getInstance().getRequestQueue().add(request);
    }

    /**
     * The params must still carry mode, and the reply is expected to be an array.
     */
    public void search(JSONObject params, ApiArrayCallback callback) {
        request(params, callback);
    }

    /* The same GET form as the URLs built by hand (MovieRepository.loadAllMovies): mode, the device's code, sn and mac,
       then the request's own fields (a field sent twice, like "code" in activation, counts with its last value). */
    private String buildUrl(JSONObject params) {
        // A null or 02:00:00:00:00:00 Wi-Fi answer is replaced by wlan0's address, and an empty
        // value at that point, including an empty Wi-Fi answer, is replaced by eth0's.
        String mac = MyApplication.getWifiMacAddress();
        if (mac == null || mac.equals("02:00:00:00:00:00")) {
            mac = MyApplication.getMacAddress2("wlan0");
        }
        if ("".equals(mac)) {
            mac = MyApplication.getMacAddress2("eth0");
        }
        // optString sends a missing mode as an empty value; mode and the fixed fields go in
        // without encoding.
        StringBuilder url = new StringBuilder(new UrlConfig().getBaseUrl() + "?mode=" + params.optString("mode") + "&code="
                + ActivationInfo.getInstance().key + "&sn=" + MyApplication.getSerialNumber() + "&mac=" + mac);
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Example: the value "a b%zz" becomes "a%20b%zz" from Uri.encode, which leaves "%"
            // alone, and the regex then turns the lone "%" into "%25", giving "a%20b%25zz".
            if (!key.equals("mode")) {
                // an escape such as "%20" stays as it is: callers escape spaces in comment names themselves
                url.append('&').append(key).append('=')
                        .append(Uri.encode(params.optString(key), "%").replaceAll("%(?![0-9A-Fa-f]{2})", "%25"));
            }
        }
        return url.toString();
    }

    public interface ApiCallback {
        void onSuccess(JSONObject response);

        void onError(VolleyError error);
    }

    public interface ApiArrayCallback {
        void onSuccess(JSONArray response);

        void onError(VolleyError error);
    }
}
