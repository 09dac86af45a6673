/*
 * Holds one immutable tuned service: its mux, service, elementary stream PIDs, logical channel
 * number, preferred aspect ratio and preferred audio and subtitle tracks. write and read convert a
 * channel to and from one JSON object inside the list that ChannelStorage keeps. The with* methods
 * return modified copies instead of changing fields. equals and hashCode cover every field except
 * name, which is rebuilt from the mux on each construction, and COMPARATOR orders channels by lcn.
 */
package info.welbedor.aerialtv.channel;

import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

public class Channel implements Serializable {
    public final Mux mux;
    public final Service service;
    public final ArrayList<Pid> pids;
    public final int lcn;
    public final AspectRatio aspectRatio;
    public final String preferredAudio;
    public final String preferredSub;

    /**
     * Derived by describeMux from the delivery system and frequency, never read from JSON.
     */
    public final String name;

    public Channel(Mux mux, Service service, ArrayList<Pid> pids, int lcn, AspectRatio aspectRatio, String preferredAudio, String preferredSub) {
        this.mux = mux;
        this.service = service;
        this.pids = pids;
        this.lcn = lcn;
        this.aspectRatio = aspectRatio;
        this.preferredAudio = preferredAudio;
        this.preferredSub = preferredSub;
        this.name = describeMux(mux);
    }

    public String getServiceName() {
        // A null or empty service name is shown as "???".
        return service.getServiceName() == null || service.getServiceName().isEmpty() ? "???" : service.getServiceName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Channel channel = (Channel) o;

        // name is left out of the comparison because it depends only on mux, which is compared
        // below.
        if (lcn != channel.lcn) return false;
        if (!service.equals(channel.service)) return false;
        if (!mux.equals(channel.mux)) return false;
        if (!pids.equals(channel.pids)) return false;
        if (aspectRatio != channel.aspectRatio) return false;
        if (preferredAudio != null ? !preferredAudio.equals(channel.preferredAudio) : channel.preferredAudio != null)
            return false;
        return preferredSub != null ? preferredSub.equals(channel.preferredSub) : channel.preferredSub == null;
    }

    @Override
    public int hashCode() {
        int result = service.hashCode();
        result = 31 * result + mux.hashCode();
        result = 31 * result + pids.hashCode();
        result = 31 * result + lcn;
        result = 31 * result + aspectRatio.hashCode();
        result = 31 * result + (preferredAudio != null ? preferredAudio.hashCode() : 0);
        result = 31 * result + (preferredSub != null ? preferredSub.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return getServiceName();
    }

    void write(JsonWriter writer) throws IOException {
        writer.beginObject();
        // An lcn of -1 is omitted here, and read falls back to -1 when the key is absent, so the
        // value survives a round trip.
        if (lcn != -1) {
            writer.name("lcn").value(lcn);
        }
        writer.name("service");
        service.write(writer);
        writer.name("mux");
        mux.write(writer);
        writer.name("pids");
        writer.beginArray();
        for (Pid pid : pids) {
            pid.write(writer);
        }
        writer.endArray();
        // Stored by enum name so read can resolve it with fromName, and an unrecognised name
        // becomes DEFAULT instead of failing.
        writer.name("aspRatio").value(aspectRatio.name());
        // Null preferences are omitted, and read leaves an absent key as null.
        if (preferredSub != null) {
            writer.name("prefSub").value(preferredSub);
        }
        if (preferredAudio != null) {
            writer.name("prefAudio").value(preferredAudio);
        }
        writer.endObject();
    }

    /**
     * Keys may come in any order and unknown keys are skipped. pids defaults to empty and lcn to
     * -1. Exceptions from the nested Service, Mux and Pid readers pass straight to the caller.
     */
    static Channel read(JsonReader reader) throws IOException {
        reader.beginObject();
        Mux mux = null;
        Service service = null;
        ArrayList<Pid> pids = new ArrayList<>();
        int lcn = -1;

        AspectRatio aspectRatio = AspectRatio.DEFAULT;
        String prefAudio = null;
        String prefSub = null;

        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "lcn":
                    lcn = reader.nextInt();
                    break;
                case "service":
                    service = Service.read(reader);
                    break;
                case "mux":
                    mux = Mux.read(reader);
                    break;
                case "pids":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        pids.add(Pid.read(reader));
                    }
                    reader.endArray();
                    break;
                case "aspRatio":
                    aspectRatio = AspectRatio.fromName(reader.nextString(), AspectRatio.DEFAULT);
                    break;
                case "prefAudio":
                    prefAudio = reader.nextString();
                    break;
                case "prefSub":
                    prefSub = reader.nextString();
                    break;
                default:
                    reader.skipValue();
            }
        }
        reader.endObject();

        // mux and service are the two required keys, so a channel without either is rejected as an
        // IOException.
        if (mux == null || service == null) {
            throw new IOException();
        } else {
            return new Channel(mux, service, pids, lcn, aspectRatio, prefAudio, prefSub);
        }
    }

    /**
     * Copies share the same mux, service and pids references, so those values are not duplicated.
     */
    public Channel withAspectRatio(AspectRatio newRatio) {
        return new Channel(mux, service, pids, lcn, newRatio, preferredAudio, preferredSub);
    }

    public Channel withPreferredAudio(String preferredTrack) {
        return new Channel(mux, service, pids, lcn, aspectRatio, preferredTrack, preferredSub);
    }

    public Channel withPreferredSub(String preferredTrack) {
        return new Channel(mux, service, pids, lcn, aspectRatio, preferredAudio, preferredTrack);
    }

    /**
     * Builds the delivery system name, a space and the frequency in MHz with as few decimals as
     * the value needs. Examples: 474000000 gives "474", 474500000 gives "474.5" and 474000500
     * gives "474.00". Locale.getDefault means the decimal separator follows the device locale.
     */
    private static String describeMux(Mux mux) {
        final StringBuilder str = new StringBuilder();
        str.append(mux.deliverySystem.name()).append(' ');

        if (mux.frequency / 1000000 * 1000000 == mux.frequency) {
            str.append(mux.frequency / 1000000);
        } else if (mux.frequency / 1000 * 1000 == mux.frequency) {
            str.append(String.format(Locale.getDefault(), "%.1f", mux.frequency / 1000_000.0));
        } else {
            str.append(String.format(Locale.getDefault(), "%.2f", mux.frequency / 1000_000.0));
        }
        return str.toString();
    }

    /**
     * Sorts ascending by lcn, so channels stored with no lcn (-1) come before numbered ones.
     */
    public static Comparator<Channel> COMPARATOR = new Comparator<Channel>() {
        @Override
        public int compare(Channel channel, Channel t1) {
            return channel.lcn - t1.lcn;
        }
    };
}
