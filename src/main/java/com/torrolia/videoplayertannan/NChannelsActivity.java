/*
 * Shows a three-column grid of channels from one of two sources: a category (or favorites) read
 * from MyApplication.settings, or an M3U playlist downloaded from the URL passed in M3U_LIST_LINK.
 * initViews picks the mode from the M3U_LIST extra. In playlist mode the list starts empty and
 * M3uLoadTask fetches and parses the file off the main thread. It then appends the results and
 * calls onChannelsLoaded to refresh the grid and hide the progress bar. Tapping a tile starts a
 * player either with the channel's index and category or, in playlist mode, with the stream URL
 * itself.
 */
package com.torrolia.videoplayertannan;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class NChannelsActivity extends AppCompatActivity {
    private List<Channel> channels;
    private ProgressBar progressBar;
    private RecyclerView channelList;
    private TextView expireText;
    private ChannelAdapter adapter;
    private GridLayoutManager layoutManager;
    VolleyManager volleyManager;
    ImageLoader imageLoader;

    /**
     * size is the parsed entry count, or -1 when the download or parse threw an IOException; in
     * that case nothing was added and the list is empty, so the empty-list toast also appears.
     */
    private void onChannelsLoaded(int size){
        if(size == -1){
            Toast.makeText(this, "Failed to parse the m3u file", Toast.LENGTH_SHORT).show();
        }
        Log.e("SIZE: ",channels.size()+" Len");
        if(channels != null && channels.size() == 0){
            Toast.makeText(this,"No channels",Toast.LENGTH_LONG).show();

        }
        adapter.notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);
    }

    private void initViews(){
        volleyManager = VolleyManager.getInstance();
        imageLoader = volleyManager.getImageLoader();
        progressBar = (ProgressBar)findViewById(R.id.channels_pbar);
        expireText = (TextView)findViewById(R.id.txt_expire_date);
        // The activation expiry is shown only in category mode; playlist mode hides it and its
        // label below.
        expireText.setText("" + ActivationInfo.getInstance().expire);
        channelList = (RecyclerView)findViewById(R.id.rv_channels);
        layoutManager = new GridLayoutManager(this,3);
        adapter = new ChannelAdapter();
        channelList.setLayoutManager(layoutManager);
        channelList.setAdapter(adapter);
        m3uMode = getIntent().getBooleanExtra("M3U_LIST",false);
        if(!m3uMode){
            // PARENT_CATEGORY defaults to 0 when absent; the list is ready at once, so the
            // progress bar is hidden here rather than after a load.
            categoryId = getIntent().getIntExtra("PARENT_CATEGORY",0);
            channels = MyApplication.settings.getChannelsByCategory(categoryId);
            adapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
        }else{
            findViewById(R.id.txt_expire_on).setVisibility(View.GONE);
            expireText.setVisibility(View.GONE);
            channels = new ArrayList<>();
        }
        // Scroll the grid with the mouse wheel
        channelList.setOnGenericMotionListener(
                new View.OnGenericMotionListener() {
                    @Override
                    public boolean onGenericMotion(View v, MotionEvent event) {
                        // A negative vertical axis from a pointer device means the wheel turned
                        // down, so the grid scrolls down 50 pixels; the listener consumes every
                        // generic motion event.
                        if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_SCROLL:
                                    if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0.0f)
                                        channelList.scrollBy(0, 50);
                                    else
                                        channelList.scrollBy(0, -50);
                                    break;
                            }
                        }
                        return true;
                    }
                });
        if(m3uMode){
            new M3uLoadTask().execute(getIntent().getStringExtra("M3U_LIST_LINK"));
        }else if(MyApplication.pendingCategoryId != -1){
            channels.clear();
            channels = (MyApplication.pendingCategoryId == -5)?MyApplication.settings.getChannelFavorites():MyApplication.settings.getChannelsByCategory(MyApplication.pendingCategoryId);
            adapter.notifyDataSetChanged();
            categoryId = MyApplication.pendingCategoryId;
            MyApplication.pendingCategoryId = -1;
            progressBar.setVisibility(View.GONE);
        }
    }

    private boolean m3uMode;
    /**
     * Runs loadChannels on a background thread into its own loaded list, then appends that list to
     * channels in onPostExecute on the main thread, so the adapter's list only changes on the UI
     * thread.
     */
    class M3uLoadTask extends AsyncTask<String,Void,Integer> {
        private List<Channel> loaded = new ArrayList<>();

        private int loadChannels(String url){
            // The stream is closed by try-with-resources whether parsing succeeds or fails. Each
            // entry becomes a Channel with only stream URL, name and logo set.
            try (InputStream stream = new URL(url).openStream()) {
                M3uParser parser = new M3uParser();
                ArrayList<M3uParser.M3uEntry> entries = parser.parse(stream);
                for(M3uParser.M3uEntry ch:entries){
                    Channel channel = new Channel();
                    channel.streamUrl= ch.getStreamUrl();
                    channel.name = ch.getName();
                    channel.logo = ch.getLogo();
                    loaded.add(channel);
                }
                return entries.size();
            } catch (IOException e) {
                Log.e("M3U", e.getMessage() + "");
            }
            // Reached only after an IOException, signalling failure to onChannelsLoaded.
            return -1;
        }

        protected Integer runLoad(String... urls){
            // Only the first URL passed to execute is loaded.
            return loadChannels(urls[0]);
        }

        protected void onLoaded(Integer size){
            channels.addAll(loaded);
            onChannelsLoaded(size);
        }

        @Override
        protected Integer doInBackground(String... urls) { return runLoad(urls); }

        @Override
        protected void onPostExecute(Integer size) { onLoaded(size); }
    }

    private int categoryId;

    class NChannelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private LinearLayout holder;
        private RoundedImageView thumbnail;
        private TextView titleView;
        private int position;
        private ImageLoader.ImageContainer imageRequest;

        public NChannelViewHolder(View itemView) {
            super(itemView);
            holder = (LinearLayout)itemView.findViewById(R.id.holder);
            thumbnail = (RoundedImageView) itemView.findViewById(R.id.img_item);

            titleView = (TextView)itemView.findViewById(R.id.txt_item_name);
            holder.setOnClickListener(this);
        }

        public void bind(int position){
            this.position = position;
            Channel channel = channels.get(position);
            titleView.setText(channel.name);
            // Cancels the logo request of the channel this recycled holder showed before, so a
            // late response cannot put the old logo on the new tile.
            if (imageRequest != null) {
                imageRequest.cancelRequest();
            }
            // Volley answers immediately with the cached bitmap or null, clearing the previous
            // image, then again when loading finishes.
            imageRequest = imageLoader.get(channel.logo,new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    thumbnail.setImageBitmap(response.getBitmap());
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
        }

        @Override
        public void onClick(View view) {
            if(!NChannelsActivity.this.m3uMode){
                // DEFAULT_PLAYER 0 opens ExoVideoActivity and 1, the default when unset, opens
                // VideoActivity.
                int playerType = getSharedPreferences("diptv", Context.MODE_APPEND).getInt("DEFAULT_PLAYER",1);
                Log.i("PLAYER TYPE",""+playerType);
                Intent intent = null;
                switch (playerType){
                    case 0:
                        intent = new Intent(getApplicationContext(), ExoVideoActivity.class);
                        break;
                    case 1:
                        intent = new Intent(getApplicationContext(), VideoActivity.class);
                        break;
                }
                // indexOf returns the first position holding an equal channel, which is position
                // itself when the channel appears once in the list.
                intent.putExtra("CHANNEL_ID",channels.indexOf(channels.get(position)));
                intent.putExtra("CATEGORY_ID", categoryId);
                startActivity(intent);
            }else{
                // Playlist channels are passed to VideoActivity by stream URL, flagged with
                // M3U_LIST, instead of by index and category; the player choice from preferences
                // is not used here.
                Intent intent = new Intent(getApplicationContext(), VideoActivity.class);
                intent.putExtra("M3U_LIST",true);
                intent.putExtra("M3U_CHANNEL",channels.get(position).streamUrl);
                startActivity(intent);
            }
        }
    }

    class ChannelAdapter extends RecyclerView.Adapter<NChannelViewHolder>{

        @Override
        public NChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createChannelHolder(parent, viewType);
        }

        public NChannelViewHolder createChannelHolder(ViewGroup parent, int type){
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.nchannels_activity_channels_list_item,parent,false);
            return new NChannelViewHolder(view);
        }
        public void bindChannel(NChannelViewHolder holder, int position){ holder.bind(position); }
        @Override
        public void onBindViewHolder(NChannelViewHolder holder, int position) { bindChannel(holder,position);}
        /**
         * The count follows channels, which in playlist mode grows only when the load task
         * finishes.
         */
        @Override
        public int getItemCount() { return channels.size(); }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nchannels);
        initViews();
    }
}
