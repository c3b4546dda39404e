package com.torrolia.videoplayertannan;

import android.os.Bundle;

import java.util.List;

public class ExoVideoActivity extends MovieExoVideoActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The same channel list VideoActivity builds for CATEGORY_ID; CHANNEL_ID is the index in it
        int categoryID = getIntent().getIntExtra("CATEGORY_ID", -1);
        List<Channel> channels;
        switch (categoryID) {
            case -1:
                channels = MyApplication.settings.getVisibleChannels();
                break;
            case -2:
            case -5:
                channels = MyApplication.settings.getChannelFavorites();
                break;
            default:
                channels = MyApplication.settings.getChannelsByCategory(categoryID);
                break;
        }
        Channel channel = channels.get(getIntent().getIntExtra("CHANNEL_ID", 0));
        getIntent().putExtra("MOVIE_URL", channel.buildStreamUrl());
        super.onCreate(savedInstanceState);
    }
}
