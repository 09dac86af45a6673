/*
 * Checks the PAT, SDT, PMT, NIT and EIT parsers end to end. Each test builds sections with
 * TsBuilder, cuts them into 188-byte packets and writes them to the parser as a PacketSink, then
 * compares what its callback collected. feed always ends a run with one extra payload-start
 * packet, and the assertions count on a section being handed on only once that packet arrives.
 * Tables records every onTable call with its table id extension, so a test can count reports as
 * well as read them. The demuxer test also writes hand-made packets to cover the adaptation field,
 * an overlong section_length, a table split into sections, and the refused PID and sync byte.
 */
package info.welbedor.aerialtv.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import info.welbedor.aerialtv.TsBuilder;
import info.welbedor.aerialtv.channel.NetworkInfo;
import info.welbedor.aerialtv.channel.Pid;
import info.welbedor.aerialtv.channel.Pid.PidType;
import info.welbedor.aerialtv.channel.Service;
import info.welbedor.aerialtv.channel.Service.ServiceStatus;
import info.welbedor.aerialtv.channel.Service.ServiceType;
import info.welbedor.aerialtv.epg.EpgEvent;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The table parsers fed with transport stream packets through PacketDemuxer.write.
 */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    @Test
    public void tablesReportWhatTheyCarry() throws IOException {
        Tables<PatParser.Program> pat = new Tables<>();
        // The PAT's transport_stream_id, 0x22, is expected back as the table id extension. Each
        // program number is paired with the PMT PID at the same index of the second array.
        feed(new PatParser(pat), 0, TsBuilder.pat(0x22, new int[]{0x10, 0x11}, new int[]{0x100, 0x110}));
        assertEquals("[[Prog 0x10 -> pid 0x100, Prog 0x11 -> pid 0x110]]", pat.tables.toString());
        assertEquals(Arrays.asList(0x22), pat.extensions);

        Tables<Service> sdt = new Tables<>();
        // PID 17 is the SDT's PID. The services keep their order and take the SDT's 0x22 as
        // transport stream id. The four-argument form is expected as RUNNING, running status 1 as
        // NOT_RUNNING and 0 as UNDEFINED, and service type 0x19 as H264_HDTV.
        feed(new SdtParser(sdt), 17, TsBuilder.sdt(0x22, 0x2000,
                new TsBuilder.Service(0x10, TsBuilder.SERVICE_TV, "Net", "News One"),
                new TsBuilder.Service(0x11, TsBuilder.SERVICE_RADIO, 1, "Net", "Radio Two"),
                new TsBuilder.Service(0x12, 0x19, 0, "", "HD")));
        assertEquals(Arrays.asList(Arrays.asList(
                new Service(0x22, 0x10, "Net", "News One", null, ServiceStatus.RUNNING, ServiceType.TV),
                new Service(0x22, 0x11, "Net", "Radio Two", null, ServiceStatus.NOT_RUNNING, ServiceType.RADIO),
                new Service(0x22, 0x12, "", "HD", null, ServiceStatus.UNDEFINED, ServiceType.H264_HDTV))), sdt.tables);

        Tables<Pid> pmt = new Tables<>();
        // The parser is built with the PID it reads, 0x100. The expected list starts with the PCR
        // PID, then that PMT PID, then PAT PID 0 and SDT PID 17, then one entry per stream in
        // order, so 0x101 appears twice. Type 0x1B is expected as H264_LOW_RATE_VIDEO and the
        // unlisted 0x99 as UNKNOWN.
        feed(new PmtParser(0x100, pmt), 0x100, TsBuilder.pmt(0x10, 0x101,
                new TsBuilder.Stream(TsBuilder.STREAM_MPEG2_VIDEO, 0x101, null),
                new TsBuilder.Stream(TsBuilder.STREAM_MPEG1_AUDIO, 0x102, TsBuilder.languageDescriptor("eng")),
                new TsBuilder.Stream(0x1B, 0x103, TsBuilder.subtitlingDescriptor("fra")),
                new TsBuilder.Stream(0x99, 0x104, null)));
        assertEquals(Arrays.asList(Arrays.asList(new Pid(0x101, PidType.PCR_PID), new Pid(0x100, PidType.PMET_PID),
                new Pid(0, PidType.PAT_PID), new Pid(17, PidType.SDT_PID), new Pid(0x101, PidType.H262_VIDEO),
                new Pid(0x102, PidType.MPEG_1_AUDIO), new Pid(0x103, PidType.H264_LOW_RATE_VIDEO),
                new Pid(0x104, PidType.UNKNOWN))), pmt.tables);

        Tables<NetworkInfo> nit = new Tables<>();
        // PID 16 is the NIT's PID. The lcn marked false must read back as -1, and 300 shows that a
        // number above 255 passes through unchanged.
        feed(new NitParser(nit), 16, TsBuilder.nit(0x3001,
                new TsBuilder.NitEntry(1, 0x2000).lcn(0x10, 1).lcn(0x11, 2, false),
                new TsBuilder.NitEntry(2, 0x2000).lcn(0x20, 300)));
        // Both entries land in the single NetworkInfo of the one reported table, looked up by the
        // first NitEntry argument and the service id.
        assertEquals(1, nit.tables.size());
        NetworkInfo info = nit.tables.get(0).get(0);
        assertEquals(1, info.get(1, 0x10));
        assertEquals("not visible", -1, info.get(1, 0x11));
        assertEquals(300, info.get(2, 0x20));
        assertTrue(info.contains(2));
        assertFalse(info.contains(3));
    }

    @Test
    public void eventParserReportsCompleteEventsAndSkipsFiltered() throws IOException {
        final List<EpgEvent> events = new ArrayList<>();
        EventParser parser = new EventParser(new EventParser.EventListener() {
            @Override
            public void onEvent(EpgEvent event) {
                events.add(event);
            }

            @Override
            public boolean isFiltered(int serviceId, int eventId) {
                // Drops event 1 whatever its service. Its other fields are valid, so only this
                // filter keeps it out.
                return eventId == 1;
            }
        });
        // 200 characters: small enough for shortEvent's one-byte text length, large enough to push
        // the section past one packet.
        String longText = new String(new char[200]).replace('\0', 'x');
        // A second descriptor kind, tag 0x54, so events carry more than the short event
        // descriptor. The six body bytes below are the EIT fields after the section header:
        // transport_stream_id 0x0007, original_network_id 0x2000, segment_last_section_number 0
        // and last_table_id 0x4E.
        byte[] content = TsBuilder.descriptor(0x54, new byte[]{0x10, 0x00});
        // 2024-01-01 (MJD 60310) 20:00:00 UTC
        byte[] body = TsBuilder.concat(new byte[]{0x00, 0x07, 0x20, 0x00, 0x00, 0x4E},
                event(1, 60310, 0x190000, shortEvent("Filtered", "Skipped"), content),
                event(2, 60310, 0x200000, shortEvent("Evening News", longText)),
                event(3, 0xFFFF, 0xFFFFFF, shortEvent("No Time", "Undefined start")),
                event(4, 60310, 0x203000, content),
                event(5, 60310, 0x210000, content, shortEvent("Late Film", longText)));
        // longer than one packet: the section is joined from three
        feed(parser, 18, TsBuilder.section(0x4E, 0x10, 0, 0, body));

        // Only events 2 and 5 are expected. Event 1 is filtered, 3 has the all-ones undefined
        // start, and 4 has no short event descriptor and so no name. Event 5 shows that the name
        // is still found after another descriptor.
        assertEquals(2, events.size());
        EpgEvent news = events.get(0);
        assertEquals(2, news.getEventId());
        assertEquals(0x10, news.getServiceId());
        // 7 and 0x2000 come from the first four body bytes, not from the section's table id
        // extension 0x10, which is the service id.
        assertEquals(7, news.getTransportStreamId());
        assertEquals(0x2000, news.getOriginalNetworkId());
        // MJD 40587 is the Unix epoch, so 60310 - 40587 = 19723 days. 19723 × 86400 = 1704067200
        // s, plus BCD 20:00:00 = 72000 s, gives 1704139200.
        assertEquals(1704139200L, news.getStartTimeEpochSeconds());
        // event() writes the duration as BCD 00 30 00 (hours, minutes, seconds): 30 × 60 = 1800 s.
        // Running status 4 sits in the top three bits of its last short and is expected as
        // RUNNING.
        assertEquals(1800, news.getDurationSeconds());
        assertEquals(ServiceStatus.RUNNING, news.getRunningStatus());
        // The language is the ISO 639 code that shortEvent writes in front of the title.
        assertEquals("eng", news.getLangCode());
        assertEquals("Evening News", news.getEventName());
        assertEquals(longText, news.getShortDescription());
        assertEquals(5, events.get(1).getEventId());
        assertEquals("Late Film", events.get(1).getEventName());
    }

    @Test
    public void demuxerRules() throws IOException {
        Tables<PatParser.Program> tables = new Tables<>();
        final PatParser parser = new PatParser(tables);
        byte[] pat = TsBuilder.pat(1, new int[]{0x10}, new int[]{0x100});

        // a packet without payload is ignored whatever its PID
        byte[] adaptationOnly = new byte[188];
        adaptationOnly[0] = 0x47;
        adaptationOnly[1] = 0x1F;
        adaptationOnly[2] = 0x33;
        adaptationOnly[3] = 0x20;
        adaptationOnly[4] = (byte) 183;
        // PID 0x1F33, adaptation_field_control 2 and a 183-byte adaptation field that fills the
        // packet (4 + 1 + 183 = 188). The PID 0 packets that follow are still accepted, so this
        // packet did not lock the demuxer to its PID.
        parser.write(adaptationOnly);

        // payload after an adaptation field
        byte[] packet = new byte[188];
        Arrays.fill(packet, (byte) 0xFF);
        // PID 0 with payload_unit_start set, adaptation_field_control 3 and a 7-byte adaptation
        // field (flags 0, then 0xFF stuffing). The pointer field therefore sits at 4 + 1 + 7 = 12.
        System.arraycopy(new byte[]{0x47, 0x40, 0x00, 0x30, 7, 0x00}, 0, packet, 0, 6);
        packet[12] = 0; // pointer field
        System.arraycopy(pat, 0, packet, 13, pat.length);
        parser.write(packet);
        // With no sections, feed writes only its closing payload-start packet, which hands on the
        // PAT written just above.
        feed(parser, 0);
        assertEquals("[[Prog 0x10 -> pid 0x100]]", tables.tables.toString());

        // section_length beyond the payload: dropped
        byte[] tooLong = pat.clone();
        // Bytes 1 and 2 become 0xB3 0xF0: syntax indicator set and section_length 0x3F0 = 1008,
        // far more than is written, so no second table may appear.
        tooLong[1] = (byte) 0xB3;
        tooLong[2] = (byte) 0xF0;
        feed(parser, 0, tooLong);
        assertEquals(1, tables.tables.size());

        // a table of two sections is reported once both are in, a repeated section counts once
        byte[] first = TsBuilder.section(0, 5, 0, 1, new byte[]{0x00, 0x20, (byte) 0xE2, 0x00});
        byte[] second = TsBuilder.section(0, 5, 1, 1, new byte[]{0x00, 0x21, (byte) 0xE2, 0x10, 0x00, 0x22, (byte) 0xE2, 0x20});
        feed(parser, 0, first, first);
        assertEquals(1, tables.tables.size());
        feed(parser, 0, second);
        assertEquals(2, tables.tables.size());
        assertEquals("[Prog 0x20 -> pid 0x200, Prog 0x21 -> pid 0x210, Prog 0x22 -> pid 0x220]",
                tables.tables.get(1).toString());
        assertEquals(5, (int) tables.extensions.get(1));

        // the first PID locks the demuxer; a bad sync byte is refused
        final byte[] other = TsBuilder.packetize(0x20, pat, true, new int[1]).get(0);
        assertThrows(IllegalArgumentException.class, new ThrowingRunnable() {
            @Override
            public void run() throws Throwable {
                parser.write(other);
            }
        });
        // The bad-sync packet still carries PID 0x20, yet IllegalStateException is expected rather
        // than IllegalArgumentException, so the sync byte is checked before the PID.
        other[0] = 0x46;
        assertThrows(IllegalStateException.class, new ThrowingRunnable() {
            @Override
            public void run() throws Throwable {
                parser.write(other);
            }
        });
    }

    /** Writes the sections as packets, then one more payload start so the last one is handed on. */
    private static void feed(PacketSink sink, int pid, byte[]... sections) throws IOException {
        // One counter array goes to every packetize call of this feed, so all its sections and the
        // closing packet share it. Each feed call starts a new one at 0.
        int[] counter = new int[1];
        for (byte[] section : sections) {
            for (byte[] packet : TsBuilder.packetize(pid, section, true, counter)) sink.write(packet);
        }
        // A lone 0xFF, the MPEG-2 stuffing table id, sent in a payload-start packet.
        for (byte[] packet : TsBuilder.packetize(pid, new byte[]{(byte) 0xFF}, true, counter)) sink.write(packet);
    }

    private static byte[] event(int eventId, int mjd, int bcdStart, byte[]... descriptors) {
        // The 12 fixed bytes are event_id, a 2-byte MJD, 3 BCD start bytes, 3 BCD duration bytes,
        // and running status with the 12-bit descriptor loop length.
        byte[] loop = TsBuilder.concat(descriptors);
        return ByteBuffer.allocate(12 + loop.length).putShort((short) eventId).putShort((short) mjd)
                .put((byte) (bcdStart >> 16)).put((byte) (bcdStart >> 8)).put((byte) bcdStart)
                .put(new byte[]{0x00, 0x30, 0x00}) // 30 minutes
                .putShort((short) ((4 << 13) | loop.length)).put(loop).array();
    }

    private static byte[] shortEvent(String title, String text) {
        // ISO-8859-1 gives one byte per character. The title and text lengths are single bytes, so
        // each must stay under 256 bytes.
        byte[] t = title.getBytes(StandardCharsets.ISO_8859_1), d = text.getBytes(StandardCharsets.ISO_8859_1);
        return TsBuilder.descriptor(0x4D, TsBuilder.concat("eng".getBytes(StandardCharsets.ISO_8859_1),
                new byte[]{(byte) t.length}, t, new byte[]{(byte) d.length}, d));
    }

    /**
     * Appends to both lists on every onTable call, so index i of tables and of extensions always
     * belong to the same report.
     */
    private static class Tables<T> implements TableParser.TableCallback<T> {
        final List<List<T>> tables = new ArrayList<>();
        final List<Integer> extensions = new ArrayList<>();

        @Override
        public void onTable(ArrayList<T> items, int tableIdExtension) {
            tables.add(items);
            extensions.add(tableIdExtension);
        }
    }
}
