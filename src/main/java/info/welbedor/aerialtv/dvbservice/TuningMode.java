/*
 * A DVB mode that tunes a channel and feeds its transport stream to a VLC player. startTuning
 * pauses deviceManager and asks the inherited controller to stream the channel's mux. On success,
 * TuningCallback.tune installs a PID map that sends the channel's required PIDs into the pipe read
 * by the player and PID 18 into the event parser, then hands the channel to the player. Player
 * outcomes come back through TuningCallback, which informs the listeners and pauses or resumes
 * deviceManager. Every controller call is made while holding the controller's lock.
 */
package info.welbedor.aerialtv.dvbservice;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import info.welbedor.aerialtv.channel.Channel;
import info.welbedor.aerialtv.channel.ChannelException;
import info.welbedor.aerialtv.channel.Pid;
import info.welbedor.aerialtv.channel.ScanCallbacks;
import info.welbedor.aerialtv.channel.TuneCallbacks;
import info.welbedor.aerialtv.epg.EpgCollector;
import info.welbedor.aerialtv.driver.BackoffController;
import info.welbedor.aerialtv.stream.PidMap;
import info.welbedor.aerialtv.transport.EventParser;
import info.welbedor.aerialtv.transport.PipeBuffer;
import info.welbedor.common.Log;

public class TuningMode extends DvbMode {
    private static final String TAG = TuningMode.class.getSimpleName();

    /**
     * Factory through which modes are built: creation logs and calls the private constructor, and
     * getModeClass reports the concrete class.
     */
    public static final ModeFactory<TuningMode> FACTORY = new ModeFactory<TuningMode>() {
        @Override
        TuningMode create(Context ctx, ModeApi api) {
            return createTuningMode(ctx, api);
        }

        TuningMode createTuningMode(Context ctx, ModeApi api) {
            Log.debug(TAG, "Creating tuning mode");
            return new TuningMode(ctx, api);
        }

        @Override
        Class<TuningMode> getModeClass() {
            return TuningMode.class;
        }
    };

    private final BackoffController deviceManager;
    private final VlcPlayer player;
    private final TuningCallback playerCallback = new TuningCallback();
    private final PipeBuffer pipeBuffer = new PipeBuffer();
    private final EpgCollector epgCollector;
    private final EventParser tableCache;

    /**
     * Listeners get tune results and are asked for track choices from here, and are also
     * registered with deviceManager; addListener and removeListener keep both places in step.
     */
    private final LinkedList<TuneCallbacks> listeners = new LinkedList<>();

    private TuningMode(Context ctx, ModeApi api) {
        super(api);
        // The player reads from the pipe's file descriptor, so what the PID map writes into
        // pipeBuffer is what VLC decodes.
        player = new VlcPlayer(ctx, pipeBuffer.getFileDescriptor(), playerCallback);
        deviceManager = new BackoffController(ctx);
        deviceManager.addListener(trialListener);
        epgCollector = new EpgCollector(ctx);
        // The event parser passes its output to the EPG collector; in tune it is the sink for PID
        // 18.
        tableCache = new EventParser(epgCollector);
    }

    /**
     * When the trial runs out the stream is released and the player stopped. The controller
     * repeats this whenever playback resumes, until the app is purchased.
     */
    private final BackoffController.Listener trialListener = new BackoffController.Listener() {
        @Override
        public void onTrialTick(int secondsLeft) {}

        @Override
        public void onTrialExpired() {
            // Streams are released under the controller lock like every other controller call,
            // while the player is stopped outside it.
            synchronized (controller) {
                controller.releaseStreams(pipeBuffer, tableCache);
            }
            player.stopPlayback();
        }
    };

    public void addListener(ScanCallbacks listener) {
        listeners.add(listener);
        deviceManager.addListener(listener);
    }

    public void removeListener(ScanCallbacks listener) {
        listeners.remove(listener);
        deviceManager.removeListener(listener);
    }

    @Override
    void release() {
        // Monitoring stops first and the controller stops writing to the pipe and parser before
        // the EPG collector, the pipe and finally the player are closed, so nothing is routed into
        // a closed pipe.
        deviceManager.stop();

        synchronized (controller) {
            controller.releaseStreams(pipeBuffer, tableCache);
        }

        epgCollector.shutdown();
        pipeBuffer.close();
        player.release();
    }

    public void attachPlayer(SurfaceView videoView, SurfaceView subtitleView, View container) {
        player.attach(videoView, subtitleView, container);
    }

    public void detachPlayer() {
        player.detach();
    }

    public boolean isTunerActive() {
        return deviceManager.isBelowThreshold();
    }

    public int getSignalLevel() {
        return deviceManager.getLevel();
    }

