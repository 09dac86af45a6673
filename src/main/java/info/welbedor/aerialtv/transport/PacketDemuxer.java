package info.welbedor.aerialtv.transport;

import info.welbedor.aerialtv.tools.BitReader;
import info.welbedor.common.ByteUtils;
import info.welbedor.common.Log;

/**
 * Object that implements a parser of MPEG2 packets.
 */
public abstract class PacketDemuxer implements PacketSink {
    private static final String logTag = PacketDemuxer.class.getSimpleName();

    private final boolean skipErrors;

    private final BitReader packetReader = new BitReader();

    private final PayloadBuffer payload = new PayloadBuffer();
    private int pid = -1;

    // always start out as expecting start, since we don't actually know where the header is located
    private boolean awaitingStart = true;

    PacketDemuxer(boolean skipErrors) {
        this.skipErrors = skipErrors;
    }

    @Override
    public void write(byte[] packet) {
        try {
            int offset = 0;

            int syncByte = packet[offset];
            // Sync and PID errors propagate to the caller. Only out-of-range array reads are
            // caught below.
            if (syncByte != 0x47) throw new IllegalStateException("Invalid packet");
            offset++;
            boolean transportError = (packet[offset] & 0x80) != 0; // get TEI flag
            if (skipErrors && transportError) return;
            boolean payloadUnitStart = (packet[offset] & 0x40) != 0; // get PUSI_FLAG
            // 13-bit PID. Example: bytes 0x41 0x00 give (0x01 << 8) | 0x00 = 0x100.
            int packetPid = ((packet[offset] & 0x1F) << 8) | (packet[offset + 1] & 0xFF);
            offset += 2;

            // byte 3
            boolean containsAdaptationHeader = (packet[offset] & 0x20) != 0;
            boolean containsPayload = (packet[offset] & 0x10) != 0;
            offset++;

            // check that this is indeed a payload packet
            if (!containsPayload) return;

            // The first payload packet locks the PID for the lifetime of this instance.
            if (pid == -1) {
                pid = packetPid;
            } else if (packetPid != pid) {
                throw new IllegalArgumentException("A single " + PacketDemuxer.class.getSimpleName() + " can only ever process one single PID! Expected 0x" + Integer.toHexString(pid) + " but parsed " + Integer.toHexString(packetPid));
            }

            if (containsAdaptationHeader) {
                // skip ahead past the adaptation header
                int adaptationHeaderLength = (packet[offset] & 0xFF) + 1;
                offset += adaptationHeaderLength;
            }
            // offset now at the start of the payload

            if(payloadUnitStart) {
                // initial packet in the group of packets
                // there is a pointer set down
                int attachTail = packet[offset] & 0xFF;
                offset++;

                // A section is emitted only when the next start arrives. While awaiting a start,
                // the tail bytes are dropped.
                if (!awaitingStart) {
                    // prepare and send pending payload part
                    if (attachTail > 0) payload.append(packet, offset, attachTail);

                    // send downstream for processing
                    packetReader.setBuffer(payload.data);
                    // payload.data is reused and may be longer than length. Consumers must read
                    // within the call and stop at length.
                    onPayload(packetReader, payload.length);
                }
                // Sets length to 0 and keeps the array for reuse.
                payload.ensureCapacity(0);

                awaitingStart = false;
                offset += attachTail;
            }

            // This can be zero or negative when the adaptation field fills the packet.
            int payloadLength = 188 - offset;
            if (payloadLength > 0) {
                if (!awaitingStart) {
                    payload.append(packet, offset, payloadLength);
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // Short packets or bad length fields end up here, and the packet is dropped.
            Log.warn(logTag, e.getMessage());
        }
    }

    @Override
    public void flush() {
        // discard remaining content and wait for a start packet
        awaitingStart = true;
    }

    abstract void onPayload(BitReader payload, int length);

    private static class PayloadBuffer {
        private byte[] data = new byte[0];
        private int length;

        /**
         * This both grows the array, to the exact size, and sets the logical length.
         */
        private void ensureCapacity(int capacity) {
            if (data.length < capacity) {
                byte[] newData = new byte[capacity];
                ByteUtils.copy(data, 0, newData, 0, length);
                data = newData;
            }
            length = capacity;
        }

        private void append(byte[] data, int offset, int length) {
            int pos = this.length;
            ensureCapacity(pos + length);
            ByteUtils.copy(data, offset, this.data, pos, length);
        }
    }

}
