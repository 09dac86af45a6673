package info.welbedor.aerialtv.channel;

import info.welbedor.aerialtv.dvbservice.TrackInfo;

import java.io.IOException;
import java.util.List;

/**
 * Reports tuning progress and lets the listener choose audio and subtitle tracks from the offered
 * choices.
 */
public interface TuneCallbacks {
    TrackInfo selectAudioTrack(Channel channel, List<TrackInfo> choices);
    TrackInfo selectSubtitleTrack(Channel channel, List<TrackInfo> choices);
    void onTuneStarted(Channel channel);
    void onTuneFailed(Channel channel, IOException e);
    void onTuneStopped(Channel prior);
}
