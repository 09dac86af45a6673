// Stand-in for libVLC's VLCEvent (org.videolan.libvlc), a native player that cannot run on this
// host: the base of the events a player hands its listener.
package org.videolan.libvlc;

public class VLCEvent {
    /** Which event this is; see MediaPlayer.Event. */
    public final int type;

    protected VLCEvent(int type) {
        this.type = type;
    }
}
