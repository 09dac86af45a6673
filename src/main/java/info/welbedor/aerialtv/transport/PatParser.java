/*
 * Turns each PAT section into Program entries, each mapping a program number to a PID. TableParser
 * collects these entries and hands them to the callback once all sections of the table have
 * arrived.
 */
package info.welbedor.aerialtv.transport;

import info.welbedor.aerialtv.tools.BitReader;

/**
 * Extracts program to PID mappings from PAT sections.
 */
public class PatParser extends TableParser<PatParser.Program> {
    public PatParser(TableCallback<Program> callback) {
		super(false, "pat_proc", callback);
	}

	@Override
	boolean accepts(int tableId) {
		return tableId == 0;
	}

	@Override
	void parseTable(BitReader reader, int packetLength, int tableId, int sectionNumber, int tableIdExtension) {
		// packetLength is the whole section in bits, counted from the table id. For example,
		// section_length 13 gives 16 bytes, 128 bits and a limit of 96. The header read so far
		// takes 64 bits, so exactly one 32-bit entry is read.
		int limit = (packetLength - 32); // allow space for CRC32

        while (reader.getBitPosition() < limit) {
			// program number in first 16 bits
            int programNumber = reader.readBits(16);
			reader.skipBits(3); // skip reserved
			int pid = reader.readBits(13);
			// Every entry is added, including program number 0.
			addItem(new Program(programNumber, pid));
		}
	}

	public static class Program {
        public final int programNumber;
        public final int pid;

        Program(int programNumber, int pid) {
            this.programNumber = programNumber;
			this.pid = pid;
		}

		@Override
		public String toString() {
			// Example: program 1 on PID 0x100 prints as "Prog 0x1 -> pid 0x100".
			return "Prog 0x" + Integer.toHexString(programNumber) + " -> pid 0x" + Integer.toHexString(pid);
		}
	}
}
