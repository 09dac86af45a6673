// Stand-in for libVLC's Media (org.videolan.libvlc), a native player that cannot run on this
// host: a transport stream to be read from a file descriptor, which the caller keeps owning.
package org.videolan.libvlc;

import java.io.FileDescriptor;

public class Media {
    final FileDescriptor fd;
    private volatile boolean hwDecoderEnabled = true;
    private volatile boolean released = false;

    public Media(LibVLC libVlc, FileDescriptor fd) {
        // The libVlc argument is ignored here; libVLC creates the native media on that instance to
        // read the descriptor.
        this.fd = fd;
    }

    /**
     * There is no decoder here; the choice is only kept.
     */
    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        hwDecoderEnabled = enabled;
    }

    /**
     * Drops the caller's reference. A player the media was handed to keeps reading it, and the
     * file descriptor is never closed here.
     */
    public void release() {
        released = true;
    }

    public static class Track {
        public static class Type {
            public static final int Unknown = -1;
            public static final int Audio = 0;
            public static final int Video = 1;
            public static final int Text = 2;
        }
    }
}
