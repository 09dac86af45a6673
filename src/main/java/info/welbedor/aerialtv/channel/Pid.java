/*
 * Pairs a transport stream packet identifier with a PidType that classifies the stream it carries.
 * PidType records whether that stream counts as video, as audio, or as neither. Pids are immutable
 * values compared on both fields, and write and read convert them to and from the JSON objects
 * listed under each Channel's pids.
 */
package info.welbedor.aerialtv.channel;

import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;
import java.io.Serializable;

public class Pid implements Serializable {
    /**
     * Each constant fixes its video and audio flags, and table or data streams set neither flag.
     */
    public enum PidType {
        UNKNOWN(false, false),
        PAT_PID(false, false),
        SDT_PID(false, false),
        PMET_PID(false, false),
        PCR_PID(false, false),
        MPEG_1_VIDEO(true, false),
        H262_VIDEO(true, false),
        MPEG_1_AUDIO(false, true),
        MPEG_2_HSR_AUDIO(false, true),
        MPEG_2_TABLED_DATA(false, false),
        MHEG(false, false),
        ADTS_AAC_AUDIO(false, true),
        H263_VIDEO(true, false),
        MPEG4_LOAS_AUDIO(false, true),
        H264_LOW_RATE_VIDEO(true, false),
        H265_ULTRA_HD_VIDEO(true, false),
        CHINESE_VIDEO_STANDARD(true, false),
        DOLBY_DIGITAL_AUDIO(true, false),
        DOLBY_DIGITAL_PLUS_AUDIO(false, true),
        BBC_DIRAC_UHD_VIDEO(true, false),
        WMV_9_LOW_RATE(true, false);

        private final boolean video;
        private final boolean audio;

        PidType(boolean video, boolean audio) {
            this.video = video;
            this.audio = audio;
        }

        public boolean isAudio() {
            return audio;
        }

        public boolean isVideo() {
            return video;
        }
    }
    public final int pid;
    public final PidType type;

    public Pid(int pid, PidType type) {
        this.pid = pid;
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Pid pid1 = (Pid) o;

        if (pid != pid1.pid) return false;
        return type == pid1.type;
    }

    @Override
    public int hashCode() {
        int result = pid;
        result = 31 * result + type.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // The raw value is shown in hex, so pid 256 prints as 0x100.
        return "Pid{" +
                "rawPid=0x" + Integer.toHexString(pid) +
                ", type=" + type +
                '}';
    }

    void write(JsonWriter writer) throws IOException {
        writer.beginObject();
        writer.name("rawPid").value(pid);
        // PidType does not override toString, so this writes the constant's name, which read turns
        // back into the constant with valueOf.
        writer.name("type").value(type.toString());
        writer.endObject();
    }

    /**
     * A type name with no matching constant makes valueOf throw IllegalArgumentException. A
     * missing key, marked by the -1 or null starting value, raises IOException.
     */
    static Pid read(JsonReader reader) throws IOException {
        reader.beginObject();
        int rawPid = -1;
        PidType pidType = null;
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "rawPid":
                    rawPid = reader.nextInt();
                    break;
                case "type":
                    pidType = PidType.valueOf(reader.nextString());
                    break;
                default:
                    reader.skipValue();
            }
        }
        reader.endObject();
        if (pidType == null || rawPid == -1)
            throw new IOException();
        return new Pid(rawPid, pidType);
    }
}
