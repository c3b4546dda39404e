package com.torrolia.videoplayertannan;

import android.util.Log;

public class Channel {
    public int channelId;
    public String name;
    public int number;
    public String logo;
    public int categoryId;
    public int streamType;
    public String streamUrl;

    public String buildStreamUrl() {
        Log.i("STREAM URL", "" + streamUrl);
        streamUrl = streamUrl.replace("{user}", ActivationInfo.getInstance().username);
        streamUrl = streamUrl.replace("{pass}", ActivationInfo.getInstance().password);
        return streamUrl;
    }


}
