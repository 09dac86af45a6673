/*
 * Tunes to a mux, then polls the device status to wait first for signal lock and then for sync,
 * throwing ChannelException if either wait runs out. Each wait polls every 200 ms for at most
 * ceil(timeout / 200) rounds, then makes one final check after the last sleep. The sync wait
 * starts only once lock has been seen, so the total time can approach the sum of both timeouts.
 */
package info.welbedor.aerialtv.dvbservice.commands.tuning;

import info.welbedor.aerialtv.channel.ChannelException;
import info.welbedor.aerialtv.channel.Mux;
import info.welbedor.aerialtv.dvbservice.DvbConnection;
import info.welbedor.aerialtv.dvbservice.commands.Command;
import info.welbedor.aerialtv.dvbservice.commands.StatusCommand;
import info.welbedor.aerialtv.dvbservice.commands.TuneCommand;
import info.welbedor.common.Log;

import java.io.IOException;

public class LockWaiter extends Command<Void> {
    private final long pollIntervalMs = 200;
    private final Mux tuneParams;
    private final int lockTimeoutMs;
    private final int syncTimeoutMs;

    @Override
    public Void execute(final DvbConnection connection) throws IOException {
        return tuneAndWait(connection);
    }

    public LockWaiter(Mux tuneParams, final int lockTimeoutMs, final int syncTimeoutMs) {
        this.tuneParams = tuneParams;
        this.lockTimeoutMs = lockTimeoutMs;
        this.syncTimeoutMs = syncTimeoutMs;
    }

    private boolean waitForLock(final DvbConnection connection) throws IOException {
        // A 1000 ms timeout gives 5 polls, each followed by a sleep, plus the final check: six
        // status queries in all. A timeout of 0 gives only the final check.
        final int pollCount = (int) Math.ceil( lockTimeoutMs / (double) pollIntervalMs);
        for (int i = 0; i < pollCount; i++) {
            if (StatusCommand.getStatus(connection).locked) return true;
            sleep(pollIntervalMs);
        }
        return StatusCommand.getStatus(connection).locked;
    }

    private boolean waitForSync(final DvbConnection connection) throws IOException {
        final int pollCount = (int) Math.ceil( syncTimeoutMs / (double) pollIntervalMs);
        for (int i = 0; i < pollCount; i++) {
            if (StatusCommand.getStatus(connection).hasSync) return true;
            sleep(pollIntervalMs);
        }
        return StatusCommand.getStatus(connection).hasSync;
    }

    private void sleep(final long milliseconds) {
        try {
            // An interrupt is logged, and polling carries on instead of ending the wait.
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            Log.exception(e);
        }
    }

    public Void tuneAndWait(final DvbConnection connection) throws IOException {
        TuneCommand.tune(connection, tuneParams.frequency, tuneParams.bandwidth, tuneParams.deliverySystem);

        if (!waitForLock(connection) || !waitForSync(connection))
            throw new ChannelException();
        else
            return null;
    }
}
