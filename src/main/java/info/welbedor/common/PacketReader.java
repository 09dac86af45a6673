/*
 * read and skip both take bytes from one ByteBuffer kept in read mode, and fill refills it from
 * the channel only once it is empty. reset and getBytesRead may be called from other threads
 * through volatile fields, while read, skip and fill belong to the one reading thread.
 */
package info.welbedor.common;

import java.io.Closeable;
import java.io.IOException;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;

/**
 * Reads fixed-size packets from a blocking socket channel through a buffer of whole packets'
 * worth of bytes. The end of the stream and a closed channel are reported as a SocketException.
 */
public class PacketReader implements Closeable {
    private final SocketChannel channel;
    private final ByteBuffer buffer;
    private final byte[] skipBuffer;
    private volatile boolean resetRequested = false;
    /**
     * Counts every byte received from the channel, including bytes later dropped by reset or skip.
     */
    private volatile long bytesRead = 0;

    public PacketReader(SocketChannel channel, int packetSize) {
        this.channel = channel;
        this.buffer = ByteBuffer.allocate(packetSize * 64);
        // Flipping the new buffer sets its limit to 0, so it starts empty and the first fill reads
        // from the channel.
        this.buffer.flip();
        this.skipBuffer = new byte[packetSize];
    }

    /**
     * Blocks until the whole array is filled.
     */
    public void read(byte[] packet) throws IOException {
        int filled = 0;
        while (filled < packet.length) {
            if (!fill()) throw new SocketException("End of stream");
            // Copies whatever is buffered even when it is less than a packet, so one packet can
            // span two channel reads.
            final int count = Math.min(buffer.remaining(), packet.length - filled);
            buffer.get(packet, filled, count);
            filled += count;
        }
    }

    /**
     * Returns the number of bytes skipped, at most count, or -1 at the end of the stream.
     */
    public long skip(long count) throws IOException {
        if (!fill()) return -1;
        // For example, with packetSize 100 and 250 bytes buffered, skip(1000) returns 100; with 30
        // bytes buffered it returns 30.
        final int skipped = (int) Math.min(Math.min(count, buffer.remaining()), skipBuffer.length);
        buffer.get(skipBuffer, 0, skipped);
        return skipped;
    }

    /**
     * Drops the bytes buffered so far, a partly read packet included. It may be called from
     * another thread; the reading thread applies it before its next read.
     */
    public void reset() {
        resetRequested = true;
    }

    public long getBytesRead() {
        return bytesRead;
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }

    /**
     * Makes sure the buffer holds data. False means the stream has ended.
     */
    private boolean fill() throws IOException {
        if (resetRequested) {
            resetRequested = false;
            // Moving position to limit empties the buffer, so the loop below reads fresh data.
            buffer.position(buffer.limit());
        }
        while (!buffer.hasRemaining()) {
            buffer.clear();
            final int count;
            try {
                count = channel.read(buffer);
            } catch (ClosedChannelException e) {
                // Stopping closes the channel under a blocked read.
                throw new SocketException("Channel closed");
            } finally {
                // Flipped in finally, so the buffer is back in read mode even when the read
                // throws.
                buffer.flip();
            }
            // A negative count means end of stream, and the buffer stays empty.
            if (count < 0) return false;
            bytesRead += count;
        }
        return true;
    }
}
