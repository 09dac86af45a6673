/*
 * Stores the selected channel as its int index in the given preferences and reads it back against
 * a list, so both calls need the same list order for the index to name the same channel.
 */
package info.welbedor.aerialtv.activities.tvactivity;

import android.content.SharedPreferences;

import info.welbedor.aerialtv.channel.Channel;

import java.util.List;

/**
 * Remembers the selected channel as its place in the channel list.
 */
class ChannelStore {
    private static final String KEY_SELECTED = "selectedChannel";

    private final SharedPreferences preferences;

    ChannelStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    void setSelectedChannel(Channel channel, List<Channel> channels) {
        // A channel missing from the list stores -1, which reads back as the first channel.
        preferences.edit().putInt(KEY_SELECTED, channels.indexOf(channel)).apply();
    }

    /**
     * The remembered channel from this list, or the first one when it is not there. Null for an
     * empty list.
     */
    Channel getSelectedChannel(List<Channel> channels) {
        if (channels.isEmpty()) return null;
        final int index = preferences.getInt(KEY_SELECTED, 0);
        return index >= 0 && index < channels.size() ? channels.get(index) : channels.get(0);
    }
}
