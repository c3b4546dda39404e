/*
 * Grid of channel tiles with text filtering, where a tap starts playback. The CID argument selects
 * one category, the favorites list or the full channel list. onCreateView loads visibleChannels
 * from the app settings and copies it into allChannels, and filterChannels rebuilds
 * visibleChannels from that copy. The adapter always reads visibleChannels. A tap reads the player
 * choice stored under DEFAULT_PLAYER in the diptv preferences, then passes the channel's index in
 * allChannels and the category id to the player screen.
 */
package com.torrolia.videoplayertannan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import me.grantland.widget.AutofitTextView;

public class ChannelsFragment extends Fragment {
    VolleyManager apiProvider;
    ImageLoader imageLoader;
    RecyclerView channelsList;

    private ChannelsAdapter adapter;
    private List<Channel> allChannels;
    private List<Channel> visibleChannels;
    private Context context;

    private int categoryId = 0;

    private int itemWidth;
    private int itemHeight;

    GridLayoutManager layoutManager;

    public ChannelsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_channels, container, false);
        // Get the ImageLoader through your singleton class.
        apiProvider = VolleyManager.getInstance();
        imageLoader = apiProvider.getImageLoader();

        channelsList = (RecyclerView)v.findViewById(R.id.rv_channels);
        layoutManager = new GridLayoutManager(getActivity(), 4);

        int screenWidth = getActivity().getResources().getDisplayMetrics().widthPixels;

        categoryId = getArguments().getInt("CID");
        // -2 and -1 are the special favorite and all-channels lists, others are real categories
        if (categoryId == -2) {
            visibleChannels = MyApplication.settings.getChannelFavorites();
            itemWidth = screenWidth/5;
            itemHeight = (int)(itemWidth*0.5);
            layoutManager.setSpanCount(5);
        }else if (categoryId == -1) {
            visibleChannels = MyApplication.settings.getVisibleChannels();
            // The all-channels list uses 95% of the width, so 1920 px becomes 1824 and tiles are
            // 364 by 182 px.
            screenWidth = (int)(screenWidth*0.95);
            itemWidth = screenWidth/5;
            itemHeight = (int)(itemWidth*0.5);
            layoutManager.setSpanCount(5);
        }
        else {
            // Real categories use 70% of the width in four columns, so 1920 px gives 1344 and
            // tiles are 336 by 168 px.
            screenWidth = (int)(screenWidth*0.7);
            visibleChannels = MyApplication.settings.getChannelsByCategory(categoryId);
            itemWidth = screenWidth/4;
            itemHeight = (int)(itemWidth*0.5);
            layoutManager.setSpanCount(4);
        }



        // A separate copy is needed because filterChannels clears and refills visibleChannels in
        // place; filtering against this copy keeps the full set recoverable.
        allChannels = new ArrayList<>();
        allChannels.addAll(visibleChannels);


        channelsList.setLayoutManager(layoutManager);
        adapter = new ChannelsAdapter();
        channelsList.setAdapter(adapter);

        return v;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void setContext(Context ctx) {
        this.context = ctx;
    }

    public void filterChannels(String text) {
        // Blank or whitespace-only text restores every channel.
        if (text.trim().length() == 0) {
            visibleChannels.clear();
            visibleChannels.addAll(allChannels);
        } else {
            visibleChannels.clear();
            for (int i = 0; i < allChannels.size(); i++) {
                // Case-insensitive substring match on the trimmed text, so "  News " matches a
                // channel named "BBC NEWS".
                if (allChannels.get(i).name.toLowerCase().contains(text.trim().toLowerCase())) {
                    visibleChannels.add(allChannels.get(i));
                    Log.i("Channel", allChannels.get(i).name);
                }
            }
        }


        // The adapter reads visibleChannels directly, so a full refresh is enough after the
        // in-place rebuild.
        adapter.notifyDataSetChanged();
    }

    public void loadChannelsForCategory(int categoryId) {
        this.categoryId = categoryId;
        // Swaps in a new list and a fresh copy. Any active filter is dropped, and the tile width
        // and span count set in onCreateView are kept.
        this.visibleChannels = MyApplication.settings.getChannelsByCategory(categoryId);
        allChannels = new ArrayList<>(visibleChannels);
        adapter.notifyDataSetChanged();
    }
    public void onResume() {
        super.onResume();
    }

    /**
     * Every bind and count reads the outer visibleChannels field, so replacing or refilling it
     * takes effect on the next notify.
     */
    public class ChannelsAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createChannelViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            bindChannel((ChannelViewHolder)holder,position);
        }

        public void bindChannel(final ChannelViewHolder holder, int position) {
            Channel channel = visibleChannels.get(position);
            holder.bindChannel(channel, position);
        };

        @Override
        public int getItemCount() {
            // A null visibleChannels shows an empty grid.
            if (visibleChannels == null)
                return 0;
            return visibleChannels.size();
        }

        public ChannelViewHolder createChannelViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.channel_list_item, parent, false);

            return new ChannelViewHolder(itemView);
        }

        public class ChannelViewHolder extends RecyclerView.ViewHolder  implements View.OnClickListener {
            public ImageView imageView;
            public AutofitTextView titleView;
            public Channel channel;
            public int position = 0;
            public ImageLoader.ImageContainer imageRequest;

            public ChannelViewHolder(View view) {
                super(view);

                imageView = (ImageView) view.findViewById(R.id.image);
                titleView = (AutofitTextView) view.findViewById(R.id.txtTitle);

                FrameLayout holder = (FrameLayout) view.findViewById(R.id.holder);

                    // Width comes from the per-mode itemWidth, while height follows the content,
                    // so itemHeight is not applied here.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(itemWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0,5,0,5);
                holder.setLayoutParams(params);
                holder.setOnClickListener(this);
            }

            public void bindChannel(Channel channel, int position) {
                this.position = position;
                this.channel = channel;
                String src = channel.logo;

                titleView.setText("" + channel.name);


                // Recycled holders cancel the previous channel's logo request so that a late
                // response cannot overwrite this logo.
                if (imageRequest != null) {
                    imageRequest.cancelRequest();
                }
                if (src.startsWith("http")) {
                    imageLoader = apiProvider.getImageLoader();
                    imageRequest = imageLoader.get(src, new ImageLoader.ImageListener() {

                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            // Volley may first call this with a null bitmap when the logo is not
                            // cached, which clears the image until the loaded one arrives.
                            imageView.setImageBitmap(response.getBitmap());
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    });

                } else {

                    try {
                        // Logos not starting with http are decoded as Base64 image data; a decode
                        // exception clears the image.
                        byte[] decoded = Base64.decode(src, Base64.DEFAULT);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
                        imageView.setImageBitmap(bitmap);
                    } catch (Exception ex) {
                        imageView.setImageDrawable(null);
                    }

                }


            }

            @Override
            public void onClick(View v) {

                    SharedPreferences pref  = getActivity().getSharedPreferences("diptv", Context.MODE_APPEND);
                    // Reads the value PlayerDialogFragment saves; 1 is used when nothing was
                    // chosen.
                    int dp = pref.getInt("DEFAULT_PLAYER", 1);
                    Log.i("PLAYER TYPE", ""+ dp);

                    Intent play = null;
                    switch (dp) {
                        case 0: {
                            play = new Intent(getActivity().getApplicationContext(), ExoVideoActivity.class);
                            break;
                        }
                        case 1: { //VLC
                            play = new Intent(getActivity().getApplicationContext(), VideoActivity.class);
                            break;
                        }
                        default:
                            break;
                    }

                    // IMPORTANT INDEX HANDLED WITH allChannels
                    Log.i("Channel----------ID", ""+allChannels.indexOf(channel));
                    // The index comes from allChannels, not the adapter position, so after
                    // filtering it still points into the full, unfiltered list for this category.
                    play.putExtra("CHANNEL_ID", allChannels.indexOf(channel));

                    // Carries the special -1 or -2 id when this fragment shows the all-channels or
                    // favorites list.
                    play.putExtra("CATEGORY_ID", categoryId);

                    startActivity(play);
            }
        }


    }

}
