/*
 * Tunes the device using command id 2, sending frequency, bandwidth and delivery system as three
 * long arguments and ignoring the reply payload.
 */
package info.welbedor.aerialtv.dvbservice.commands;

import info.welbedor.aerialtv.dvbservice.DeliverySystem;
import info.welbedor.aerialtv.dvbservice.DvbConnection;

public class TuneCommand extends DeviceCommand<Void> {
    @Override
    Void parseResponse(long[] response) {
        return discardResponse(response);
    }

    public static void tune(DvbConnection dvbConnection, long freq, long bw, DeliverySystem deliverySystem) {
        new TuneCommand(freq, bw, deliverySystem).execute(dvbConnection);
    }

    private TuneCommand(long freq, long bw, DeliverySystem deliverySystem) {
        // The delivery system is sent as its enum ordinal, so the enum's order is part of the wire
        // format.
        super(2, new long[] {freq, bw, deliverySystem.ordinal()});
    }

    Void discardResponse(final long[] response) {
        return null;
    }
}
