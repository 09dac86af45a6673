package info.welbedor.aerialtv.transport;

import java.io.IOException;

/**
 *  Interface for object that acts as receiver of packet data.
 */
public interface PacketSink {
    /**
     * Writes packet data to the instance.
     *
     * @param packet data to write in one consecutive block of memory
     */
    void write(byte[] packet) throws IOException;

    /**
     * Informs the demuxing unit to flush and prepare to handle a potentially out-of-order packet.
     */
    void flush();
}
