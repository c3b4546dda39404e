/*
 * Lists the episodes of one series, which is named by the SERIES_NAME, SERIES_IMAGE and SERIES_ID
 * intent extras. onCreate builds a GET URL with the activation key, the device serial number, a
 * MAC address and the series id, and queues it on the shared Volley queue. The reply, a JSON
 * array, is turned into Channel objects in the episodes list, which EpisodeAdapter and
 * EpisodeViewHolder read. Each row shows the series name and image next to the episode title. A
 * tap starts the player activity chosen by the saved DEFAULT_PLAYER preference and passes the
 * episode's id and stream URL.
 */
package com.torrolia.videoplayertannan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeriesEpisodesActivity extends android.support.v7.app.AppCompatActivity {

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private EpisodeAdapter adapter;

    private  String seriesName;
    private  String seriesImage;
    /**
     * Defaults to 0 when the intent has no SERIES_ID; it becomes the catid query parameter.
     */
    private int seriesId;

    private List<Channel> episodes;

    public void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_logo);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series_episodes);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar();
        seriesName = getIntent().getStringExtra("SERIES_NAME");
        seriesImage = getIntent().getStringExtra("SERIES_IMAGE");
        Log.i("Series Image",seriesImage);
        seriesId = getIntent().getIntExtra("SERIES_ID",0);

        // Set after setupToolbar, which had put the app name there; concatenating with an empty
        // string shows the text null when SERIES_NAME is absent.
        toolbar.setTitle(""+seriesName);

        recyclerView = (RecyclerView) findViewById(R.id.rv_list);
        episodes = new ArrayList<>();
        adapter = new EpisodeAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        UrlConfig serverUrls = new UrlConfig();
        // The MAC is read through the Wi-Fi lookup first; when that gives null or the fixed
        // address tested below, the wlan0 interface is read, and eth0 is a further fallback.
        String mac = MyApplication.getWifiMacAddress();
        if (mac == null || mac.equals("02:00:00:00:00:00")){
            // Fall back to the MAC address of the network interface
            mac = MyApplication.getMacAddress2("wlan0");
        }
        if (mac == ""){
            mac = MyApplication.getMacAddress2("eth0");
        }
        // For example, with seriesId 42 the URL ends in
        // "?mode=series_episodes&code=<key>&sn=<serial>&mac=<mac>&catid=42".
        String url = serverUrls.getBaseUrl()+"?mode=series_episodes&code="+ ActivationInfo.getInstance().key+"&sn=" + MyApplication.getSerialNumber() + "&mac=" + mac+"&catid="+seriesId;
        Log.i("URL",url);
        // A GET with no body; Volley calls back on the main thread, so the listener can change
        // episodes and the adapter directly.
        com.android.volley.toolbox.JsonArrayRequest request = new com.android.volley.toolbox.JsonArrayRequest(com.android.volley.Request.Method.GET, url, null,
                new com.android.volley.Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            Log.i("SERIES",response.toString());
                            // Each element must have stream_id, title and stream_url; a missing
                            // key throws and is caught and logged below.
                            for(int i = 0; i < response.length(); i++){
                                JSONObject current = response.getJSONObject(i);
                                Channel channel = new Channel();
                                channel.channelId = current.getInt("stream_id");
                                channel.name = current.getString("title");
                                channel.streamUrl = current.getString("stream_url");
                                episodes.add(channel);

                            }
                            // Notified once, after every episode has been added.
                            adapter.notifyDataSetChanged();
                        }catch (Exception e){
                            Log.i("Error",""+e.getMessage());
                        }

                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                // On failure the user sees a message and the list stays empty.
                android.widget.Toast.makeText(SeriesEpisodesActivity.this, "The episodes could not be loaded", android.widget.Toast.LENGTH_LONG).show();

            }
        });

        // Nothing is sent until the request is added to the shared queue.
        VolleyManager.getInstance().getRequestQueue().add(request);

    }

    /**
     * Row count and contents come from the activity's episodes list.
     */
    class EpisodeAdapter extends RecyclerView.Adapter<EpisodeViewHolder> {

        @Override
        public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return myCreateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(EpisodeViewHolder holder, int position) {
            myBindViewHolder(holder,position);
        }

        @Override
        public int getItemCount() {
            return  episodes.size();
        }



        public void myBindViewHolder(EpisodeViewHolder holder, int position)       {
            holder.bind(position);
        }
        public EpisodeViewHolder myCreateViewHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater inflater = (LayoutInflater)  getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            View view = inflater.inflate( R.layout.episode_list_item, viewGroup, false );
            return new EpisodeViewHolder(view);
        }


    }

    /**
     * Stores the bound position so a tap can find the episode's id and stream URL.
     */
    private class EpisodeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private int position;
        private NetworkImageView imageView;
        private LinearLayout rootLayout;

        private TextView seriesNameView;
        private TextView episodeNameView;


        public EpisodeViewHolder(View root) {
            super(root);
            seriesNameView = (TextView) root.findViewById(R.id.txt_series_name);
            episodeNameView = (TextView) root.findViewById(R.id.txt_episode_name);
            imageView = (NetworkImageView) root.findViewById(R.id.image);
            rootLayout = (LinearLayout) root.findViewById(R.id.root);
            rootLayout.setOnClickListener(this);
        }

        /**
         * Every row shows the same series name and image; only the episode title differs.
         */
        public void bind(int position) {
            this.position = position;
            seriesNameView.setText(seriesName);
            episodeNameView.setText(episodes.get(position).name);
            // NetworkImageView loads the URL through the shared image loader.
            imageView.setImageUrl(seriesImage,
                    VolleyManager.getInstance().getImageLoader());
        }

        @Override
        public void onClick(View v) {
            // A missing preference gives 1, which opens VlcVideoActivity; 0 opens
            // MovieExoVideoActivity, and any other value keeps the MovieExoVideoActivity intent
            // created on the next line.
            int playerType = getSharedPreferences("diptv", Context.MODE_APPEND).getInt("DEFAULT_PLAYER",1);
            Intent intent = new Intent(getApplicationContext(), MovieExoVideoActivity.class); // Exoplayer is set default
            switch (playerType){
                case 0:{
                    intent = new Intent( getApplicationContext(), MovieExoVideoActivity.class ); // Exoplayer

                    break;
                }
                case 1:{
                    intent = new Intent( getApplicationContext(), VlcVideoActivity.class );   // VLC
                    break;
                }
            }
            // The player gets MODE 1 together with the episode's id and stream URL.
            intent.putExtra("MODE",1);
            intent.putExtra("MOVIE_ID",episodes.get(position).channelId);
            intent.putExtra("MOVIE_URL", episodes.get(position).streamUrl);
            startActivity( intent );
        }
    }
}
