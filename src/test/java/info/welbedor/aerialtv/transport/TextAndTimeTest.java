package info.welbedor.aerialtv.transport;

import static org.junit.Assert.assertEquals;

import info.welbedor.aerialtv.tools.BitReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

/**
 * DVB text decoding (character table selection) and DVB time fields.
 */
@RunWith(RobolectricTestRunner.class)
public class TextAndTimeTest {

    @Test
    public void decoderPicksCharsetFromSelectorThenLanguage() {
        Object[][] cases = {
                // selector bytes
                {null, new int[]{0x01, 0xBF, 0xE0, 0xD8, 0xD2, 0xD5, 0xE2}, "Привет"},
                {null, new int[]{0x03, 0xE1, 0xE2, 0xE3}, "αβγ"},
                {null, new int[]{0x0B, 0xA4, 0x41}, "€A"},
                // 0x10 0x00 nn: ISO-8859-nn, the three selector bytes left out
                {null, new int[]{0x10, 0x00, 0x02, 0xA9, 0x41}, "ŠA"},
                {null, new int[]{0x15, 0xC3, 0xA9, 0x74, 0xC3, 0xA9}, "été"},
                {null, new int[]{0x07, 0xA1, 0xA2}, "กข"},
                // two-byte tables: ISO/IEC 10646, KS X 1001, GB 2312
                {null, new int[]{0x11, 0x04, 0x1F, 0x04, 0x40}, "Пр"},
                {null, new int[]{0x12, 0xC7, 0xD1}, "한"},
                {null, new int[]{0x13, 0xD6, 0xD0}, "中"},
                {null, new int[]{0x1F, 0x41, 0x42}, "?"},
                // under 3 bytes: no selector, ISO-8859-1
                {null, new int[]{0x01, 0xE9}, "\u0001é"},
                // no selector: ISO-8859-1, a zero byte reads as a space
                {"eng", new int[]{0xE9, 0x00, 0x74}, "é t"},
                // no selector: the language picks the table
                {"cze", new int[]{0x43, 0x61, 0x66, 0xC2, 0x65}, "Café"},
                {"CES", new int[]{0xC2, 0x65, 0x74}, "ét"},
                {"rus", new int[]{0xBF, 0xE0, 0xD8}, "При"},
                // a selector wins over the language
                {"rus", new int[]{0x15, 0xC3, 0xA9, 0x74}, "ét"},
        };
        DvbTextDecoder decoder = new DvbTextDecoder();
        for (Object[] c : cases) {
            int[] values = (int[]) c[1];
            // a byte in front, so the text starts mid-buffer
            byte[] bytes = new byte[values.length + 1];
            for (int i = 0; i < values.length; i++) bytes[i + 1] = (byte) values[i];
            BitReader reader = new BitReader();
            reader.setBuffer(bytes);
            reader.skipBytes(1);
            assertEquals(c[2], decoder.decode(reader, values.length, (String) c[0]));
            assertEquals("reads exactly the text", bytes.length * 8, reader.getBitPosition());
        }
    }

    @Test
    public void dvbTimes() {
        // the example of EN 300 468 annex C: 93/10/13 12:45:00
        assertEquals(LocalDateTime.of(1993, 10, 13, 12, 45).toEpochSecond(ZoneOffset.UTC),
                DvbTime.dvbTimeToEpoch(0xC079, 0x12, 0x45, 0x00));
        assertEquals(Long.MIN_VALUE, DvbTime.dvbTimeToEpoch(0xFFFF, 0xFF, 0xFF, 0xFF));
        assertEquals(5400, DvbTime.bcdToSeconds(0x01, 0x30, 0x00));
        assertEquals(86399, DvbTime.bcdToSeconds(0x23, 0x59, 0x59));
    }
}
