/*
 * Puts the chosen channel's stream address into the intent as MOVIE_URL before the movie player's
 * own onCreate runs, so the live channel plays through that player.
 */
package com.torrolia.videoplayertannan;

import android.os.Bundle;

public class ExoVideoActivity extends MovieExoVideoActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The same channel VideoActivity plays for CATEGORY_ID and CHANNEL_ID
        Channel channel = VideoActivity.channelsOf(getIntent().getIntExtra("CATEGORY_ID", -1))
                .get(getIntent().getIntExtra("CHANNEL_ID", 0));
        getIntent().putExtra("MOVIE_URL", channel.buildStreamUrl());
        super.onCreate(savedInstanceState);
    }
}
