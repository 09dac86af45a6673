/*
 * Receives the steps of tuning a channel: choosing audio and subtitle tracks from the offered
 * lists, then reporting a TV result, a radio result or a failure.
 */
package info.welbedor.aerialtv.channel;

import info.welbedor.aerialtv.dvbservice.TrackInfo;

import java.io.IOException;
import java.util.List;

public interface TuneCallbacks {
    TrackInfo chooseAudio(Channel channel, List<TrackInfo> choices);
    TrackInfo chooseSubtitle(Channel channel, List<TrackInfo> choices);
    void onTvTuned(Channel channel);
    void onTuneFailed(Channel channel, IOException e);
    void onRadioTuned(Channel channel);
}
