// Stand-in for libVLC's LibVLC (org.videolan.libvlc), a native player that cannot run on this
// host: the library instance players and media are made from. The options are kept but not used.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

public class LibVLC {
    private final ArrayList<String> options;
    private volatile boolean released = false;

    public LibVLC(Context context, ArrayList<String> options) {
        this.options = options == null ? new ArrayList<String>() : new ArrayList<>(options);
    }

    public boolean isReleased() {
        return released;
    }

    public void release() {
        // Only sets the flag here, where libVLC frees its native instance.
        released = true;
    }
}
