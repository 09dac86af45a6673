/*
 * Resets the tuner device using command id 1 with no arguments; the reply payload is discarded and
 * reset returns nothing.
 */
package info.welbedor.aerialtv.dvbservice.commands;

import info.welbedor.aerialtv.dvbservice.DvbConnection;

import java.io.IOException;

public class ResetCommand extends DeviceCommand<Void> {
    @Override
    Void parseResponse(final long[] response) {
        return discardResponse(response);
    }
    
    public static void reset(final DvbConnection connection) throws IOException {
        new ResetCommand().execute(connection);
    }
    
    private ResetCommand() {
        super(1, EMPTY_ARGS);
    }

    /**
     * Returns null without looking at the payload.
     */
    Void discardResponse(final long[] response) {
        return null;
    }
}
