/*
 * Describes a broadcast multiplex as a centre frequency and bandwidth in Hz plus a delivery
 * system. Factory methods build single muxes from MHz values or UHF channel numbers, or lists of
 * them over inclusive ranges. Muxes are immutable values compared on all three fields. write and
 * read convert a mux to and from the JSON object nested inside each Channel.
 */
package info.welbedor.aerialtv.channel;

import android.util.JsonReader;
import android.util.JsonWriter;

import info.welbedor.aerialtv.dvbservice.DeliverySystem;

import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class Mux implements Serializable {
    public final long frequency;
    public final long bandwidth;
    public final DeliverySystem deliverySystem;

    /**
     * Both ends are included: a start of 474, an end of 490 and a step of 8 yield 474, 482 and 490
     * MHz. stepMHz must be positive for the loop to end.
     */
    static List<Mux> createRange(int startMHz, int endInclusiveMHz, int stepMHz, int bw, DeliverySystem ds) {
        List<Mux> ret = new LinkedList<>();
        for (int i = startMHz; i <= endInclusiveMHz; i += stepMHz) {
            ret.add(Mux.createMhz(i, bw, ds));
        }
        return ret;
    }
    static List<Mux> createUhfRange(int startChannel, int endInclusiveChannel, DeliverySystem ds) {
        List<Mux> ret = new LinkedList<>();
        for (int i = startChannel; i <= endInclusiveChannel; i++) {
            ret.add(Mux.createUhfChannel(i, ds));
        }
        return ret;
    }

    static Mux createUhfChannel(int channel, DeliverySystem ds) {
        // Each channel is 8 MHz wide, starting at 474 MHz for channel 21. Example: channel 60
        // gives 8*39+474 = 786 MHz.
        final int frequency = 8 * (channel - 21) + 474;
        return Mux.createMhz(frequency, 8, ds);
    }

    public static Mux createMhz(int frequencyMhz, int bandwidthMhz, DeliverySystem ds) {
        // Multiplying by a long literal keeps the Hz value from overflowing int. For example, 3000
        // MHz is 3e9 Hz, which exceeds Integer.MAX_VALUE.
        return Mux.create(frequencyMhz * 1000000L, bandwidthMhz * 1000000L, ds);
    }
    public static Mux create(long frequency, long bandwidth, DeliverySystem deliverySystem) {
        return new Mux(frequency, bandwidth, deliverySystem);
    }

    private Mux(long frequency, long bandwidth, DeliverySystem deliverySystem) {
        this.frequency = frequency;
        this.bandwidth = bandwidth;
        this.deliverySystem = deliverySystem;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Mux mux = (Mux) o;

        if (frequency != mux.frequency) return false;
        if (bandwidth != mux.bandwidth) return false;
        return deliverySystem == mux.deliverySystem;
    }

    @Override
    public int hashCode() {
        // Each long is folded into an int by xor-ing its high and low halves, as Long.hashCode
        // does.
        int result = (int) (frequency ^ (frequency >>> 32));
        result = 31 * result + (int) (bandwidth ^ (bandwidth >>> 32));
        result = 31 * result + deliverySystem.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // The MHz values are formatted with the default locale, so the decimal separator can vary.
        return String.format("Mux{" +
                deliverySystem +
                ", frequency=%.2f MHz, bandwidth=%.2f MHz}", frequency / 1000_000.0, bandwidth / 1000_000.0);
    }

    void write(JsonWriter writer) throws IOException {
        writer.beginObject();
        writer.name("freq").value(frequency);
        writer.name("bandwidth").value(bandwidth);
        writer.name("deliverySystem").value(deliverySystem.name());
        writer.endObject();
    }

    /**
     * An absent deliverySystem defaults to DVBT. An unrecognised name makes valueOf throw
     * IllegalArgumentException, not IOException.
     */
    static Mux read(JsonReader reader) throws IOException {
        reader.beginObject();
        long frequency = -1;
        long bandwidth = -1;
        DeliverySystem deliverySystem = DeliverySystem.DVBT;
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "freq":
                    frequency = reader.nextLong();
                    break;
                case "bandwidth":
                    bandwidth = reader.nextLong();
                    break;
                case "deliverySystem":
                    deliverySystem = DeliverySystem.valueOf(reader.nextString());
                    break;
                default:
                    reader.skipValue();
            }
        }
        reader.endObject();
        // -1 marks a key that never appeared, so a mux missing its frequency or bandwidth is
        // rejected.
        if (frequency == -1 || bandwidth == -1)
            throw new IOException();
        return new Mux(frequency, bandwidth, deliverySystem);
    }
}
