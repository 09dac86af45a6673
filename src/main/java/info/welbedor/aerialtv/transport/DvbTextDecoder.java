/*
 * Turns a length-prefixed run of DVB text bytes into a Java String. decode copies the bytes into a
 * reused buffer through readBytes and picks a charset from the leading selector byte, or from
 * three bytes. When no selector was found, it may override that charset from a language code. It
 * then builds the string from the bytes after the selector. Charsets are looked up once at class
 * load, in a name map that adds ISO-6937 from the noop charset library to the JDK's set. Each
 * instance keeps its own mutable buffer, so one instance should not decode from two threads at
 * once.
 */
package info.welbedor.aerialtv.transport;

import fr.noop.charset.CharsetProvider;
import info.welbedor.aerialtv.tools.BitReader;
import info.welbedor.common.Log;
import info.welbedor.common.ByteUtils;

import java.nio.charset.Charset;
import java.nio.charset.CoderMalfunctionError;
import java.util.HashMap;
import java.util.Map;

/**
 * Decodes DVB coded bytes, mainly to handle rare character sets.
 */
class DvbTextDecoder {
	private static final String TAG = DvbTextDecoder.class.getSimpleName();

    /**
     * The static block below fills this map before the findCharset calls that follow it, because
     * static initializers run in textual order. If the block were moved lower, the map would still
     * be empty during those calls and every lookup would fall back to ASCII.
     */
    private static final Map<String, Charset> CHARSETS_BY_NAME = new HashMap<>();
    static {
        CHARSETS_BY_NAME.putAll(Charset.availableCharsets());
        CHARSETS_BY_NAME.put("ISO-6937", new CharsetProvider().charsetForName("ISO-6937"));
    }

    /**
     * Declared before the findCharset calls because findCharset returns it as the fallback. If it
     * were placed after them, the fallback would still be null during class initialization.
     */
    private static final Charset ASCII = Charset.forName("US-ASCII");
    private static final Charset ISO_6937 = findCharset("ISO-6937");
    private static final Charset ISO_8859_1 = findCharset("ISO-8859-1");
    private static final Charset ISO_8859_2 = findCharset("ISO-8859-2");
    private static final Charset ISO_8859_3 = findCharset("ISO-8859-3");
    private static final Charset ISO_8859_4 = findCharset("ISO-8859-4");
    private static final Charset ISO_8859_5 = findCharset("ISO-8859-5");
    private static final Charset ISO_8859_6 = findCharset("ISO-8859-6");
    private static final Charset ISO_8859_7 = findCharset("ISO-8859-7");
    private static final Charset ISO_8859_8 = findCharset("ISO-8859-8");
    private static final Charset ISO_8859_9 = findCharset("ISO-8859-9");
    private static final Charset ISO_8859_10 = findCharset("ISO-8859-10");
    /**
     * Looked up by the JDK's canonical name, which has the x- prefix, because findCharset matches
     * map keys exactly.
     */
    private static final Charset ISO_8859_11 = findCharset("x-iso-8859-11");
    private static final Charset ISO_8859_12 = findCharset("ISO-8859-12");
    private static final Charset ISO_8859_13 = findCharset("ISO-8859-13");
    private static final Charset ISO_8859_14 = findCharset("ISO-8859-14");
    private static final Charset ISO_8859_15 = findCharset("ISO-8859-15");
	private static final Charset ISO_10646 = findCharset("UTF-16BE");
	private static final Charset KSX1001_2004 = findCharset("EUC-KR");
	private static final Charset GB_2312_1980 = findCharset("GB2312");
	/**
	 * Names are tried in order, so UTF-16BE is used only when Big5 is not in the map.
	 */
	private static final Charset BIG5 = findCharset("Big5", "UTF-16BE");
	private static final Charset UTF_8 = findCharset("UTF-8");

    /**
     * Used for strings shorter than three bytes and for any first byte the switch does not handle.
     */
    private static final Charset DEFAULT_CHARSET = ISO_8859_1;

    /**
     * readBytes grows this buffer but never shrinks it, so it may be longer than the current text.
     * For that reason, decode always passes an explicit length when building the String.
     */
    private byte[] buffer = new byte[0];

	/**
	 * Reads exactly length bytes, so the caller's reader always ends up just past the text field,
	 * whatever charset is chosen later.
	 */
	private void readBytes(BitReader reader, int length) {
		if (length > buffer.length) {
            buffer = new byte[length];
		}

		for (int i = 0; i < length; i++) {
			// Null bytes are replaced with spaces
			byte value = (byte) reader.read8Bits();
			buffer[i] = value == 0 ? (byte) 0x20 : value;
		}
	}

	final String decode(BitReader reader, int length) {
		return decode(reader, length, null);
	}

