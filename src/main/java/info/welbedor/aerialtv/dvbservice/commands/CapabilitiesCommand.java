/*
 * Asks a tuner device for its capabilities using command id 5 with no arguments, and turns the
 * six-value reply into a Capabilities object. getCapabilities runs a new command through
 * DeviceCommand.execute, which sends the request and passes the payload to parseResponse.
 * parseCapabilities then reads each value from a fixed position and expands the delivery-system
 * bitmask into a set.
 */
package info.welbedor.aerialtv.dvbservice.commands;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import info.welbedor.aerialtv.dvbservice.DeliverySystem;
import info.welbedor.aerialtv.dvbservice.DvbConnection;

public class CapabilitiesCommand extends DeviceCommand<CapabilitiesCommand.Capabilities> {
    @Override
    Capabilities parseResponse(final long[] response) throws IOException {
        return parseCapabilities(response);
    }

    public static Capabilities getCapabilities(final DvbConnection connection) {
        return new CapabilitiesCommand().execute(connection);
    }
    
    private CapabilitiesCommand() {
        super(5, EMPTY_ARGS);
    }

    Capabilities parseCapabilities(final long[] response) throws IOException {
        // Replies shorter than six values are rejected, and any values after the sixth are
        // ignored.
        if (response.length < 6) throw new IOException();

        final long deliverySystemMask = response[0];
        final long freqMin = response[1];
        final long freqMax = response[2];
        final long freqStep = response[3];
        // These casts keep only the low 32 bits of each reply value.
        final int vendorId = (int) response[4];
        final int productId = (int) response[5];

        final Set<DeliverySystem> supportedDeliverySystems = new HashSet<>();
        // Bit n of the mask marks the DeliverySystem with ordinal n, so a mask of 0b101 gives
        // ordinals 0 and 2. Reordering the enum therefore changes which systems are reported.
        for (DeliverySystem d : DeliverySystem.values())
            if ((deliverySystemMask & (1 << d.ordinal())) != 0) supportedDeliverySystems.add(d);

        return new Capabilities(freqMin, freqMax, freqStep, vendorId, productId,supportedDeliverySystems);
    }

    /**
     * Immutable snapshot of one reply; toString prints both ids in hexadecimal.
     */
    public class Capabilities {
        public final long freqMin;
        public final long freqMax;
        public final long freqStep;
        public final int vendorId;
        public final int productId;
        public final Set<DeliverySystem> supportedDeliverySystems;

        public Capabilities(final long freqMin, final long freqMax, final long freqStep, final int vendorId, final int productId, Set<DeliverySystem> supportedDeliverySystems) {
            this.freqMin = freqMin;
            this.freqMax = freqMax;
            this.freqStep = freqStep;
            this.vendorId = vendorId;
            this.productId = productId;
            this.supportedDeliverySystems = supportedDeliverySystems;
        }

        @Override
        public String toString() {
            return "Capabilities{" +
                    "freqMin=" + freqMin +
                    ", freqMax=" + freqMax +
                    ", freqStep=" + freqStep +
                    ", vendorId=0x" + Integer.toHexString(vendorId) +
                    ", productId=0x" + Integer.toHexString(productId) +
                    ", supportedDeliverySystems=" + supportedDeliverySystems +
                    '}';
        }
    }
}
