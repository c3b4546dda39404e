/*
 * Rebuilds the local category and channel tables from the panel in two chained requests: start
 * asks for live_cat, and only its success leads loadChannels to ask for live_list. With both
 * arrays at hand the tables are recreated, each category row is stored with its channel count, and
 * the channel array is stored as one JSON string. The listener then gets onSuccess, while a
 * failure of either request, or a category lacking a field read here, gives onFailure instead.
 */
package com.torrolia.videoplayertannan;

import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseUpdater {
    private UpdateListener listener;

    public DatabaseUpdater(UpdateListener listener) {
        this.listener = listener;
    }

    public void start() {
        JSONObject params = new JSONObject();
        try {
            params.put("mode", "live_cat");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().request(params, new ApiClient.ApiArrayCallback() {
            @Override
            public void onSuccess(JSONArray categories) {
                loadChannels(categories);
            }

            @Override
            public void onError(VolleyError error) {
                listener.onFailure();
            }
        });
    }

    /**
     * categories is final so the inner callback can still read it when the channel list arrives.
     */
    private void loadChannels(final JSONArray categories) {
        JSONObject params = new JSONObject();
        try {
            params.put("mode", "live_list");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().request(params, new ApiClient.ApiArrayCallback() {
            @Override
            public void onSuccess(JSONArray channels) {
                try {
                    // The tables are emptied before parsing, so a bad category part-way through
                    // leaves only the rows inserted before it, followed by onFailure.
                    MyApplication.settings.recreateChannelTables();
                    for (int i = 0; i < categories.length(); i++) {
                        JSONObject c = categories.getJSONObject(i);
                        // getInt and getString throw JSONException when cat_id, cat_name,
                        // cat_icon, cat_order, parent_id or ch_count is missing or cannot be
                        // converted.
                        Category category = new Category(c.getInt("cat_id"), c.getString("cat_name"),
                                c.getString("cat_icon"), c.getInt("cat_order"), c.getInt("parent_id"));
                        category.channelCount = c.getInt("ch_count");
                        MyApplication.settings.insertCategory(category);
                    }
                    MyApplication.settings.insertChannels(channels.toString());
                } catch (JSONException e) {
                    listener.onFailure();
                    return;
                }
                // Outside the try, so it runs only once every category was stored.
                listener.onSuccess();
            }

            @Override
            public void onError(VolleyError error) {
                listener.onFailure();
            }
        });
    }

    public interface UpdateListener {
        void onSuccess();

        void onFailure();
    }
}