	/**
	 * isoLanguageCode may be null. It only matters when no selector byte has set an offset.
	 */
	final String decode(BitReader reader, int length, String isoLanguageCode) {
		readBytes(reader, length);
		String result;

		// With fewer than three bytes the selector is not inspected. For example, bytes 0x15 0x41
		// decode as two ISO-8859-1 characters, not as a UTF-8 'A'.
		if (length < 3) {
			// Assume ISO_8859_1
			result = new String(buffer, 0, length, DEFAULT_CHARSET);
		} else {
			int a = buffer[0] & 0xff; // first 'type' byte
			int b = buffer[1] & 0xff; // second 'type' byte
			int c = buffer[2] & 0xff; // third 'type' byte
			Charset charset = DEFAULT_CHARSET;
			int offset = 0;

			// One-byte selectors set offset 1 so that the selector itself is not decoded.
			// First-byte values that are not listed keep ISO-8859-1 and offset 0, so that byte
			// becomes part of the string; a zero byte arrives here as 0x20 after readBytes.
			switch (a) {
				case 20:
					charset = BIG5;
					offset = 1;
					break;
				case 19:
					charset = GB_2312_1980;
					offset = 1;
					break;
				case 18:
					charset = KSX1001_2004;
					offset = 1;
					break;
				case 17:
					charset = ISO_10646;
					offset = 1;
					break;
				// Three-byte selector: when b is 0, c picks ISO-8859-c. Any other b or c keeps
				// ISO-8859-1, but 3 bytes are still skipped. readBytes has turned the zero b into
				// a space.
				case 16:
					// Example: 0x10 0x00 0x05 reaches this point as 0x10 0x20 0x05, so c is 5 and
					// ISO-8859-9 is chosen, with the text starting at buffer[3].
					if (b == 0x20) {
						switch (c) {
							case 1:
								charset = ISO_8859_1;
								break;
							case 2:
								charset = ISO_8859_2;
								break;
							case 3:
								charset = ISO_8859_3;
								break;
							case 4:
								charset = ISO_8859_4;
								break;
							case 5:
								charset = ISO_8859_5;
								break;
							case 6:
								charset = ISO_8859_6;
								break;
							case 7:
								charset = ISO_8859_7;
								break;
							case 8:
								charset = ISO_8859_8;
								break;
							case 9:
								charset = ISO_8859_9;
								break;
							case 10:
								charset = ISO_8859_10;
								break;
							case 11:
								charset = ISO_8859_11;
								break;
							case 12:
								charset = ISO_8859_12;
								break;
							case 13:
								charset = ISO_8859_13;
								break;
							case 14:
								charset = ISO_8859_14;
								break;
							case 15:
								charset = ISO_8859_15;
								break;
							default:
								break;
						}
					}
					offset = 3;
					break;
				case 11:
					charset = ISO_8859_15;
					offset = 1;
					break;
				case 10:
					charset = ISO_8859_14;
					offset = 1;
					break;
				case 9:
					charset = ISO_8859_13;
					offset = 1;
					break;
				case 7:
					charset = ISO_8859_11;
					offset = 1;
					break;
				case 6:
					charset = ISO_8859_10;
					offset = 1;
					break;
				case 5:
					charset = ISO_8859_9;
					offset = 1;
					break;
				case 4:
					charset = ISO_8859_8;
					offset = 1;
					break;
				case 3:
					charset = ISO_8859_7;
					offset = 1;
					break;
				case 2:
					charset = ISO_8859_6;
					offset = 1;
					break;
				case 1:
					charset = ISO_8859_5;
					offset = 1;
					break;
				case 21:
					charset = UTF_8;
					offset = 1;
					break;
				case 31:
					// No readable string
					return "?";
			}

			// The language code overrides the charset only while offset is still 0, so a
			// recognised selector always wins. Matching ignores case, and unknown codes keep
			// ISO-8859-1.
			if (offset == 0 && isoLanguageCode != null) {
				switch (isoLanguageCode.toLowerCase()) {
					case "ces": // fall-through
					case "cze":
						charset = ISO_6937;
						break;
					case "ukr": // fall-through
					case "rus": // fall-through
					case "bel":
						charset = ISO_8859_5;
						break;
				}
			}

			// Any failure while building the string is logged with the buffer contents and
			// replaced by "?". As a result, every path of decode returns a non-null string.
			try {
				result = new String(buffer, offset, length - offset, charset);
			} catch (CoderMalfunctionError e) {
				Log.error(TAG, "CoderMalfunctionError during parsing of " + ByteUtils.format(buffer) + " with offset " + offset);
				result = "?";
			} catch (Exception e) {
				Log.exception(e);
				Log.error(TAG, "Exception during parsing of " + ByteUtils.format(buffer) + " with offset " + offset);
				result = "?";
			}
		}

		return result;
	}

    /**
     * Returns the charset for the first given name that is a key in CHARSETS_BY_NAME, or ASCII
     * when none is. Keys must match exactly, so only the names availableCharsets reports, plus the
     * added ISO-6937, are found.
     */
    private static Charset findCharset(String... charsets) {
        Charset found = null;

        for (String charset : charsets) {
            if ((found = CHARSETS_BY_NAME.get(charset)) != null) {
                break;
            }
        }

        if (found == null) {
            found = ASCII;
        }

        return found;
    }
}
