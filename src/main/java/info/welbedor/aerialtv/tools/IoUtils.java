/*
 * A single helper for closing resources where a close failure is of no interest.
 */
package info.welbedor.aerialtv.tools;

import java.io.Closeable;
import java.io.IOException;

public final class IoUtils {
    private IoUtils() {}

    /**
     * Closes quietly; null is ignored and a failure to close is dropped.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) return;
        try {
            // Only IOException is swallowed; a runtime exception from close still propagates.
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
