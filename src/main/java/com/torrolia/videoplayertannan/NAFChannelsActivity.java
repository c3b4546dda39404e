/*
 * Shows a three-column grid of channels, either all visible channels or the favorites depending on
 * the REQUEST extra, with a search box that filters the grid by name. initViews wires the views
 * and loads the list from MyApplication.settings. It then keeps two lists: allChannels, a fixed
 * copy of the loaded channels, and channels, which the adapter displays and the search listener
 * refills. Tapping a tile opens the player chosen in preferences, passing the channel's index
 * within allChannels and the category id so the player can find the same list.
 */
package com.torrolia.videoplayertannan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class NAFChannelsActivity extends AppCompatActivity {
    private RecyclerView channelList;
    private List<Channel> channels;
    private SearchView searchView;
    private List<Channel> allChannels;
    private NafChannelAdapter adapter;
    private GridLayoutManager layoutManager;
    VolleyManager volleyManager;
    ImageLoader imageLoader;

    private void initViews(){
        volleyManager = VolleyManager.getInstance();
        imageLoader = volleyManager.getImageLoader();
        searchView = (SearchView)findViewById(R.id.search_view);
        // The search field is a framework-internal view, so its id is looked up by name at runtime
        // to make the typed text white.
        int searchSrcTextId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView searchEditText = (TextView)searchView.findViewById(searchSrcTextId);
        searchEditText.setTextColor(Color.WHITE);
        channelList = (RecyclerView)findViewById(R.id.rv_channels);
        layoutManager = new GridLayoutManager(this,3);
        adapter = new NafChannelAdapter();
        channelList.setLayoutManager(layoutManager);
        channelList.setAdapter(adapter);
        // Scroll the grid with the mouse wheel
        channelList.setOnGenericMotionListener(
                new View.OnGenericMotionListener() {
                    @Override
                    public boolean onGenericMotion(View v, MotionEvent event) {
                        // Only pointer devices such as a mouse are handled; a negative vertical
                        // axis value is a downward wheel turn and scrolls the content down 50
                        // pixels. Returning true consumes every generic motion event, pointer or
                        // not.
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
        // -1 selects all visible channels and -2 the favorites; the same value is forwarded to the
        // player as CATEGORY_ID.
        categoryId = getIntent().getIntExtra("REQUEST",-1);
        if(categoryId == -1){
            channels = MyApplication.settings.getVisibleChannels();
        }else if(categoryId == -2){
            channels = MyApplication.settings.getChannelFavorites();
        }
        adapter.notifyDataSetChanged();
        // allChannels is filled after channels is loaded and is never filtered, so it is the
        // source for every search and for mapping a tapped tile back to its index in the full
        // list.
        allChannels = new ArrayList<>();
        allChannels.addAll(channels);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting does nothing extra because filtering already happens on every
                // keystroke.
                return true;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                // Rebuilds the shown list from allChannels with a case-insensitive substring
                // match; an empty query matches every name and restores the full list.
                channels.clear();
                for(Channel channel:allChannels){
                    if (channel.name.toLowerCase().contains(newText.toLowerCase())){
                        channels.add(channel);
                    }
                }
                adapter.notifyDataSetChanged();
                return true;
            }
        });
    }


    class NafChannelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private LinearLayout holder;
        private ImageView thumbnail;
        private TextView titleView;
        private int position;

        public NafChannelViewHolder(View itemView) {
            super(itemView);
            holder = (LinearLayout)itemView.findViewById(R.id.holder);
            thumbnail = (ImageView)itemView.findViewById(R.id.img_item);
            titleView = (TextView)itemView.findViewById(R.id.txt_item_name);
            holder.setOnClickListener(this);
        }

        public void bind(int position){
            this.position = position;
            // position indexes the filtered channels list, not allChannels.
            Channel channel = channels.get(position);
            titleView.setText(channel.name);
            // Volley first calls onResponse immediately, with a null bitmap when the logo is not
            // cached, which clears the image left over from a recycled tile; the loaded bitmap
            // arrives in a later call. Failures leave the thumbnail as it is.
            imageLoader.get(channel.logo,new ImageLoader.ImageListener() {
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
            // DEFAULT_PLAYER 0 picks ExoVideoActivity and 1, the default when unset, picks
            // VideoActivity.
            int playerType = getSharedPreferences("diptv",Context.MODE_APPEND).getInt("DEFAULT_PLAYER",1);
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
            // Translates the filtered position to the full list: if a search for "news" leaves two
            // tiles and the second is the eighth loaded channel, CHANNEL_ID is 7.
            intent.putExtra("CHANNEL_ID",allChannels.indexOf(channels.get(position)));
            intent.putExtra("CATEGORY_ID", categoryId);
            startActivity(intent);
        }
    }

    /**
     * Set in initViews from the REQUEST extra and read by the view holders when starting the
     * player.
     */
    private int categoryId;

    class NafChannelAdapter extends RecyclerView.Adapter<NafChannelViewHolder>{

        @Override
        public NafChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createChannelHolder(parent, viewType);
        }

        public NafChannelViewHolder createChannelHolder(ViewGroup parent, int type){
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.nchannels_activity_channels_list_item,parent,false);
            return new NafChannelViewHolder(view);
        }
        public void bindChannel(NafChannelViewHolder holder, int position){ holder.bind(position); }
        @Override
        public void onBindViewHolder(NafChannelViewHolder holder, int position) { bindChannel(holder,position);}
        /**
         * The item count follows the filtered list, so each change to it needs the
         * notifyDataSetChanged call the search listener makes.
         */
        @Override
        public int getItemCount() { return channels.size(); }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nafchannels);
        initViews();
    }
}