    public void startTuning(final Channel channel) {
        synchronized (controller) {
            deviceManager.pause();
            // Any earlier processing is stopped before the new mux is requested; the result
            // arrives through the callback, failure going to onTuneFailed and success to tune.
            controller.stopProcessing();

            controller.startStream(channel.mux, 5000, 15000, new CompletionCallback() {
                @Override
                public void onError(IOException error) {
                    playerCallback.onTuneFailed(channel, error);
                }

                @Override
                public void onComplete() {
                    playerCallback.tune(channel);
                }
            });
        }
    }

    private class TuningCallback implements VlcPlayer.PlayerCallback {
        /**
         * Channel of the last successful PID map, reported with every player event; it is null
         * before the first tune and after a failure, and listeners then receive null.
         */
        private Channel currentConfig = null;

        private void tune(final Channel config) {
            synchronized (controller) {
                // Only PIDs that pass isRequiredType go to the pipe; PID 18 goes separately to
                // tableCache.
                List<Integer> tunePids = getPidList(config);

                controller.applyPidMap(PidMap.of(tunePids, pipeBuffer)
                        .with(Collections.singletonList(18), tableCache), new CompletionCallback() {

                    @Override
                    public void onError(IOException ex) {
                        playerCallback.onTuneFailed(config, ex);
                    }

                    @Override
                    public void onComplete() {
                        // The channel is recorded before the player restarts with it, so the
                        // player events that follow report this channel.
                        currentConfig = config;
                        player.setConfig(config);
                        deviceManager.pause();
                    }
                });
            }
        }

        /**
         * Shared by a failed mux start and a failed PID map: streams are released, playback stops
         * and each listener gets the exception.
         */
        private void onTuneFailed(Channel config, IOException ex) {
            synchronized (controller) {
                controller.releaseStreams(pipeBuffer, tableCache);
            }

            currentConfig = null;
            player.stopPlayback();

            for (TuneCallbacks listener : listeners)
                listener.onTuneFailed(config, ex);

            deviceManager.pause();
        }

        @Override
        public void onPlaying() {
            // The player calls this only when it has audio, video and a ready video output; it is
            // the one outcome that resumes deviceManager, and every other outcome pauses it.
            for (TuneCallbacks listener : listeners)
                listener.onTvTuned(currentConfig);

            deviceManager.resume();
        }

        @Override
        public void onStopped() {
            // The player calls this when only audio was found, and listeners are told a radio
            // channel is tuned.
            for (TuneCallbacks listener : listeners)
                listener.onRadioTuned(currentConfig);

            deviceManager.pause();
        }

        @Override
        public void onGiveUp() {
            // Reached when the player has used up its restarts; with no underlying cause,
            // listeners get a new ChannelException.
            for (TuneCallbacks listener : listeners)
                listener.onTuneFailed(currentConfig, new ChannelException());

            deviceManager.pause();
        }

        @Override
        public TrackInfo chooseSubtitleTrack(List<TrackInfo> availableSubtitleTracks) {
            TrackInfo chosen = null;

            // A listener returns null to abstain. All others must return the very same object
            // (compared by reference), or the IllegalStateException aborts the choice. If all
            // abstain, null is returned and the player keeps its own track; the list itself may be
            // null when VLC lists no subtitles.
            for (TuneCallbacks listener : listeners) {
                TrackInfo selected = listener.chooseSubtitle(currentConfig, availableSubtitleTracks);
                if (selected == null) continue;

                if (chosen == null) chosen = selected;

                if (selected != chosen)
                    throw new IllegalStateException("Callbacks ask for conflicting subtitle tracks!");
            }

            return chosen;
        }

        @Override
        public TrackInfo chooseAudioTrack(List<TrackInfo> availableAudioTracks) {
            TrackInfo chosen = null;

            // Same rule as for subtitles: abstentions are skipped and differing choices throw.
            for (TuneCallbacks listener : listeners) {
                TrackInfo selected = listener.chooseAudio(currentConfig, availableAudioTracks);
                if (selected == null) continue;

                if (chosen == null) chosen = selected;

                if (selected != chosen)
                    throw new IllegalStateException("Callbacks ask for conflicting audio tracks!");
            }

            return chosen;
        }
    }

    private static ArrayList<Integer> getPidList(Channel channel) {
        ArrayList<Integer> tunePids = new ArrayList<>();
        for (Pid p : channel.pids) {
            if (!isRequiredType(p.type)) continue;

            tunePids.add(p.pid);
        }

        return tunePids;
    }

    /**
     * Keeps PCR, PAT, SDT and PMET entries plus any audio or video PID; every other type stays out
     * of the PID map.
     */
    private static boolean isRequiredType(Pid.PidType type) {
        switch (type) {
            case PCR_PID:
            case PAT_PID:
            case SDT_PID:
            case PMET_PID:
                return true;
            default:
                return type.isAudio() || type.isVideo();
        }
    }
}
