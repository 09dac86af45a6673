/*
 * Builds byte-exact MPEG-2 transport stream input for tests. Static helpers encode PSI/SI sections
 * ending in a CRC-32/MPEG-2, plus PES packets and minimal video and audio payloads, and packetize
 * cuts any payload into 188-byte packets. Broadcast and Mux form a chained description of several
 * muxes. Each Mux keeps ServiceInfo entries that feed its PAT, SDT, PMTs and EITs, while the
 * Broadcast builds one NIT from every mux so each file lists all services' LCNs. Mux.toBytes
 * repeats the tables and a run of PES frames, and keeps continuity counters in one per-file map
 * keyed by PID.
 */
package info.welbedor.aerialtv;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds MPEG transport stream packets and DVB tables (PAT, PMT, SDT, NIT, EIT present/following)
 * for tests, and writes whole "broadcast" files, one per mux, named by frequency in Hz.
 * Plain Java, no Android classes.
 */
public final class TsBuilder {
    /**
     * Each packet has sync byte 0x47 and a 4-byte header, leaving 184 payload bytes, or 183 in the
     * first packet of a section after its pointer field; packetize and split both rely on this
     * size.
     */
    public static final int PACKET_SIZE = 188;
    /**
     * Fixed PIDs for the tables; PMT and elementary stream PIDs come from the callers of Mux.tv,
     * radio, audio and subtitles.
     */
    public static final int PID_PAT = 0, PID_NIT = 16, PID_SDT = 17, PID_EIT = 18;
    /**
     * running_status value, placed by sdt and eitPresentFollowing in the top 3 bits of the 16-bit
     * word that also holds descriptors_loop_length.
     */
    public static final int RUNNING = 4;
    public static final int SERVICE_TV = 0x01, SERVICE_RADIO = 0x02;
    public static final int STREAM_MPEG2_VIDEO = 0x02, STREAM_MPEG1_AUDIO = 0x03, STREAM_PRIVATE = 0x06;
    /**
     * PES stream_id bytes, picked by elementaryPes from each Stream's streamType.
     */
    public static final int STREAM_ID_VIDEO = 0xE0, STREAM_ID_AUDIO = 0xC0, STREAM_ID_PRIVATE_1 = 0xBD;
    /** 90 kHz clock ticks between two frames: 40 ms. */
    public static final long FRAME_TICKS = 3600;

    /**
     * ISO-8859-1 gives one byte per character, so the length bytes written by text() equal the
     * character count of Latin-1 strings.
     */
    private static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");
    /**
     * Modified Julian Date of 1970-01-01; adding it to whole days since the epoch gives an EIT
     * start date, e.g. start 86400 s is day 1, MJD 40588.
     */
    private static final int DAYS_MJD_TO_EPOCH = 40587;

    private TsBuilder() {}

    /**
     * A long-form section: syntax indicator 1, version 0, current_next 1, CRC-32/MPEG-2 at the end.
     */
    public static byte[] section(int tableId, int tableIdExtension, int sectionNumber, int lastSectionNumber, byte[] body) {
        // This is section_length, which counts every byte after the length field. For example, a
        // 12-byte body gives 5 + 12 + 4 = 21.
        int length = 5 + body.length + 4; // extension to last_section_number, body, CRC
        // Caps the body at 4084 bytes (4093 - 9), so length >> 8 is at most 0x0F and fits the low
        // nibble of the second header byte.
        if (length > 4093) throw new IllegalArgumentException("Section too long: " + length);
        // The SI tables built here (0x40 and up) get 0xF0 in the flag nibble, and PAT and PMT get
        // 0xB0. The version byte is fixed, so every section built here carries version 0.
        byte[] data = concat(new byte[]{(byte) tableId,
                // syntax indicator, '0' (PSI) or reserved_future_use '1' (DVB SI), reserved '11'
                (byte) ((tableId >= 0x40 ? 0xF0 : 0xB0) | (length >> 8)), (byte) length,
                (byte) (tableIdExtension >> 8), (byte) tableIdExtension,
                (byte) 0xC1, // reserved '11', version 0, current_next 1
                (byte) sectionNumber, (byte) lastSectionNumber}, body);
        // The CRC covers table_id through the end of the body. Running the same CRC over the whole
        // section, including the four appended bytes, yields 0.
        int crc = crc32(data, 0, data.length);
        // Appends the CRC big-endian as the last four bytes of the section.
        return concat(data, new byte[]{(byte) (crc >>> 24), (byte) (crc >>> 16), (byte) (crc >>> 8), (byte) crc});
    }

