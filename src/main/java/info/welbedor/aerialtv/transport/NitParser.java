package info.welbedor.aerialtv.transport;

import android.util.SparseArray;
import android.util.SparseIntArray;
import info.welbedor.aerialtv.channel.NetworkInfo;
import info.welbedor.aerialtv.tools.BitReader;

/**
 * Extracts per-transport-stream service data from NIT sections.
 */
public class NitParser extends TableParser<NetworkInfo> {
    private final SectionReader sectionReader = new SectionReader();

	public NitParser(TableCallback<NetworkInfo> callback) {
		super(false, "nit_proc", callback);
	}

	@Override
	boolean accepts(int tableId) {
		return tableId == 0x40;
	}

	@Override
	void parseTable(BitReader reader, int packetLength, int tableId, int sectionNumber, int tableIdExtension) {
		// NIT
		reader.skipBits(4); // skip reserved
		// The Network Descriptor is currently ignored, it is skipped, reading length from bitstream
		sectionReader.reset(reader, reader.readBits(12));
        sectionReader.skipAll();
		reader.skipBits(4); // skip reserved
		int transportStreamLength = reader.readBits(12);
		// An absolute bit position: a length of 20 puts the limit 160 bits past the current
		// position.
		int streamLimit = reader.getBitPosition() + (transportStreamLength << 3);
		SparseArray<SparseIntArray> transportStreams = new SparseArray<>();

		while (reader.getBitPosition() < streamLimit) {
			int transId = reader.readBits(16);
			SparseIntArray serviceIdToLcn = new SparseIntArray();
			reader.skipBits(16); // skip original transport id
			reader.skipBits(4); // skip reserved
			// Read the transport descriptors, length from bitstream
			sectionReader.reset(reader, reader.readBits(12));

			SectionReader.Section section;
			while ((section = sectionReader.readSection()) != null) {
				BitReader bits = section.getBits();

				switch (section.getTableId()) {
					// Each entry is 4 bytes: a 16-bit id, a flag bit, 5 reserved bits and a 10-bit
					// value. Bound by getLength because the buffer may be longer.
					case 0x83:
						while (bits.getBitPosition() < (section.getLength() << 3)) {
							int id = bits.readBits(16);
							boolean isDigital = bits.readBoolean();
							bits.skipBits(5); // skip reserved
							int lcn = bits.readBits(10);

							// only flagged services are stored
							if (isDigital) {
								serviceIdToLcn.put(id, lcn);
							}
						}
						break;
				}
			}

			// A transport stream id seen twice replaces the earlier map.
			transportStreams.put(transId, serviceIdToLcn);
		}

		// One NetworkInfo per section.
		addItem(new NetworkInfo(transportStreams));
	}
}
