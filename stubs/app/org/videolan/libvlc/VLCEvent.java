// Stand-in for LibVLC-Android's org.videolan.libvlc.VLCEvent (natives can't load on a JVM): decodes nothing.
package org.videolan.libvlc;

public abstract class VLCEvent {
    public final int type;

    protected VLCEvent(int type) {
        this.type = type;
    }

    public interface Listener<T extends VLCEvent> {
        void onEvent(T event);
    }
}
