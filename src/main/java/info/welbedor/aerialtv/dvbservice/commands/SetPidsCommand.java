/*
 * Sends a list of PIDs to the device using command id 4, one long argument per PID, and discards
 * the reply payload.
 */
package info.welbedor.aerialtv.dvbservice.commands;

import java.util.List;

public class SetPidsCommand extends DeviceCommand<Void> {
    @Override
    Void parseResponse(long[] response) {
        return discardResponse(response);
    }

    public SetPidsCommand(final List<Integer> pids) {
        super(4, toLongArray(pids));
    }

    private static long[] toLongArray(List<Integer> pids) {
        long[] l = new long[pids.size()];
        // Unboxing throws NullPointerException if the list holds a null element.
        for (int i = 0; i < l.length; i++) l[i] = pids.get(i);
        return l;
    }

    Void discardResponse(final long[] response) {
        return null;
    }
}
