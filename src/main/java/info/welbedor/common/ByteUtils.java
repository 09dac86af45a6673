/*
 * Byte array helpers: a thin copy wrapper and a hex dump with lower-case two-digit bytes.
 */
package info.welbedor.common;

public final class ByteUtils {
    private ByteUtils() {}

    /**
     * Same order of arguments as System.arraycopy.
     */
    public static void copy(byte[] src, int srcPos, byte[] dest, int destPos, int length) {
        System.arraycopy(src, srcPos, dest, destPos, length);
    }

    /**
     * Hex bytes separated by spaces, for example "47 1f ff".
     */
    public static String format(byte[] data) {
        final StringBuilder builder = new StringBuilder(data.length * 3);
        for (byte b : data) {
            if (builder.length() > 0) builder.append(' ');
            // Masking with 0xff keeps negative bytes to two digits: (byte) -1 prints as "ff", not
            // "ffffffff".
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
