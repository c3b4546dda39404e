/*
 * Data record for one live channel, with a helper that fills the stream URL's {user} and {pass}
 * placeholders from the activation credentials.
 */
package com.torrolia.videoplayertannan;

import android.util.Log;

public class Channel {
    public int channelId;
    public String name;
    public int categoryId;
    public String logo;
    public int activeFlag;
    public int displayOrder;
    public String streamUrl;

    public String buildStreamUrl() {
        Log.i("STREAM URL", "" + streamUrl);
        // The result is written back into streamUrl, so later calls find no placeholders left.
        streamUrl = streamUrl.replace("{user}", ActivationInfo.getInstance().username);
        streamUrl = streamUrl.replace("{pass}", ActivationInfo.getInstance().password);
        return streamUrl;
    }


}
