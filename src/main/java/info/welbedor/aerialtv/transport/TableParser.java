package info.welbedor.aerialtv.transport;

import info.welbedor.aerialtv.tools.BitReader;
import info.welbedor.common.Log;

import java.util.ArrayList;

/**
 * Parses table data from transport stream packets.
 */
public abstract class TableParser<T> extends PacketDemuxer {
	private final String tag;
    private final TableCallback<T> callback;
    private final SlotTracker sectionState = new SlotTracker();
    private long packetCount;
	private ArrayList<T> items = new ArrayList<>(100);

	TableParser(boolean errorSkipping, String tag, TableCallback<T> callback) {
		super(errorSkipping);
		this.tag = tag;
		this.callback = callback;
        this.packetCount = 0;
    }

    @Override
	void onPayload(BitReader reader, int payloadLength) {
        // Counts every payload, including those rejected below.
        ++packetCount;
        final int itemsBefore = items.size();

		try {
			int tableId = reader.read8Bits();

			if (accepts(tableId)) {
				if (!reader.readBoolean()) {
                    Log.warn(tag, "Unsupported long format");
                    return;
                }

				reader.skipBits(3); // reserved
				int sectionLength = reader.readBits(12);
				if ((sectionLength + 3) > payloadLength) {
                    Log.warn(tag, "Invalid/impossible length");
                    return;
                }

                final int tableIdExtension = reader.readBits(16);
				reader.skipBits(8); // skip reserved and version number

				int sectionNumber = reader.read8Bits();
				int lastSectionNumber = reader.read8Bits();
				// The size is taken from each accepted section's last_section_number.
				sectionState.setSize(lastSectionNumber + 1);

				// If this is a unique section
                if (sectionState.isUnset(sectionNumber)) {
                    sectionLength += 3; // add the remaining bytes to the "starting point"
					// Example: sectionLength 13 gives 16 bytes, which is 128 bits, counted from
					// the table id.
					int packetLength = sectionLength << 3; // 8 * section length
					parseTable(reader, packetLength, tableId, sectionNumber, tableIdExtension);
					sectionState.markSet(sectionNumber);
				}

                // Section complete
                if (sectionState.isComplete()) {
                    // a complete set of sections received, flush array before next call of parseTable
                    callback.onTable(items, tableIdExtension);
                    // A new list rather than clear(), because the callback was handed the old
                    // list.
                    items = new ArrayList<>(items.size());
                    sectionState.reset();
                }
			}
		} catch (ArrayIndexOutOfBoundsException ex) {
            // A truncated packet is dropped without marking its section, and so are the items it
            // already added, since the section is parsed again when it comes whole.
            items.subList(itemsBefore, items.size()).clear();
            Log.warn(tag, "Bad packet received");
        }
	}

	@Override
	public void flush() {
		super.flush();
        items.clear();
        sectionState.reset();
    }

	public long getPacketCount() {
		return packetCount;
	}

	void addItem(final T item) {
        items.add(item);
    }

    /**
     * packetLength is in bits from the table id. The reader is positioned just after
     * last_section_number.
     */
    abstract void parseTable(BitReader reader, int packetLength, int tableId, int sectionNumber, int tableIdExtension);
	abstract boolean accepts(int tableId);

    public interface TableCallback<T> {
        void onTable(ArrayList<T> items, int tableIdExtension);
    }
}
