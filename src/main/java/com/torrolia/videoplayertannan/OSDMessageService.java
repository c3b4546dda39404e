/*
 * Runs a repeating timer that asks the server for an on-screen message every 30 minutes and
 * broadcasts it once. onStartCommand schedules pollRunnable on a Handler, and each run sends one
 * Volley GET and reschedules itself. onDestroy removes the pending run and nulls the handler to
 * stop the chain. The response is parsed as JSON, and only a status of 100 while the shown flag is
 * still false produces an OSD_MESSAGE broadcast.
 */
package com.torrolia.videoplayertannan;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class OSDMessageService extends Service {

    private VolleyManager volleyManager = VolleyManager.getInstance();
    private RequestQueue requestQueue = volleyManager.getRequestQueue();
    /**
     * 1800000 ms = 30 × 60 × 1000, used both as the gap between polls and as the delay before the
     * first one.
     */
    private long refreshIntervalMs = 1800000;// 30 minutes

    UrlConfig apiConfig = new UrlConfig();
    private void requestOsdMessage() {
        Log.i("OSD Service","Function");

        String macAddress = MyApplication.getWifiMacAddress();
        if (macAddress == null || macAddress.equals("02:00:00:00:00:00")) {
            macAddress = MyApplication.getMacAddress2("wlan0");
        }
        if (macAddress == "") {
            macAddress = MyApplication.getMacAddress2("eth0");
        }

        String url = apiConfig.getBaseUrl() + "?mode=osd&code=" + ActivationInfo.getInstance().key + "&code_id=" + ActivationInfo.getInstance().codeId + "&mac=" + "osd" + "&sn=" + "osd";

        Log.i("URL", ""+url);
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("Response",response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Any other status is ignored; a missing status or message field throws
                    // JSONException, which is printed and dropped.
                    if (jsonObject.getInt("status") == 100) {
                        if (!MyApplication.osdMessageShown) {
                            // Set before broadcasting, so every later poll in the same process
                            // skips the broadcast.
                            MyApplication.osdMessageShown = true;
                            // broadcast the OSD message once
                            Intent intent = new Intent("OSD_MESSAGE");
                            intent.putExtra("message",jsonObject.getString("message"));
                            sendBroadcast(intent);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("Error",""+error.getMessage());
            }
        });

        requestQueue.add(request);
    }


    /**
     * Created with the service, so its runs execute on the thread that built the service.
     */
    Handler handler = new Handler();
    Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i("OSD Service","Runnable");
            requestOsdMessage();
            // handler is null after onDestroy, so a run that still executes then schedules nothing
            // more.
            if (handler != null) {
                handler.postDelayed(this, refreshIntervalMs);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        Log.i("OSD Service","Stop");
        handler.removeCallbacks(pollRunnable);
        handler = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("OSD Service", "Running");
        if (handler != null) {
            Log.i("OSD Service", "Enter");
            // The first request waits the full interval instead of being sent at once.
            handler.postDelayed(pollRunnable, refreshIntervalMs);
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
