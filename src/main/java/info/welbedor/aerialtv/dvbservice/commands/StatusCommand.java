/*
 * Asks the tuner for its reception status using command id 3 with no arguments, and decodes the
 * reply into a Status. getStatus runs a fresh command through DeviceCommand.execute, whose payload
 * reaches parseStatus by way of parseResponse.
 */
package info.welbedor.aerialtv.dvbservice.commands;

import java.io.IOException;

import info.welbedor.aerialtv.dvbservice.DvbConnection;

public class StatusCommand extends DeviceCommand<StatusCommand.Status> {
    @Override
    Status parseResponse(final long[] response) throws IOException {
        return parseStatus(response);
    }

    public static Status getStatus(DvbConnection connection) throws IOException {
        return new StatusCommand().execute(connection);
    }
    
    public StatusCommand() {
        super(3, EMPTY_ARGS);
    }

    Status parseStatus(final long[] response) throws IOException {
        // At least eight values are required; anything after the eighth is ignored.
        if (response.length < 8) throw new IOException();

        // The four measurements are narrowed to int, which keeps their low 32 bits.
        final int signalStrength = (int) response[0];
        final int snr = (int) response[1];
        final int ber = (int) response[2];
        final int uncorrectedBlocksCount = (int) response[3];
        // Each flag is true only for exactly 1, so 0, 2 or any other value reads as false.
        final boolean lockStatus = response[4] == 1;
        final boolean hasSignal = response[5] == 1;
        final boolean hasCarrier = response[6] == 1;
        final boolean hasSync = response[7] == 1;

        return new Status(signalStrength, snr, ber, uncorrectedBlocksCount, lockStatus, hasSignal, hasCarrier, hasSync);
    }

    /**
     * Immutable snapshot of one status reply. Its fields follow the reply order, with locked taken
     * from the fifth value.
     */
    public class Status {
        public final int signal;
        public final int snr;
        public final int ber;
        public final int uncorrected;
        public final boolean locked;
        public final boolean hasSignal;
        public final boolean hasCarrier;
        public final boolean hasSync;

        private Status(int signal, int snr, int ber, int uncorrected, boolean locked, boolean hasSignal, boolean hasCarrier, boolean hasSync) {
            this.signal = signal;
            this.snr = snr;
            this.ber = ber;
            this.uncorrected = uncorrected;
            this.locked = locked;
            this.hasSignal = hasSignal;
            this.hasCarrier = hasCarrier;
            this.hasSync = hasSync;
        }
    }
}
