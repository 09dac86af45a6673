/*
 * Persists the channel list as {"channels": [...]} in channels.json under the app's files
 * directory and keeps a process-wide cache of it. load parses the file on first use and returns
 * the cached list paired with a flag that is true when parsing failed. save overwrites the file
 * and replaces the cache, and replaceChannel loads, swaps matching entries and saves. The three
 * public methods are static synchronized on the class, so file access and cache updates from
 * different threads do not interleave.
 */
package info.welbedor.aerialtv.channel;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Pair;

import info.welbedor.aerialtv.tools.IoUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChannelStorage {
    /**
     * Null until the first load or save. The list is unmodifiable, and the Boolean is true when
     * the file could not be fully parsed.
     */
    private static volatile Pair<List<Channel>, Boolean> cachedChannels = null;

    private static File channelsFile(Context context) {
        return new File(context.getFilesDir(), "channels.json");
    }

    public synchronized static void save(Context context, ArrayList<Channel> channels) {
        // Copying first means later changes to the caller's list cannot alter what is written or
        // cached.
        List<Channel> channelList = Collections.unmodifiableList(new ArrayList<>(channels));
        JsonWriter writer = null;
        try {
            // The false argument opens the file for overwriting instead of appending.
            writer = new JsonWriter(new BufferedWriter(new FileWriter(channelsFile(context), false)));
            writer.beginObject();
            writer.name("channels");
            writer.beginArray();
            for (Channel channel : channelList) {
                channel.write(writer);
            }
            writer.endArray();
            writer.endObject();
        } catch (IOException e) {
            // An IO failure becomes unchecked, and because it escapes here, the cache assignment
            // below is skipped and keeps its previous value.
            throw new RuntimeException(e);
        } finally {
            IoUtils.close(writer);
        }

        // update the cache
        cachedChannels = new Pair<>(channelList, false);
    }

    public synchronized static Pair<List<Channel>, Boolean> load(Context context) {
        // Only the first call reads the file. Later calls return the cache, which changes only
        // through save.
        if (cachedChannels == null) {
            boolean contentDamaged;
            JsonReader reader = null;
            List<Channel> channels = new ArrayList<>();
            try {
                reader = new JsonReader(new FileReader(channelsFile(context)));
                reader.beginObject();
                while (reader.hasNext()) {
                    switch (reader.nextName()) {
                        case "channels":
                            reader.beginArray();
                            while (reader.hasNext()) {
                                channels.add(Channel.read(reader));
                            }
                            reader.endArray();
                            break;
                        default:
                            reader.skipValue();
                    }
                }
                reader.endObject();
                contentDamaged = false;
            } catch (Exception e) {
                contentDamaged = true;
            } finally {
                IoUtils.close(reader);
            }
            cachedChannels = new Pair<>(Collections.unmodifiableList(channels), contentDamaged);
        }
        return cachedChannels;
    }

    public synchronized static boolean replaceChannel(Context context, Channel oldChannel, Channel newChannel) {
        List<Channel> oldChannels = load(context).first;
        ArrayList<Channel> newChannels = new ArrayList<>(oldChannels.size());
        boolean found = false;

        for (Channel channel : oldChannels) {
            // Matching uses Channel.equals, so every entry equal to oldChannel is replaced, and
            // nothing is written when none matches.
            if (oldChannel.equals(channel)) {
                newChannels.add(newChannel);
                found = true;
            } else {
                newChannels.add(channel);
            }
        }

        if (found) {
            save(context, newChannels);
        }

        return found;
    }
}