    /**
     * CRC-32/MPEG-2: polynomial 0x04C11DB7, initial value 0xFFFFFFFF, no reflection, no final xor.
     */
    public static int crc32(byte[] data, int off, int len) {
        int crc = 0xFFFFFFFF;
        for (int i = off; i < off + len; i++) {
            // MSB-first: each input byte is xored into the top 8 bits of the register before its 8
            // shift steps.
            crc ^= (data[i] & 0xFF) << 24;
            for (int bit = 0; bit < 8; bit++) {
                // Tests the top bit before shifting; when it was set, the shifted register is
                // xored with the polynomial.
                crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
        }
        // Returned as is, with no final inversion, as section() expects.
        return crc;
    }

    /**
     * Splits a payload into 188-byte packets: payload only, PUSI on the first, a pointer field of
     * 0 in front of a section when pusiWithPointer, the last packet padded with 0xFF.
     * continuityCounter[0] is this PID's counter; it is advanced for each packet.
     */
    public static List<byte[]> packetize(int pid, byte[] payload, boolean pusiWithPointer, int[] continuityCounter) {
        List<byte[]> packets = new ArrayList<>();
        int pos = 0;
        boolean first = true;
        // The first flag makes an empty payload still yield one packet: the header, the pointer
        // byte if requested, then 0xFF filling.
        while (first || pos < payload.length) {
            byte[] packet = new byte[PACKET_SIZE];
            Arrays.fill(packet, (byte) 0xFF);
            packet[0] = 0x47;
            // 0x40 sets payload_unit_start_indicator on the first packet only; the low 5 bits take
            // PID bits 12..8.
            packet[1] = (byte) ((first ? 0x40 : 0) | ((pid >> 8) & 0x1F));
            packet[2] = (byte) pid;
            // 0x10 means payload only, with no adaptation field; the low nibble is this PID's
            // current counter.
            packet[3] = (byte) (0x10 | (continuityCounter[0] & 0x0F));
            // Wraps 15 to 0 and stores the value back in the caller's array, so the next call for
            // the same PID continues the sequence.
            continuityCounter[0] = (continuityCounter[0] + 1) & 0x0F;
            int offset = 4;
            // A pointer field of 0 says the section starts right after it; PES payloads
            // (pusiWithPointer false) get no pointer byte.
            if (first && pusiWithPointer) {
                packet[offset++] = 0;
            }
            // For example, a 200-byte section takes 183 bytes in the first packet and 17 in the
            // second, and the remaining 167 bytes of the second packet stay 0xFF.
            int n = Math.min(PACKET_SIZE - offset, payload.length - pos);
            System.arraycopy(payload, pos, packet, offset, n);
            pos += n;
            first = false;
            packets.add(packet);
        }
        return packets;
    }

    /**
     * Cuts a transport stream (a whole number of packets) into its 188-byte packets.
     */
    public static List<byte[]> split(byte[] ts) {
        List<byte[]> packets = new ArrayList<>();
        // Any trailing bytes short of a full packet are dropped, and the sync byte is not checked.
        for (int pos = 0; pos + PACKET_SIZE <= ts.length; pos += PACKET_SIZE) {
            packets.add(Arrays.copyOfRange(ts, pos, pos + PACKET_SIZE));
        }
        return packets;
    }

    /**
     * programNumbers drives the loop, so pmtPids must be at least as long. Each entry is
     * program_number, then the PMT PID under three reserved 1 bits, and the TSID goes in the table
     * id extension of table 0x00.
     */
    public static byte[] pat(int tsid, int[] programNumbers, int[] pmtPids) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < programNumbers.length; i++) {
            write16(body, programNumbers[i]);
            write16(body, 0xE000 | pmtPids[i]);
        }
        return section(0x00, tsid, 0, 0, body.toByteArray());
    }

    /**
     * Table 0x02 with the program number as its extension. The body holds the PCR PID, an empty
     * program_info loop, then per stream the type, PID and a descriptor length in the low 12 bits.
     */
    public static byte[] pmt(int programNumber, int pcrPid, Stream... streams) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        write16(body, 0xE000 | pcrPid);
        write16(body, 0xF000); // no program descriptors
        for (Stream stream : streams) {
            body.write(stream.streamType);
            write16(body, 0xE000 | stream.pid);
            write16(body, 0xF000 | stream.descriptors.length);
            body.write(stream.descriptors, 0, stream.descriptors.length);
        }
        return section(0x02, programNumber, 0, 0, body.toByteArray());
    }

    /** SDT actual (table 0x42). */
    public static byte[] sdt(int tsid, int onid, Service... services) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // original_network_id and a reserved byte come before the service loop.
        write16(body, onid);
        body.write(0xFF); // reserved
        for (Service service : services) {
            // service_descriptor body: service type, then provider and name, each with its own
            // length byte from text(). descriptor() rejects bodies over 255 bytes.
            byte[] descriptor = descriptor(0x48, concat(new byte[]{(byte) service.serviceType},
                    text(service.provider), text(service.name)));
            write16(body, service.serviceId);
            body.write(0xFD); // reserved, EIT schedule 0, EIT present/following 1
            // runningStatus takes bits 13-15, so only values 0..7 survive write16's 16-bit cut.
            write16(body, (service.runningStatus << 13) | descriptor.length); // free CA 0
            body.write(descriptor, 0, descriptor.length);
        }
        return section(0x42, tsid, 0, 0, body.toByteArray());
    }

    /** NIT actual (table 0x40) with a logical_channel_descriptor (0x83) per transport stream. */
    public static byte[] nit(int networkId, NitEntry... entries) {
        // The transport stream loop is gathered first because its total length must be written
        // before it.
        ByteArrayOutputStream streams = new ByteArrayOutputStream();
        for (NitEntry entry : entries) {
            ByteArrayOutputStream lcns = new ByteArrayOutputStream();
            for (int[] lcn : entry.lcns) {
                write16(lcns, lcn[0]);
                // A visible LCN 5 gives 0x8000 | 0x7C00 | 5 = 0xFC05, and a hidden one gives
                // 0x7C05. The LCN is masked to 10 bits, so 1024 wraps to 0.
                write16(lcns, (lcn[2] << 15) | 0x7C00 | (lcn[1] & 0x3FF)); // visible, reserved, LCN
            }
            // An entry with no LCNs still carries the descriptor, with length 0.
            byte[] descriptor = descriptor(0x83, lcns.toByteArray());
            write16(streams, entry.tsid);
            write16(streams, entry.onid);
            write16(streams, 0xF000 | descriptor.length);
            streams.write(descriptor, 0, descriptor.length);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        write16(body, 0xF000); // no network descriptors
        // transport_stream_loop_length is the gathered size under four reserved 1 bits.
        write16(body, 0xF000 | streams.size());
        body.write(streams.toByteArray(), 0, streams.size());
        // The network id is the table id extension; Broadcast passes the mux's ONID here.
        return section(0x40, networkId, 0, 0, body.toByteArray());
    }

    /**
     * EIT actual present/following (table 0x4E): one section (number 0) holding all the events.
     */
    public static byte[] eitPresentFollowing(int serviceId, int tsid, int onid, Event... events) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        write16(body, tsid);
        write16(body, onid);
        // Only section 0 of table 0x4E is built, so both last-section and last-table fields point
        // at this one.
        body.write(0); // segment_last_section_number
        body.write(0x4E); // last_table_id
        for (Event event : events) {
            // short_event_descriptor: "eng", then length-prefixed title and text. Because the
            // descriptor body is capped at 255, title plus text may hold at most 250 bytes.
            byte[] descriptor = descriptor(0x4D, concat("eng".getBytes(ISO_8859_1), text(event.title), text(event.text)));
            write16(body, event.eventId);
            // floorDiv keeps secondOfDay between 0 and 86399 even for start times before 1970. For
            // example, 90061 s gives day 1 and 3661 s, which is written as MJD 40588 and BCD 01 01
            // 01.
            long day = Math.floorDiv(event.startEpochSeconds, 86400L);
            int secondOfDay = (int) (event.startEpochSeconds - day * 86400L);
            write16(body, (int) (day + DAYS_MJD_TO_EPOCH));
            writeBcdTime(body, secondOfDay);
            // The duration uses the same hh:mm:ss BCD, so it must stay under 100 hours to fit two
            // digits per field.
            writeBcdTime(body, event.durationSeconds);
            // Every event is marked running; the service's own runningStatus is used only in the
            // SDT.
            write16(body, (RUNNING << 13) | descriptor.length); // free CA 0
            body.write(descriptor, 0, descriptor.length);
        }
        // The service id is the table id extension, so each service's EIT is a separate table
        // instance on PID_EIT.
        return section(0x4E, serviceId, 0, 0, body.toByteArray());
    }

    public static byte[] descriptor(int tag, byte[] body) {
        // The limit is 255 because descriptor_length is a single byte.
        if (body.length > 255) throw new IllegalArgumentException("Descriptor too long");
        return concat(new byte[]{(byte) tag, (byte) body.length}, body);
    }

    /** ISO_639_language_descriptor (0x0A), audio type 0 (undefined). */
    public static byte[] languageDescriptor(String language) {
        // The language string's bytes go in unchecked, followed by audio_type 0; a three-letter
        // code makes the expected 4-byte body.
        return descriptor(0x0A, concat(language.getBytes(ISO_8859_1), new byte[]{0}));
    }

    /** subtitling_descriptor (0x59): DVB subtitles (type 0x10), composition page 1, ancillary page 1. */
    public static byte[] subtitlingDescriptor(String language) {
        // After the language come the subtitling type, then the composition and ancillary page
        // ids, each as 16 bits.
        return descriptor(0x59, concat(language.getBytes(ISO_8859_1), new byte[]{0x10, 0, 1, 0, 1}));
    }

    /** A PES packet with a PTS (PTS_DTS_flags '10'). */
    public static byte[] pes(int streamId, long pts90k, byte[] data) {
        // PES_packet_length counts the 3 flag bytes, the 5 PTS bytes and the data; a 96-byte audio
        // chunk gives 104. When the total exceeds 0xFFFF, 0 is written instead.
        int length = 3 + 5 + data.length > 0xFFFF ? 0 : 3 + 5 + data.length; // 0: unbounded
        // The 33-bit PTS is split into 3, 15 and 15 bits, each followed by a marker bit. For
        // example, PTS 90000 is encoded as 21 00 05 BF 21.
        return concat(new byte[]{0, 0, 1, (byte) streamId, (byte) (length >> 8), (byte) length,
                (byte) 0x84, // '10', not scrambled, data aligned
                (byte) 0x80, 5, // PTS only, header data length
                (byte) (0x21 | ((pts90k >> 29) & 0x0E)), (byte) (pts90k >> 22), (byte) (((pts90k >> 14) & 0xFE) | 1),
                (byte) (pts90k >> 7), (byte) (((pts90k << 1) & 0xFE) | 1)}, data);
    }

    /**
     * MPEG-2 video starting with a sequence header (aspect ratio code 3 = 16:9, 2 = 4:3, 1 = square
     * pixels; frame rate code 3 = 25 Hz), then a sequence extension, a GOP and a picture header.
     */
    public static byte[] mpeg2Video(int width, int height, int aspectRatioCode, int frameRateCode) {
        // Width and height are 12 bits each across three bytes: 720x576 is written as 2D 02 40.
        // The next byte packs the aspect ratio code and frame rate code as nibbles, e.g. 0x33.
        return new byte[]{
                0, 0, 1, (byte) 0xB3,
                (byte) (width >> 4), (byte) ((width << 4) | ((height >> 8) & 0x0F)), (byte) height,
                (byte) ((aspectRatioCode << 4) | frameRateCode),
                // bit rate 15000 (x 400 bit/s), marker, vbv buffer size 112, no matrices
                (byte) 0x0E, (byte) 0xA6, (byte) 0x23, (byte) 0x80,
                0, 0, 1, (byte) 0xB5, 0x14, (byte) 0x82, 0x00, 0x01, 0x00, 0x00, // extension: main@main 4:2:0
                0, 0, 1, (byte) 0xB8, 0x00, 0x08, 0x00, 0x40,       // GOP: closed
                0, 0, 1, 0x00, 0x00, 0x0F, (byte) 0xFF, (byte) 0xF8  // picture: I frame
        };
    }

    /** The video chunk used by the broadcast files: 720x576, 16:9, 25 Hz. */
    public static byte[] mpeg2Video() {
        return mpeg2Video(720, 576, 3, 3);
    }

    /** An MPEG-1 layer II audio frame header (48 kHz, 192 kbit/s) followed by zero bytes. */
    public static byte[] mpegAudio(int length) {
        // At least 4 bytes, so the header always fits; any extra bytes stay zero.
        byte[] data = new byte[Math.max(4, length)];
        System.arraycopy(new byte[]{(byte) 0xFF, (byte) 0xFD, (byte) 0x94, 0x04}, 0, data, 0, 4);
        return data;
    }

    /** One elementary stream of a PMT. */
    public static final class Stream {
        public final int streamType, pid;
        public final byte[] descriptors;

        public Stream(int streamType, int pid, byte[] descriptors) {
            this.streamType = streamType;
            this.pid = pid;
            // A null descriptor list becomes empty, so pmt writes an ES_info_length of 0.
            this.descriptors = descriptors == null ? new byte[0] : descriptors;
        }
    }

    /** One SDT entry, with a service descriptor (0x48). */
    public static class Service {
        /**
         * runningStatus is used only by sdt.
         */
        public final int serviceId, serviceType, runningStatus;
        public final String provider, name;

        public Service(int serviceId, int serviceType, int runningStatus, String provider, String name) {
            this.serviceId = serviceId;
            this.serviceType = serviceType;
            this.runningStatus = runningStatus;
            this.provider = provider;
            this.name = name;
        }

        /**
         * Defaults runningStatus to RUNNING.
         */
        public Service(int serviceId, int serviceType, String provider, String name) {
            this(serviceId, serviceType, RUNNING, provider, name);
        }
    }

    /** One transport stream of a NIT, with its logical channel numbers. */
    public static final class NitEntry {
        public final int tsid, onid;
        /** Each entry: service id, logical channel number, visible flag (1 or 0). */
        private final List<int[]> lcns = new ArrayList<>();

        public NitEntry(int tsid, int onid) {
            this.tsid = tsid;
            this.onid = onid;
        }

        /**
         * Returns this for chaining; duplicate service ids are kept and both are written.
         */
        public NitEntry lcn(int serviceId, int lcn, boolean visible) {
            lcns.add(new int[]{serviceId, lcn, visible ? 1 : 0});
            return this;
        }

        public NitEntry lcn(int serviceId, int lcn) {
            return lcn(serviceId, lcn, true);
        }
    }

    /** One EIT event, with a short_event_descriptor in English. */
    public static final class Event {
        public final int eventId, durationSeconds;
        public final long startEpochSeconds;
        public final String title, text;

        public Event(int eventId, long startEpochSeconds, int durationSeconds, String title, String text) {
            this.eventId = eventId;
            this.startEpochSeconds = startEpochSeconds;
            this.durationSeconds = durationSeconds;
            this.title = title;
            this.text = text;
        }
    }

    /**
     * Describes what is on air and writes one file per mux. Every mux's NIT lists the logical
     * channel numbers of all muxes' services.
     */
    public static final class Broadcast {
        /**
         * Insertion order sets both the order of files from writeTo and the order of entries in
         * every NIT.
         */
        private final List<Mux> muxes = new ArrayList<>();
        /**
         * Defaults: 3 repetitions of the tables, each followed by 4 frames of PES packets.
         */
        private int repetitions = 3;
        private int framesPerRepetition = 4;

        public Mux mux(long frequencyHz, int tsid, int onid) {
            Mux mux = new Mux(this, frequencyHz, tsid, onid);
            muxes.add(mux);
            return mux;
        }

        /** How often the tables and PES packets are repeated in each file (at least 2). */
        public Broadcast repetitions(int repetitions, int framesPerRepetition) {
            // repetitions is clamped to at least 2; framesPerRepetition is not clamped, and 0
            // leaves only tables in the file.
            this.repetitions = Math.max(2, repetitions);
            this.framesPerRepetition = framesPerRepetition;
            return this;
        }

        /** Writes dir/FREQUENCY.ts for each mux and returns the files. */
        public List<File> writeTo(File dir) throws IOException {
            // Throws when the path is missing and cannot be created, or when it exists but is not
            // a directory.
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
            List<File> files = new ArrayList<>();
            for (Mux mux : muxes) {
                // Named by frequency alone, e.g. 474000000.ts, so two muxes with the same
                // frequency write the same file and the later one wins.
                File file = new File(dir, mux.frequencyHz + ".ts");
                Files.write(file.toPath(), mux.toBytes());
                files.add(file);
            }
            return files;
        }

        /**
         * Rebuilt for each mux's file from all muxes known at that moment, with every LCN marked
         * visible.
         */
        private byte[] nit(int networkId) {
            NitEntry[] entries = new NitEntry[muxes.size()];
            for (int i = 0; i < entries.length; i++) {
                Mux mux = muxes.get(i);
                entries[i] = new NitEntry(mux.tsid, mux.onid);
                for (ServiceInfo service : mux.services) {
                    entries[i].lcn(service.serviceId, service.lcn);
                }
            }
            return TsBuilder.nit(networkId, entries);
        }
    }

    /** One multiplex (one frequency) of a Broadcast. */
    public static final class Mux {
        /**
         * Back reference used to read the repetition settings and build the shared NIT.
         */
        private final Broadcast broadcast;
        public final long frequencyHz;
        public final int tsid, onid;
        private final List<ServiceInfo> services = new ArrayList<>();

        private Mux(Broadcast broadcast, long frequencyHz, int tsid, int onid) {
            this.broadcast = broadcast;
            this.frequencyHz = frequencyHz;
            this.tsid = tsid;
            this.onid = onid;
        }

        /** A TV service: MPEG-2 video and MPEG-1 audio in the given language. */
        public Mux tv(int serviceId, int pmtPid, String name, int lcn, int videoPid, int audioPid, String language) {
            // The PCR PID is the video PID; radio uses its audio PID instead.
            ServiceInfo service = new ServiceInfo(serviceId, pmtPid, SERVICE_TV, name, lcn, videoPid);
            service.streams.add(new Stream(STREAM_MPEG2_VIDEO, videoPid, null));
            service.streams.add(new Stream(STREAM_MPEG1_AUDIO, audioPid, languageDescriptor(language)));
            services.add(service);
            return this;
        }

        /** A radio service: MPEG-1 audio only. */
        public Mux radio(int serviceId, int pmtPid, String name, int lcn, int audioPid, String language) {
            ServiceInfo service = new ServiceInfo(serviceId, pmtPid, SERVICE_RADIO, name, lcn, audioPid);
            service.streams.add(new Stream(STREAM_MPEG1_AUDIO, audioPid, languageDescriptor(language)));
            services.add(service);
            return this;
        }

        /** Adds an MPEG-1 audio stream in the given language to a service. */
        public Mux audio(int serviceId, int pid, String language) {
            // service() throws for an unknown id, so tv or radio must add the service before
            // audio, subtitles or event.
            service(serviceId).streams.add(new Stream(STREAM_MPEG1_AUDIO, pid, languageDescriptor(language)));
            return this;
        }

        /** Adds a DVB subtitle stream (type 0x06, subtitling descriptor) to a service. */
        public Mux subtitles(int serviceId, int pid, String language) {
            service(serviceId).streams.add(new Stream(STREAM_PRIVATE, pid, subtitlingDescriptor(language)));
            return this;
        }

        /** Adds an event to a service's EIT present/following. */
        public Mux event(int serviceId, int eventId, long startEpochSeconds, int durationSeconds, String title, String text) {
            service(serviceId).events.add(new Event(eventId, startEpochSeconds, durationSeconds, title, text));
            return this;
        }

        /** Starts the next mux of the same broadcast. */
        public Mux mux(long frequencyHz, int tsid, int onid) {
            // Lets one chain of calls go on to describe the next mux.
            return broadcast.mux(frequencyHz, tsid, onid);
        }

        private ServiceInfo service(int serviceId) {
            for (ServiceInfo service : services) {
                if (service.serviceId == serviceId) return service;
            }
            throw new IllegalArgumentException("No service 0x" + Integer.toHexString(serviceId));
        }

        /**
         * The whole file: repetitions of PAT, SDT, NIT, the PMTs, EIT p/f, then PES packets of
         * every stream with PTS 40 ms apart.
         */
        public byte[] toBytes() {
            // PAT entries follow the order in which services were added.
            int[] programs = new int[services.size()];
            int[] pmtPids = new int[services.size()];
            for (int i = 0; i < programs.length; i++) {
                programs[i] = services.get(i).serviceId;
                pmtPids[i] = services.get(i).pmtPid;
            }
            byte[] pat = pat(tsid, programs, pmtPids);
            // ServiceInfo extends Service, so the list goes straight into the SDT, with provider
            // always "Test Network".
            byte[] sdt = sdt(tsid, onid, services.toArray(new Service[0]));
            // The ONID doubles as the network id of the NIT.
            byte[] nit = broadcast.nit(onid);

            // A fresh map per call makes every PID's continuity counter start at 0 in each file.
            // PID_EIT shares one counter across all services' EIT sections.
            Map<Integer, int[]> counters = new HashMap<>();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int frames = broadcast.framesPerRepetition;
            for (int r = 0; r < broadcast.repetitions; r++) {
                write(out, PID_PAT, pat, true, counters);
                write(out, PID_SDT, sdt, true, counters);
                write(out, PID_NIT, nit, true, counters);
                for (ServiceInfo service : services) {
                    write(out, service.pmtPid, pmt(service.serviceId, service.pcrPid,
                            service.streams.toArray(new Stream[0])), true, counters);
                    // Services without events get no EIT section.
                    if (service.events.isEmpty()) continue;
                    write(out, PID_EIT, eitPresentFollowing(service.serviceId, tsid, onid,
                            service.events.toArray(new Event[0])), true, counters);
                }
                for (int f = 0; f < frames; f++) {
                    // The PTS starts at 90000 (1 s) and rises one frame per step across
                    // repetitions: r = 1, frames = 4, f = 2 gives 90000 + 6 * 3600 = 111600.
                    long pts = 90000L + (r * frames + f) * FRAME_TICKS;
                    for (ServiceInfo service : services) {
                        for (Stream stream : service.streams) {
                            // Every stream of every service gets one PES per frame, all carrying
                            // the same PTS.
                            write(out, stream.pid, elementaryPes(stream, pts), false, counters);
                        }
                    }
                }
            }
            return out.toByteArray();
        }

        /**
         * Any stream type other than video or private falls through to the MPEG audio payload.
         */
        private static byte[] elementaryPes(Stream stream, long pts) {
            switch (stream.streamType) {
                case STREAM_MPEG2_VIDEO:
                    return pes(STREAM_ID_VIDEO, pts, mpeg2Video());
                case STREAM_PRIVATE:
                    // an empty DVB subtitle segment list: data identifier, stream id, end marker
                    return pes(STREAM_ID_PRIVATE_1, pts, new byte[]{0x20, 0x00, (byte) 0xFF});
                default:
                    return pes(STREAM_ID_AUDIO, pts, mpegAudio(96));
            }
        }

        private static void write(ByteArrayOutputStream out, int pid, byte[] payload, boolean section, Map<Integer, int[]> counters) {
            // Creates the PID's one-element counter on first use; packetize then advances it in
            // place.
            if (!counters.containsKey(pid)) counters.put(pid, new int[1]);
            int[] counter = counters.get(pid);
            for (byte[] packet : packetize(pid, payload, section, counter)) {
                out.write(packet, 0, packet.length);
            }
        }
    }

    /** A service of a Mux: its SDT entry plus PMT PID, LCN, streams and events. */
    private static final class ServiceInfo extends Service {
        final int pmtPid, lcn, pcrPid;
        final List<Stream> streams = new ArrayList<>();
        final List<Event> events = new ArrayList<>();

        ServiceInfo(int serviceId, int pmtPid, int type, String name, int lcn, int pcrPid) {
            super(serviceId, type, "Test Network", name);
            this.pmtPid = pmtPid;
            this.lcn = lcn;
            this.pcrPid = pcrPid;
        }
    }

    /** A length byte followed by the text in ISO-8859-1 (no character table selector). */
    private static byte[] text(String value) {
        // A null value is written as an empty text with length byte 0.
        byte[] bytes = value == null ? new byte[0] : value.getBytes(ISO_8859_1);
        if (bytes.length > 255) throw new IllegalArgumentException("Text too long: " + value);
        return concat(new byte[]{(byte) bytes.length}, bytes);
    }

    private static void writeBcdTime(ByteArrayOutputStream out, int seconds) {
        // For example, 3725 s is written as 01 02 05.
        out.write(bcd(seconds / 3600));
        out.write(bcd((seconds / 60) % 60));
        out.write(bcd(seconds % 60));
    }

    private static int bcd(int value) {
        // Valid for 0..99 only: 45 gives (4 << 4) | 5 = 0x45.
        return ((value / 10) << 4) | (value % 10);
    }

    private static void write16(ByteArrayOutputStream out, int value) {
        // Writes big-endian; bits above 16 are dropped.
        out.write((value >> 8) & 0xFF);
        out.write(value & 0xFF);
    }

    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
