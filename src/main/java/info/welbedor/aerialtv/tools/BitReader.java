/*
 * Reads unsigned bit fields from a byte array, most significant bit first, using one bit cursor
 * that setBuffer resets to zero. readBits splits a width into whole bytes, taken from the top
 * down, and then a tail of 1 to 8 bits. Each fixed-width reader handles a field that crosses a
 * byte boundary by joining the low bits of one byte with the high bits of the next. Nothing checks
 * bounds, so reading past the end raises ArrayIndexOutOfBoundsException.
 */
package info.welbedor.aerialtv.tools;

public class BitReader {

	private byte[] buffer;
	private int bitPosition = 0;

	public final void setBuffer(byte[] buffer) {
		this.buffer = buffer;
		this.bitPosition = 0;
	}

	/**
	 * @return The current bit position
	 */
	public final int getBitPosition() {
		return bitPosition;
	}

	public final void skipBits(int val) {
		bitPosition += val;
	}

	public final void skipBytes(int val) {
		bitPosition += val << 3;
	}

	/**
	 * Example: readBits(12) leaves the loop with numBits 4 after reading 8 bits shifted left by 4,
	 * then ORs 4 more bits in below them. A width of zero or less reaches the default branch and
	 * throws.
	 */
	public final int readBits(int numBits) {
		int ret = 0;
		while (numBits > 8) {
			numBits -= 8;
			ret = ret | (read8Bits() << numBits);
		}
		switch (numBits) {
		case 1:
			ret = ret | readBit();
			break;
		case 2:
			ret = ret | read2Bits();
			break;
		case 3:
			ret = ret | read3Bits();
			break;
		case 4:
			ret = ret | read4Bits();
			break;
		case 5:
			ret = ret | (read4Bits() << 1 | readBit());
			break;
		case 6:
			ret = ret | (read4Bits() << 2 | read2Bits());
			break;
		case 7:
			ret = ret | (read4Bits() << 3 | read3Bits());
			break;
		case 8:
			ret = ret | read8Bits();
			break;
		default:
			throw new IllegalStateException();
		}
		return ret;
	}

	public final boolean readBoolean() {
		return readBit() != 0;
	}

	public final int readBit() {
		// shift equals 7 minus the bit offset within the byte, so offset 0 selects the byte's top
		// bit.
		int pos = (bitPosition >> 3), shift = (7 - bitPosition) + (pos << 3);
		++bitPosition;

		return (buffer[pos] >> shift) & 1;
	}

	public final int read2Bits() {
		final int bQuotient = (bitPosition >> 3), bRemainder = 7 - bitPosition
				+ (bQuotient << 3);
		bitPosition += 2;
		// At offset 7 only one bit is left in this byte, so the second bit comes from the top of
		// the next byte.
		if (bRemainder == 0)
			return ((buffer[bQuotient] & 1) << 1)
					| ((buffer[bQuotient + 1] & 0x80) >> 7);
		else
			return (buffer[bQuotient] >> (bRemainder - 1)) & 3;
	}

	public final int read3Bits() {
		final int bQuotient = (bitPosition >> 3), bRemainder = 7 - bitPosition
				+ (bQuotient << 3);
		bitPosition += 3;
		switch (bRemainder) {
		case 0:
			return ((buffer[bQuotient] & 1) << 2)
					| ((buffer[bQuotient + 1] & 0xC0) >> 6);
		case 1:
			return ((buffer[bQuotient] & 3) << 1)
					| ((buffer[bQuotient + 1] & 0x80) >> 7);
		default:
			return (buffer[bQuotient] >> (bRemainder - 2)) & 7;
		}
	}

	public final int read4Bits() {
		final int bQuotient = (bitPosition >> 3), bRemainder = 7 - bitPosition
				+ (bQuotient << 3);
		bitPosition += 4;
		switch (bRemainder) {
		case 0:
			return ((buffer[bQuotient] & 1) << 3)
					| ((buffer[bQuotient + 1] & 0xE0) >> 5);
		case 1:
			return ((buffer[bQuotient] & 3) << 2)
					| ((buffer[bQuotient + 1] & 0xC0) >> 6);
		case 2:
			return ((buffer[bQuotient] & 7) << 1)
					| ((buffer[bQuotient + 1] & 0x80) >> 7);
		default:
			return (buffer[bQuotient] >> (bRemainder - 3)) & 15;
		}
	}

	public final int read8Bits() {
		final int bQuotient = (bitPosition >> 3), bRemainder = 7 - bitPosition
				+ (bQuotient << 3);
		bitPosition += 8;
		// bRemainder is 7 minus the offset within the byte. Case 7 is byte-aligned; case k takes
		// k+1 low bits from this byte and the other 7-k bits from the top of the next byte.
		switch (bRemainder) {
		case 0:
			return ((buffer[bQuotient] & 1) << 7)
					| ((buffer[bQuotient + 1] & 0xFE) >> 1);
		case 1:
			return ((buffer[bQuotient] & 3) << 6)
					| ((buffer[bQuotient + 1] & 0xFC) >> 2);
		case 2:
			return ((buffer[bQuotient] & 7) << 5)
					| ((buffer[bQuotient + 1] & 0xF8) >> 3);
		case 3:
			return ((buffer[bQuotient] & 0xF) << 4)
					| ((buffer[bQuotient + 1] & 0xF0) >> 4);
		case 4:
			return ((buffer[bQuotient] & 0x1F) << 3)
					| ((buffer[bQuotient + 1] & 0xE0) >> 5);
		case 5:
			return ((buffer[bQuotient] & 0x3F) << 2)
					| ((buffer[bQuotient + 1] & 0xC0) >> 6);
		case 6:
			return ((buffer[bQuotient] & 0x7F) << 1)
					| ((buffer[bQuotient + 1] & 0x80) >> 7);
		case 7:
			return (buffer[bQuotient]) & 0xFF;
		default:
			throw new IllegalStateException();
		}
	}
}
