/*
 * One static helper naming this device's own loopback address for connecting to local ports.
 */
package info.welbedor.aerialtv.tools;

import java.net.InetAddress;

public final class NetworkUtils {
    private NetworkUtils() {}

    /**
     * The loopback address: the driver's ports are on this device.
     */
    public static InetAddress getLocalhost() {
        return InetAddress.getLoopbackAddress();
    }
}
