/*
 * Shows a dialog titled with CH_NAME whose list starts empty and fills with the channel's
 * programme guide when the panel answers the epg request for CH_ID. The dialog is returned at
 * once, each array entry becomes one row, and an error is only logged.
 */
package com.torrolia.videoplayertannan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class ChannelDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());

        JSONObject params = new JSONObject();
        try {
            params.put("mode", "epg");
            // A missing CH_ID gives 0 from getInt, so the request then asks for channel 0.
            params.put("ch_id", getArguments().getInt("CH_ID"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().request(params, new ApiClient.ApiArrayCallback() {
            @Override
            public void onSuccess(JSONArray response) {
                for (int i = 0; i < response.length(); i++) {
                    JSONObject entry = response.optJSONObject(i);
                    // Example: start "20:00", end "21:00" and title "News" make the row "20:00 -
                    // 21:00  News", with two spaces before the title; add refreshes the open list.
                    adapter.add(entry.optString("start") + " - " + entry.optString("end") + "  " + entry.optString("title"));
                }
            }

            @Override
            public void onError(VolleyError error) {
                Log.i("EPG Err: ", "" + error.getMessage());
            }
        });

        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("CH_NAME"))
                .setAdapter(adapter, null)
                .create();
    }
}
