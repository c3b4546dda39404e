// Stand-in for LibVLC-Android's org.videolan.libvlc.LibVLC (natives can't load on a JVM): decodes nothing.
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    public LibVLC(Context context, List<String> options) {
    }

    public void setUserAgent(String name, String http) {
    }

    public void release() {
    }
}
