package info.welbedor.aerialtv.transport;

import info.welbedor.aerialtv.channel.Pid;
import info.welbedor.aerialtv.tools.BitReader;

/**
 * Extracts elementary stream PIDs from PMT sections.
 */
public class PmtParser extends TableParser<Pid> {

	private final SectionReader sectionReader = new SectionReader();
	private final DvbTextDecoder textDecoder = new DvbTextDecoder();
    private final int pmetPid;

	public PmtParser(int pmetPid, TableCallback<Pid> callback) {
		super(true, "pmt_proc", callback);
        this.pmetPid = pmetPid;
	}

	@Override
	boolean accepts(int tableId) {
		return tableId == 2;
	}

	@Override
	void parseTable(BitReader reader, int packetLength, int tableId, int sectionNumber, int tableIdExtension) {
        int limit = packetLength - 32; // allow space for CRC32

		// Program
		reader.skipBits(3); // skip reserved bits
		// Read before the section check so the reader always advances past the PCR field.
		Pid pcrPid = new Pid(reader.readBits(13), Pid.PidType.PCR_PID);

		// Fixed entries are added only with section 0, so they appear once per table. PID 0
		// carries the PAT and PID 17 the SDT.
		if (sectionNumber == 0) {
			addItem(pcrPid);
            addItem(new Pid(pmetPid, Pid.PidType.PMET_PID));
            addItem(new Pid(0, Pid.PidType.PAT_PID));
            addItem(new Pid(17, Pid.PidType.SDT_PID));
		}

		// The Descriptor is currently ignored, it is skipped, reading length from bitstream
		reader.skipBits(4); // skip reserved
		sectionReader.reset(reader, reader.readBits(12));
		sectionReader.skipAll();

        // Stream
        while (reader.getBitPosition() < limit) {
			// Pid type
            int streamType = reader.read8Bits();
            Pid.PidType type = toStreamType(streamType);

            // reserved, elementary_pid
			reader.skipBits(3); // skip reserved
			int pid = reader.readBits(13);
			reader.skipBits(4); // skip reserved

			// descriptor
            sectionReader.reset(reader, reader.readBits(12));
            sectionReader.skipAll();

            addItem(new Pid(pid, type));
        }
    }

    /**
     * Unlisted types become UNKNOWN; both 0x6 and 0x87 map to Dolby Digital Plus.
     */
    private static Pid.PidType toStreamType(int streamType) {
        Pid.PidType type;
        // Note this doesn't have to be an exhaustive list
		switch (streamType) {
			case 0x1:
				type = Pid.PidType.MPEG_1_VIDEO;
				break;
            //MPEG-2 Video
            case 0x2:
                type = Pid.PidType.H262_VIDEO;
				break;
            //MPEG-1 Audio
            case 0x3:
                type = Pid.PidType.MPEG_1_AUDIO;
				break;
            //MPEG-2 Half Rate Audio
            case 0x4:
                type = Pid.PidType.MPEG_2_HSR_AUDIO;
				break;
            //MPEG-2 Tabled Data
            case 0x5:
                type = Pid.PidType.MPEG_2_TABLED_DATA;
				break;
            //ADTS AAC Audio
            case 0xF:
                type = Pid.PidType.ADTS_AAC_AUDIO;
				break;
            //ISO/IEC 14496-3 AU_LOAS
            case 0x11:
                type = Pid.PidType.MPEG4_LOAS_AUDIO;
				break;
            //MHEG
            case 0x7:
                type = Pid.PidType.MHEG;
				break;
            //H.263 Video
            case 0x10:
                type = Pid.PidType.H263_VIDEO;
				break;
            //WMV9 Low rate Baseline Video
            case 0xEA:
                type = Pid.PidType.WMV_9_LOW_RATE;
				break;
            //BBC DIRAC Ultra HD
            case 0xD1:
                type = Pid.PidType.BBC_DIRAC_UHD_VIDEO;
				break;
            // Chinese AVS
            case 0x42:
                type = Pid.PidType.CHINESE_VIDEO_STANDARD;
                break;
            //MPEG-4 Low rate Video
            case 0x1B:
                type = Pid.PidType.H264_LOW_RATE_VIDEO;
				break;
            //H.265 Ultra HD Video
            case 0x24:
                type = Pid.PidType.H265_ULTRA_HD_VIDEO;
				break;
            //Dolby Digital Audio
            case 0x81:
                type = Pid.PidType.DOLBY_DIGITAL_AUDIO;
				break;
            //Dolby Digital Plus Audio (E-AC3)
            case 0x6:
            case 0x87:
                type = Pid.PidType.DOLBY_DIGITAL_PLUS_AUDIO;
				break;
            default:
                type = Pid.PidType.UNKNOWN;
				break;
        }
        return type;
    }
}
