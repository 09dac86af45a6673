package info.welbedor.aerialtv.transport;

import info.welbedor.aerialtv.tools.BitReader;

/**
 * Reads length-prefixed sections (descriptors) from a bit stream.
 */
class SectionReader {

	private BitReader reader;
	private int remaining;
    // Reusable Section object; its buffer grows when a longer section is read.
    private final Section section = new Section();

    /**
     * Loads the section reader with a packet to parse.
     * @param reader the packet to read
     * @param  remaining the remaining length
     */
	final void reset(BitReader reader, int remaining) {
		this.reader = reader;
		this.remaining = remaining;
	}

	/**
	 * Returns the one shared Section, overwritten by the next call, or null when the 2-byte header
	 * or the body does not fit in what remains.
	 */
	final Section readSection() {
        Section result = null;
		// If enough bytes remain for the header
		if ((remaining -= 2) >= 0) {
            section.tableId = reader.read8Bits();
            section.length = reader.read8Bits();

			// Ensure that entire section is present
            if (remaining >= section.length) {
				remaining -= section.length;

				// The buffer only grows, so data may be longer than length; readers must stop at
				// getLength(), not at the array end.
				if (section.data.length < section.length) {
                    section.data = new byte[section.length];
				}

				for (int i = 0; i < section.length; i++) {
                    section.data[i] = (byte) reader.read8Bits();
				}

                // bits reads the shared buffer, so its contents hold only until the next
                // readSection.
                section.bits.setBuffer(section.data);
				result = this.section;
			}
		}

		return result;
	}

	final boolean skipSection() {
		boolean result = false;

		if ((remaining -= 2) >= 0) {
			reader.skipBytes(1); // ignore table id
			int length = reader.read8Bits();

			if (remaining >= length) {
				remaining -= length;
				reader.skipBytes(length);
				result = true;
			}
		}

		return result;
	}

    /**
     * Consumes descriptors until the next one no longer fits in the remaining length.
     */
    final void skipAll() {
        while (skipSection()) {}
    }

    static final class Section {
        private int tableId;
        private int length;
        private byte[] data = new byte[0];
        private final BitReader bits = new BitReader();

        int getTableId() {
            return tableId;
        }

        int getLength() {
            return length;
        }

        BitReader getBits() {
            return bits;
        }
    }
}
