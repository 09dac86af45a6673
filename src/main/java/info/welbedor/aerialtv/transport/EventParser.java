/*
 * Scans demultiplexed EIT sections and reports one EpgEvent per broadcast event to an
 * EventListener. onPayload checks the table id and header, then computes where the event loop must
 * stop before the trailing CRC. It walks the fixed 12-byte event headers one after another. For
 * each event, the listener's isFiltered decides whether its descriptor loop is decoded through
 * SectionReader and DvbTextDecoder or is just skipped. The reader and the decoder are reused
 * across events and packets, so an instance handles one stream at a time.
 */
package info.welbedor.aerialtv.transport;

import info.welbedor.aerialtv.channel.Service;
import info.welbedor.aerialtv.epg.EpgEvent;
import info.welbedor.aerialtv.tools.BitReader;

import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

/**
 * Extracts EPG events from EIT sections.
 */
public class EventParser extends PacketDemuxer {
	private static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");
	private final SectionReader sectionReader = new SectionReader();
	private final DvbTextDecoder textDecoder = new DvbTextDecoder();
	private final EventListener listener;

    public EventParser(EventListener listener) {
		super(true);
		this.listener = listener;
	}

	@Override
	void onPayload(BitReader reader, int payloadLength) {
		// If reading runs past the data and an ArrayIndexOutOfBoundsException results, the rest of
		// the section is dropped silently. Events already handed to onEvent are not withdrawn.
		try {
			// Accepted table ids are 0x4E, 0x4F and any id from 0x50 to 0x6F; the last two tests
			// check only the high nibble.
			int tableId = reader.read8Bits();

			if (!(
					(tableId == 0x4E) // EVENT_ACTUAL
					|| (tableId == 0x4F) // EVENT_OTHER
					|| (tableId >> 4 == 0x5) // EVENT_SCHEDULED
					|| (tableId >> 4 == 0x6) // EVENT_SCHEDULED
			)) {
				// Not an EIT event
				return;
			}

			if (!reader.readBoolean()) {
				return;
			}

			reader.skipBits(3); // reserved.

			int sectionLength = reader.readBits(12);
			// A section longer than the payload is dropped whole rather than parsed in part.
			if ((sectionLength + 3) > payloadLength) {
				return;
			}

			int serviceId = reader.readBits(16);
			reader.skipBits(24); // skip version, section number and last section number
			sectionLength += 3; // add the remaining bytes to the "starting point"(3 bytes header)
            // Positions count from the table id byte. For example, a section_length of 100 gives
            // 103 bytes, or 824 bits, and removing the CRC leaves bit 792, where the event loop
            // stops.
            int endBitPos = sectionLength << 3;
            // Offset endBitPos by CRC-32 size
            endBitPos -= 32;


			// Common to all events in this packet
			int transportStreamId = reader.readBits(16);
			int originalNetworkId = reader.readBits(16);
			reader.skipBits(16); // segment_last_section_number, last_table_id

			// Time the events were captured, in seconds
			long addedOn = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

            // Each pass reads a 12-byte event header (16+40+24+3+1+12 bits), then that event's
            // descriptor loop. The loop must consume exactly the descriptor bytes so that the next
            // header lines up, which is why filtered events still call skipAll.
            while (reader.getBitPosition() < endBitPos) {
				int eventId = reader.readBits(16);
				// Java evaluates arguments left to right, so the 16-bit date and the three time
				// bytes are read in stream order; the same holds for the duration below.
				long startTime =
						DvbTime.dvbTimeToEpoch(reader.readBits(16), reader.readBits(8), reader.readBits(8), reader.readBits(8));
				int durationSeconds = DvbTime.bcdToSeconds(reader.readBits(8), reader.readBits(8), reader.readBits(8));
				Service.ServiceStatus runningStatus = toRunningStatus(reader.readBits(3));
				boolean freeCaMode = reader.readBit() == 1;
				sectionReader.reset(reader, reader.readBits(12));
				// isFiltered sees only the ids, before any text is decoded, so a filtered event
				// costs no decoding.
				if (!listener.isFiltered(serviceId, eventId)) {
					String title = null;
					String description = null;
					String isoLanguageCode = null;

					SectionReader.Section section;
					while ((section = sectionReader.readSection()) != null) {
						BitReader b = section.getBits();

						// Only 0x4D descriptors are interpreted; readSection consumes the others,
						// which are ignored. If several 0x4D descriptors appear, the last one sets
						// the title, description and language.
						switch (section.getTableId()) {
							// short_event_descriptor
							case 0x4D:
								// The three language bytes come first. Each text that follows is a
								// length byte and then that many bytes, all of which decode
								// consumes.
								isoLanguageCode = new String(
										new byte[]{(byte) b.read8Bits(), (byte) b.read8Bits(), (byte) b.read8Bits()}, ISO_8859_1);
								title = textDecoder.decode(b, b.read8Bits(), isoLanguageCode);
								description = textDecoder.decode(b, b.read8Bits(), isoLanguageCode);
								break;
						}
					}

					// Only events with a title, a description and a valid start time are reported.
					if (title != null && description != null && startTime != Long.MIN_VALUE) {
						EpgEvent event = new EpgEvent(serviceId, transportStreamId, originalNetworkId,
								eventId, startTime, durationSeconds, runningStatus, freeCaMode,
								isoLanguageCode, title, description, addedOn);
                        listener.onEvent(event);
					}
				} else {
					sectionReader.skipAll();
				}
			}
		} catch (ArrayIndexOutOfBoundsException ex) {
			// Ignore
		}
	}

    /**
     * Maps the 3-bit running-status field. The values 0, 6 and 7 become UNDEFINED, as would any
     * value outside 0 to 7.
     */
    private static Service.ServiceStatus toRunningStatus(int value) {
        Service.ServiceStatus runningStatus;
		switch (value) {
			case 0x01:
                runningStatus = Service.ServiceStatus.NOT_RUNNING;
				break;
			case 0x02:
                runningStatus = Service.ServiceStatus.STARTS_IN_FEW_SECONDS;
				break;
			case 0x03:
                runningStatus = Service.ServiceStatus.PAUSING;
				break;
			case 0x04:
                runningStatus = Service.ServiceStatus.RUNNING;
				break;
			case 0x05:
                runningStatus = Service.ServiceStatus.OFF_AIR;
				break;
			case 0x00:
			case 0x06:
			case 0x07:
			default:
                runningStatus = Service.ServiceStatus.UNDEFINED;
		}
        return runningStatus;
    }

	/**
	 * When isFiltered returns true the event is skipped, and onEvent is not called for it.
	 */
	public interface EventListener {
		void onEvent(EpgEvent event);
		boolean isFiltered(int serviceId, int eventId);
	}
}
