/*
 * Carries out the request and reply exchange that every device command shares, using a
 * DvbConnection's data streams. A request is the command id byte, an argument-count byte, then
 * each argument as an eight-byte long. A reply is an echoed id byte, a size byte, a status long
 * and size-1 payload longs, which subclasses decode in parseResponse.
 */
package info.welbedor.aerialtv.dvbservice.commands;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;

import info.welbedor.aerialtv.dvbservice.DvbConnection;
import lombok.SneakyThrows;

abstract class DeviceCommand<T> extends Command<T> {
    static final long[] EMPTY_ARGS = new long[] {};

    private final int commandId;
    private final long[] args;

    DeviceCommand(final int commandId, final long[] args) {
        this.commandId = commandId;
        this.args = args;
    }

    @SuppressWarnings("WeakerAccess")
    private int readByte(final InputStream input) throws IOException {
        final int responseCode = input.read();

        if (responseCode == -1 ) // means EOF
            throw new SocketException("Broken pipe");

        return responseCode;
    }

    // IO failures are rethrown unchecked
    @SneakyThrows
    @Override
    public T execute(final DvbConnection connection) {
        // Locking the connection stops one command's request and reply from interleaving with
        // another thread's.
        synchronized (connection) {
            final DataOutputStream output = connection.getOutput();
            final DataInputStream input = connection.getInput();

            output.write(commandId);
            // write keeps only the low eight bits of the count.
            output.write(args.length);

            for (long arg : args)
                output.writeLong(arg);

            final int cmdFromResponse = readByte(input);
            final int payloadSize = readByte(input);

            if (payloadSize == 0)
                throw new IOException("Payload size is 0");

            // The size also counts this status long, so a size of 7 means the status plus six
            // payload values. Only a status of exactly 1 counts as success.
            final boolean ret = input.readLong() == 1;

            final long[] payload = new long[payloadSize-1];
            for (int i = 0; i < payload.length; i++)
                payload[i] = input.readLong();

            // The whole payload is read before these checks, so a rejected reply still leaves the
            // stream aligned for the next command.
            if (!ret || cmdFromResponse != commandId)
                throw new IOException(ret ? "Response does not match request, expected " + commandId + " but got " + cmdFromResponse
                        : "Command returned failure");

            return parseResponse(payload);
        }
    }

    abstract T parseResponse(final long[] response) throws IOException;
}
