// Stand-in for LibVLC-Android's org.videolan.libvlc.MediaPlayer (natives can't load on a JVM): a clock, no decoding.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

public class MediaPlayer {
    /** How often a playing stand-in reports TimeChanged and moves its time on. */
    private static final long TICK = 250;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private EventListener listener;
    private Media media;
    private boolean playing;
    private boolean started;
    private long time;
    private final IVLCVout vout = new IVLCVout() {
        public void setVideoView(SurfaceView videoSurfaceView) {
        }

        public void attachViews() {
        }

        public void detachViews() {
        }

        public void setWindowSize(int width, int height) {
        }

        public void addCallback(Callback callback) {
        }

        public void removeCallback(Callback callback) {
        }
    };

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            time = Math.min(time + TICK, media.getDuration());
            if (time < media.getDuration()) {
                post(Event.TimeChanged);
                handler.postDelayed(this, TICK);
            } else {
                playing = false;
                started = false;
                post(Event.EndReached);
            }
        }
    };

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public Media getMedia() {
        return media;
    }

    public void play() {
        if (media == null || playing) {
            return;
        }
        if (!media.canOpen()) {
            post(Event.EncounteredError);
            return;
        }
        if (time >= media.getDuration()) {
            time = 0;
        }
        playing = true;
        started = true;
        post(Event.Playing);
        handler.postDelayed(ticker, TICK);
    }

    public void pause() {
        if (!playing) {
            return;
        }
        playing = false;
        handler.removeCallbacks(ticker);
        post(Event.Paused);
    }

    public void stop() {
        handler.removeCallbacks(ticker);
        playing = false;
        time = 0;
        if (started) {
            started = false;
            post(Event.Stopped);
        }
    }

    public void release() {
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setAspectRatio(String aspect) {
    }

    public void setScale(float scale) {
    }

    /** Nothing is decoded, so there is never a video track to describe. */
    public Media.VideoTrack getCurrentVideoTrack() {
        return null;
    }

    public long getTime() {
        return time;
    }

    public long setTime(long time) {
        if (media != null) {
            this.time = Math.max(0, Math.min(time, media.getDuration()));
        }
        return this.time;
    }

    public float getPosition() {
        return media == null ? 0f : (float) time / media.getDuration();
    }

    public void setPosition(float pos) {
        if (media != null) {
            setTime((long) (pos * media.getDuration()));
        }
    }

    private void post(final int type) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onEvent(new Event(type));
                }
            }
        });
    }

    public static class Event extends VLCEvent {
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;

        protected Event(int type) {
            super(type);
        }
    }

    public interface EventListener extends VLCEvent.Listener<MediaPlayer.Event> {
    }
}
