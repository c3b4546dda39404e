// Stand-in for LibVLC-Android's org.videolan.libvlc.Media (natives can't load on a JVM): keeps its Uri or path, decodes nothing.
package org.videolan.libvlc;

import android.net.Uri;

import java.io.File;

public class Media {
    /** Nothing is decoded, so every media lasts this long (90 minutes). */
    static final long DURATION = 90 * 60 * 1000;

    private final Uri uri;
    private final String path;

    public Media(LibVLC libVLC, String path) {
        this.uri = null;
        this.path = path;
    }

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
        this.path = null;
    }

    public long getDuration() {
        return DURATION;
    }

    public void release() {
    }

    /** What VLC's access step decides: a path or file: Uri needs the file, a location needs a scheme. */
    boolean canOpen() {
        if (path != null) {
            return new File(path).exists();
        }
        if (uri.getScheme() == null) {
            return false;
        }
        return !uri.getScheme().equals("file") || new File(uri.getPath()).exists();
    }

    public static class VideoTrack {
        public static final class Orientation {
            public static final int LeftBottom = 5;
            public static final int RightTop = 6;
        }

        public int width;
        public int height;
        public int sarNum;
        public int sarDen;
        public int orientation;
    }
}
