// Stand-in for libVLC's MediaPlayer (org.videolan.libvlc), a native player that cannot run on this
// host. It decodes no picture or sound: it reads the transport stream from the media's file
// descriptor, finds the programme's streams in the PAT and PMT, and reports what a player would
// (Playing, ESAdded, Vout, TimeChanged, EncounteredError, Stopped, the picture layout and the
// audio and subtitle tracks).
package org.videolan.libvlc;

import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaPlayer {
    private static final int PACKET_SIZE = 188;
    private static final long PTS_MASK = (1L << 33) - 1;
    /** PTS ticks per millisecond. */
    private static final int TICKS_PER_MS = 90;

    public interface EventListener {
        void onEvent(VLCEvent event);
    }

    public static class Event extends VLCEvent {
        public static final int Playing = 0x104;
        public static final int Stopped = 0x106;
        public static final int EncounteredError = 0x109;
        public static final int TimeChanged = 0x10b;
        public static final int Vout = 0x112;
        public static final int ESAdded = 0x114;

        private final int esChangedType;
        private final long timeChanged;

        Event(int type, int esChangedType, long timeChanged) {
            super(type);
            this.esChangedType = esChangedType;
            this.timeChanged = timeChanged;
        }

        /** For ESAdded: Media.Track.Type.Video or Audio. */
        public int getEsChangedType() {
            return esChangedType;
        }

        /** For TimeChanged: stream time in milliseconds since playback started. */
        public long getTimeChanged() {
            return timeChanged;
        }
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        public TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final VoutImpl vout = new VoutImpl();
    private volatile EventListener listener;
    private volatile Media media;
    /** The current playback, or the last one after stop(). */
    private volatile Reader reader;
    private volatile boolean playing = false;
    private volatile boolean released = false;
    private volatile int audioTrack = -1;
    private volatile int spuTrack = -1;

    /**
     * The libVlc argument is ignored; libVLC creates a native player on that instance.
     */
    public MediaPlayer(LibVLC libVlc) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public boolean isReleased() {
        return released;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    /**
     * Starts reading the media's stream on a new thread. The events go to the listener from that
     * thread.
     */
    public synchronized void play() {
        if (released || media == null) return;
        if (reader != null) reader.running = false;
        // Unlike libVLC, each play() starts a fresh Reader thread that fires Playing at once and
        // learns the tracks and the time from zero again.
        reader = new Reader(media.fd);
        playing = true;
        reader.start();
    }

    /**
     * Ends the reading thread and reports Stopped. Called from the reading thread itself (from
     * within an event), it does not wait for that thread, which ends once the event returns.
     */
    public void stop() {
        Reader r;
        boolean wasPlaying;
        synchronized (this) {
            r = reader;
            wasPlaying = playing;
            playing = false;
        }
        if (r != null) r.finish();
        EventListener l = listener;
        if (wasPlaying && l != null) l.onEvent(new Event(Event.Stopped, -1, 0));
    }

    public boolean isPlaying() {
        return playing;
    }

    public void release() {
        if (released) return;
        stop();
        // Only stops and sets the flag; unlike libVLC's release, there is no native player here to
        // free.
        released = true;
    }

    /** Null when the programme has no audio stream (or no PMT has been read yet). */
    public TrackDescription[] getAudioTracks() {
        Reader r = reader;
        return r == null ? null : r.audioTracks;
    }

    /** Null when the programme has no subtitle stream (or no PMT has been read yet). */
    public TrackDescription[] getSpuTracks() {
        Reader r = reader;
        return r == null ? null : r.spuTracks;
    }

    public boolean setAudioTrack(int id) {
        if (!isListed(getAudioTracks(), id)) return false;
        // The id is only stored, and nothing here reads audioTrack or spuTrack, whereas libVLC
        // switches the track it decodes or shows.
        audioTrack = id;
        return true;
    }

    public boolean setSpuTrack(int id) {
        if (!isListed(getSpuTracks(), id)) return false;
        spuTrack = id;
        return true;
    }

    private static boolean isListed(TrackDescription[] tracks, int id) {
        if (tracks == null) return false;
        for (TrackDescription t : tracks)
            if (t.id == id) return true;
        return false;
    }

    /** ISO 639-2 terminology codes (e.g. "deu") to the two-letter codes Locale names best. */
    private static final Map<String, String> ISO3_LANGUAGES = new HashMap<>();
    static {
        for (String language : Locale.getISOLanguages()) {
            try {
                ISO3_LANGUAGES.put(new Locale(language).getISO3Language(), language);
            } catch (MissingResourceException ignored) {
            }
        }
    }

    /**
     * English name of an ISO 639-2 code, or the code itself when it is not known.
     */
    private static String languageName(String code) {
        String name = new Locale(code).getDisplayLanguage(Locale.US);
        if ((name == null || name.isEmpty() || name.equals(code)) && ISO3_LANGUAGES.containsKey(code))
            name = new Locale(ISO3_LANGUAGES.get(code)).getDisplayLanguage(Locale.US);
        return name == null || name.isEmpty() ? code : name;
    }

    /**
     * Reads one playback's stream and keeps what it has learnt of it.
     */
    private class Reader extends Thread {
        private final FileDescriptor fd;
        volatile boolean running = true;
        volatile TrackDescription[] audioTracks = null;
        volatile TrackDescription[] spuTracks = null;

        private final Map<Integer, ByteArrayOutputStream> sections = new HashMap<>();
        // the PMT PIDs the PAT lists; the programme played is the first whose PMT arrives
        private final Set<Integer> programPmtPids = new HashSet<>();
        private int pmtPid = -1;
        private boolean pmtRead = false;
        private int videoPid = -1;
        private int timePid = -1;
        private boolean videoSeen = false;
        private int voutGeneration = -1;
        // picture layout from the last sequence header; width 0 while none was seen
        private int width = 0, height = 0, sarNum = 1, sarDen = 1;
        private String sentLayout = null;
        private long lastPts = -1;
        private long ticks = 0;
        private long lastMs = -1;

        Reader(FileDescriptor fd) {
            super("libvlc stand-in reader");
            this.fd = fd;
            setDaemon(true);
        }

        void finish() {
            running = false;
            if (Thread.currentThread() == this) return;
            try {
                join(3000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        private void fire(int type, int esType, long time) {
            EventListener l = listener;
            if (running && l != null) l.onEvent(new Event(type, esType, time));
        }

        @Override
        public void run() {
            fire(Event.Playing, -1, 0);
            // The pipe owns the descriptor; this stream is never closed.
            FileInputStream in = new FileInputStream(fd);
            byte[] buf = new byte[PACKET_SIZE * 64];
            byte[] packet = new byte[PACKET_SIZE];
            int have = 0;
            while (running) {
                int n;
                try {
                    n = in.read(buf);
                } catch (IOException e) {
                    fire(Event.EncounteredError, -1, 0);
                    break;
                }
                // The end of the data is never reported here; reading just polls every 20 ms,
                // where libVLC fires EndReached once the stream ends.
                if (n <= 0) {
                    // No new data (a file-backed pipe reads -1 at its end): wait and try again.
                    checkVout();
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        break;
                    }
                    continue;
                }
                int off = 0;
                while (off < n && running) {
                    if (have == 0) {
                        // look for the sync byte of the next packet
                        while (off < n && buf[off] != 0x47) off++;
                        if (off == n) break;
                    }
                    int count = Math.min(PACKET_SIZE - have, n - off);
                    System.arraycopy(buf, off, packet, have, count);
                    have += count;
                    off += count;
                    if (have == PACKET_SIZE) {
                        have = 0;
                        handlePacket(packet);
                    }
                }
                checkVout();
            }
        }

        private void handlePacket(byte[] p) {
            int pid = ((p[1] & 0x1F) << 8) | (p[2] & 0xFF);
            boolean unitStart = (p[1] & 0x40) != 0;
            int adaptation = (p[3] >> 4) & 3;
            if ((adaptation & 1) == 0) return; // no payload
            int off = 4;
            if (adaptation == 3) off += 1 + (p[4] & 0xFF);
            if (off >= PACKET_SIZE) return;

            if (pid == 0 || isPmtPid(pid)) {
                addSection(pid, p, off, unitStart);
                return;
            }
            if (pid == videoPid) {
                videoSeen = true;
                findSequenceHeader(p, off);
            }
            if (pid == timePid && unitStart) readPts(p, off);
        }

        /**
         * Gathers PSI sections, which may span packets, and parses each one once it is whole.
         */
        private void addSection(int pid, byte[] p, int off, boolean unitStart) {
            ByteArrayOutputStream s = sections.get(pid);
            if (unitStart) {
                int pointer = p[off] & 0xFF;
                off++;
                // the bytes before the pointer end the section begun earlier
                if (s != null) appendSection(pid, s, p, off, Math.min(off + pointer, PACKET_SIZE));
                off += pointer;
                if (off >= PACKET_SIZE) return;
                s = new ByteArrayOutputStream();
                sections.put(pid, s);
            } else if (s == null) {
                return;
            }
            appendSection(pid, s, p, off, PACKET_SIZE);
        }

        private void appendSection(int pid, ByteArrayOutputStream s, byte[] p, int from, int to) {
            s.write(p, from, to - from);
            byte[] d = s.toByteArray();
            if (d.length < 3) return;
            int length = 3 + (((d[1] & 0x0F) << 8) | (d[2] & 0xFF));
            if (d.length < length) return;
            sections.remove(pid);
            if (pid == 0 && d[0] == 0x00) parsePat(d, length);
            else if (isPmtPid(pid) && d[0] == 0x02) {
                pmtPid = pid;
                parsePmt(d, length);
            }
        }

        private boolean isPmtPid(int pid) {
            return pmtPid >= 0 ? pid == pmtPid : programPmtPids.contains(pid);
        }

        /** Takes the PMT PIDs of the programmes. */
        private void parsePat(byte[] d, int length) {
            if (!programPmtPids.isEmpty()) return;
            for (int i = 8; i + 4 <= length - 4; i += 4) {
                int program = ((d[i] & 0xFF) << 8) | (d[i + 1] & 0xFF);
                if (program != 0) programPmtPids.add(((d[i + 2] & 0x1F) << 8) | (d[i + 3] & 0xFF));
            }
        }

        private void parsePmt(byte[] d, int length) {
            if (pmtRead) return;
            pmtRead = true;
            int end = length - 4; // before the CRC
            int i = 12 + (((d[10] & 0x0F) << 8) | (d[11] & 0xFF));
            List<TrackDescription> audio = new ArrayList<>();
            List<TrackDescription> spu = new ArrayList<>();
            List<Integer> added = new ArrayList<>();
            while (i + 5 <= end) {
                int type = d[i] & 0xFF;
                int pid = ((d[i + 1] & 0x1F) << 8) | (d[i + 2] & 0xFF);
                int infoEnd = Math.min(i + 5 + (((d[i + 3] & 0x0F) << 8) | (d[i + 4] & 0xFF)), end);
                String language = null;
                String subtitleLanguage = null;
                String teletextLanguage = null;
                boolean ac3 = false, subtitles = false, teletext = false;
                for (int j = i + 5; j + 2 <= infoEnd; j += 2 + (d[j + 1] & 0xFF)) {
                    int tag = d[j] & 0xFF;
                    int len = d[j + 1] & 0xFF;
                    if (j + 2 + len > infoEnd) break;
                    String code = len >= 3 ? new String(d, j + 2, 3, StandardCharsets.ISO_8859_1).trim().toLowerCase(Locale.US) : null;
                    if (tag == 0x0A) language = code;
                    else if (tag == 0x59) { subtitles = true; subtitleLanguage = code; }
                    else if (tag == 0x56) { teletext = true; teletextLanguage = code; }
                    else if (tag == 0x6A) ac3 = true;
                }
                i = infoEnd;

                int kind;
                switch (type) {
                    case 0x01: case 0x02: case 0x1B: case 0x24: case 0x10: case 0x42: case 0xD1: case 0xEA:
                        kind = Media.Track.Type.Video;
                        break;
                    case 0x03: case 0x04: case 0x0F: case 0x11: case 0x81: case 0x87:
                        kind = Media.Track.Type.Audio;
                        break;
                    case 0x06:
                        kind = subtitles || (teletext && !ac3) ? Media.Track.Type.Text : Media.Track.Type.Audio;
                        break;
                    default:
                        kind = Media.Track.Type.Unknown;
                }

                if (kind == Media.Track.Type.Video) {
                    if (videoPid < 0) videoPid = pid;
                } else if (kind == Media.Track.Type.Audio) {
                    audio.add(new TrackDescription(pid, "Track " + (audio.size() + 1) + withLanguage(language)));
                } else if (kind == Media.Track.Type.Text) {
                    if (subtitles) spu.add(new TrackDescription(pid, "DVB subtitles" + withLanguage(subtitleLanguage)));
                    else spu.add(new TrackDescription(pid, "Teletext" + withLanguage(teletextLanguage)));
                }
                if (kind == Media.Track.Type.Video || kind == Media.Track.Type.Audio) {
                    if (timePid < 0) timePid = pid;
                    added.add(kind);
                }
            }
            audioTracks = withDisable(audio);
            spuTracks = withDisable(spu);
            for (int kind : added)
                fire(Event.ESAdded, kind, 0);
        }

        private String withLanguage(String code) {
            return code == null || code.isEmpty() ? "" : " - [" + languageName(code) + "]";
        }

        private TrackDescription[] withDisable(List<TrackDescription> tracks) {
            if (tracks.isEmpty()) return null;
            tracks.add(0, new TrackDescription(-1, "Disable"));
            return tracks.toArray(new TrackDescription[tracks.size()]);
        }

        /**
         * Takes the picture size and aspect from an MPEG-2 sequence header in the packet.
         */
        private void findSequenceHeader(byte[] p, int off) {
            // Only MPEG-2 sequence headers give a layout here, so H.264 or other video never gets
            // onNewLayout, while libVLC reports the layout of whatever it decodes.
            for (int i = off; i + 8 <= PACKET_SIZE; i++) {
                if (p[i] != 0 || p[i + 1] != 0 || p[i + 2] != 1 || (p[i + 3] & 0xFF) != 0xB3) continue;
                int w = ((p[i + 4] & 0xFF) << 4) | ((p[i + 5] & 0xF0) >> 4);
                int h = ((p[i + 5] & 0x0F) << 8) | (p[i + 6] & 0xFF);
                int aspect = (p[i + 7] & 0xF0) >> 4;
                if (w == 0 || h == 0) return;
                // display aspect darNum:darDen; sample aspect = dar * h / w
                long darNum, darDen;
                switch (aspect) {
                    case 2: darNum = 4; darDen = 3; break;
                    case 3: darNum = 16; darDen = 9; break;
                    case 4: darNum = 221; darDen = 100; break;
                    default: darNum = w; darDen = h; // square samples
                }
                long num = darNum * h;
                long den = darDen * w;
                long g = gcd(num, den);
                width = w;
                height = h;
                sarNum = (int) (num / g);
                sarDen = (int) (den / g);
                return;
            }
        }

        private long gcd(long a, long b) {
            return b == 0 ? a : gcd(b, a % b);
        }

        /**
         * Stream time advances with the PES PTS; small steps back (reordered frames) are ignored
         * and large jumps (a looped or cut stream) start counting again from the new PTS.
         */
        private void readPts(byte[] p, int off) {
            if (off + 14 > PACKET_SIZE) return;
            if (p[off] != 0 || p[off + 1] != 0 || p[off + 2] != 1 || (p[off + 7] & 0x80) == 0) return;
            long pts = ((long) (p[off + 9] & 0x0E) << 29) | ((p[off + 10] & 0xFF) << 22)
                    | ((p[off + 11] & 0xFE) << 14) | ((p[off + 12] & 0xFF) << 7) | ((p[off + 13] & 0xFF) >> 1);
            if (lastPts >= 0) {
                long delta = (pts - lastPts) & PTS_MASK;
                long back = PTS_MASK + 1 - delta;
                if (delta <= 10L * 1000 * TICKS_PER_MS) ticks += delta;
                else if (back < 1000L * TICKS_PER_MS) return;
            }
            lastPts = pts;
            long ms = ticks / TICKS_PER_MS;
            if (ms != lastMs) {
                lastMs = ms;
                fire(Event.TimeChanged, -1, ms);
            }
        }

        /**
         * Once video has arrived and the views are attached, reports the layout and a Vout. Views
         * attached again after a detach get a new Vout.
         */
        private void checkVout() {
            if (!videoSeen || !vout.attached) return;
            int generation = vout.generation;
            if (generation == voutGeneration) {
                if (width > 0 && !layoutKey().equals(sentLayout)) sendLayout();
                return;
            }
            voutGeneration = generation;
            if (width > 0) sendLayout();
            fire(Event.Vout, -1, 0);
        }

        private String layoutKey() {
            return width + "x" + height + ":" + sarNum + "/" + sarDen;
        }

        private void sendLayout() {
            sentLayout = layoutKey();
            for (IVLCVout.Callback c : vout.callbacks)
                if (running) c.onNewLayout(vout, width, height, width, height, sarNum, sarDen);
        }
    }

    /**
     * The video output; it only keeps the views and callbacks and whether the views are attached.
     */
    private class VoutImpl implements IVLCVout {
        final List<Callback> callbacks = new CopyOnWriteArrayList<>();
        volatile boolean attached = false;
        /** Counts attachViews calls, so each attach gets its own Vout. */
        volatile int generation = 0;
        private SurfaceView videoView;
        private SurfaceView subtitlesView;

        @Override
        public void setVideoView(SurfaceView videoView) {
            // Only kept; nothing draws into the view here, where libVLC renders into its surface.
            this.videoView = videoView;
        }

        @Override
        public void setSubtitlesView(SurfaceView subtitlesView) {
            this.subtitlesView = subtitlesView;
        }

        @Override
        public void addCallback(Callback callback) {
            if (!callbacks.contains(callback)) callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public void attachViews() {
            if (attached) return;
            generation++;
            attached = true;
            for (Callback c : callbacks)
                c.onSurfacesCreated(this);
        }

        @Override
        public void detachViews() {
            if (!attached) return;
            attached = false;
            for (Callback c : callbacks)
                c.onSurfacesDestroyed(this);
        }

        @Override
        public boolean areViewsAttached() {
            return attached;
        }
    }
}
