/*
 * Runs a channel search over a list of muxes, one at a time. startScan builds a MuxIterator and
 * calls tuneNext, which streams the next mux and, once signal is found, hands it to scanMux. The
 * ChannelFinder's result is merged into channels and then calls tuneNext again, so callbacks drive
 * the scan until the list runs out. The scanning flag is checked under the controller lock before
 * each step, so a scan cleared by release stops at the next step.
 */
package info.welbedor.aerialtv.dvbservice;

import android.content.Context;

import info.welbedor.aerialtv.channel.Channel;
import info.welbedor.aerialtv.channel.ChannelException;
import info.welbedor.aerialtv.channel.Mux;
import info.welbedor.aerialtv.channel.NetworkInfo;
import info.welbedor.aerialtv.channel.Service;
import info.welbedor.aerialtv.dvbservice.commands.CapabilitiesCommand;
import info.welbedor.aerialtv.tools.DelayedRunner;
import info.welbedor.common.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Scans a list of muxes one after another and collects channels across all of them. Each mux gets
 * a fresh ChannelFinder and SignalTimeout, and the scan ends when the list runs out.
 */
public class ScanMode extends DvbMode {
    private static final String TAG = ScanMode.class.getSimpleName();

    /**
     * The constructor is private, so this is the only way to build a ScanMode; create always goes
     * through createTuningMode.
     */
    public static final ModeFactory<ScanMode> FACTORY = new ModeFactory<ScanMode>() {
        @Override
        ScanMode create(Context context, ModeApi controller) {
            return  createTuningMode(context, controller);
        }

        ScanMode createTuningMode(Context context, ModeApi controller) {
            Log.debug(TAG, "Creating tuning mode");
            return new ScanMode(controller);
        }

        @Override
        Class<ScanMode> getModeClass() {
            return ScanMode.class;
        }
    };

    private static class MuxIterator implements Iterator<Mux> {
        private int index = 0;
        private final List<Mux> muxes;

        private MuxIterator(List<Mux> muxes) {
            this.muxes = muxes;
        }

        @Override
        public boolean hasNext() {
            return index < muxes.size();
        }

        @Override
        public Mux next() {
            return nextMux();
        }

        public Mux nextMux() {
            // Post-increment returns the mux at the old index and leaves index equal to the number
            // of muxes handed out, which getProgress relies on.
            return muxes.get(index++);
        }

        /**
         * Call only after nextMux, because index has already moved on. With 4 muxes the first
         * reports 25 and the last 100. This is never reached for an empty list, since hasNext is
         * false.
         */
        private int getProgress() {
            return (index * 100) / muxes.size();
        }
    }

    /**
     * Every list passed in is a new ArrayList copied from channels, so a listener may keep or
     * change it. onMuxChanged and onScanComplete run while the controller lock is held.
     */
    public interface TuningListener {
        void onMuxChanged(Mux currentMux, int progress);
        void onChannelsUpdated(ArrayList<Channel> channels);
        void onScanComplete(ArrayList<Channel> channels);
    }

    private ScanMode(ModeApi controller) {
        super(controller);
    }

    private final DelayedRunner handler = new DelayedRunner();

    private TuningListener listener;
    /**
     * Null between muxes. It is replaced under the controller lock, but timeoutTask reads it
     * without the lock.
     */
    private ChannelFinder channelFinder;
    /**
     * Volatile because isScanning and timeoutTask read it without holding the controller lock.
     */
    private volatile boolean scanning;
    private MuxIterator muxIterator;
    /**
     * Distinct channels found so far, re-sorted after each mux that has results. release empties
     * it but startScan does not, so a second scan adds to the first one's list.
     */
    private final ArrayList<Channel> channels = new ArrayList<>();
    /**
     * Keys are serviceId << 16 | transportStreamId, so a service seen on several muxes is kept
     * once.
     */
    private final Set<Integer> seenChannelKeys = new HashSet<>();
    /**
     * One instance is handed to every ChannelFinder this mode creates, so it lasts across muxes
     * and release does not clear it.
     */
    private final NetworkInfo networkInfo = new NetworkInfo();

    /**
     * Clears scanning after stopping the finder, so a late startStream callback finds scanning
     * false and neither tunes again nor starts a finder.
     */
    @Override
    void release() {
        stopChannelFinder();
        handler.shutdown();
        channelFinder = null;
        scanning = false;
        muxIterator = null;
        listener = null;
        channels.clear();
        seenChannelKeys.clear();
    }

    /**
     * Replays the channels found so far to a listener attached mid-scan. The listener must be
     * non-null whenever channels exist.
     */
    public void setListener(TuningListener listener) {
        this.listener = listener;
        if (!channels.isEmpty()) {
            listener.onChannelsUpdated(new ArrayList<>(channels));
        }
    }

    /**
     * An empty list goes straight to onScanComplete with no channels.
     */
    public void startScan(List<Mux> muxList) {
        scanning = true;
        // Progress restarts for the new list, while channels and seenChannelKeys keep what earlier
        // scans found.
        muxIterator = new MuxIterator(muxList);
        tuneNext();
    }

    public CapabilitiesCommand.Capabilities getStatus() {
        return controller.getStatus();
    }

    /**
     * The field is nulled after stop, so timeoutTask finds nothing to force while the next mux is
     * tuning.
     */
    private void stopChannelFinder() {
        if (channelFinder != null) {
            channelFinder.stop();
            channelFinder = null;
        }
    }

    /**
     * Holds the controller lock so moving to the next mux cannot interleave with scanMux. The
     * previous finder is stopped first so the old mux stops feeding results.
     */
    private void tuneNext() {
        synchronized (controller) {
            stopChannelFinder();
            if (scanning) {
                if (muxIterator.hasNext()) {
                    final Mux mux = muxIterator.nextMux();

                    if (listener != null) {
                        // With 3 muxes progress reads 33, 66 and 100. It is reported before
                        // tuning, so 100 means the last mux has started, not finished.
                        listener.onMuxChanged(mux, muxIterator.getProgress());
                    }
                    controller.stopProcessing();

                    // Used for logging purposes
                    final long startTime = System.currentTimeMillis();

                    controller.verifyNoProcessors();
                    // Both callbacks lead back to tuneNext: onError calls it directly, and
                    // onComplete reaches it through the finder's result.
                    controller.startStream(mux, 1000, 8000, new CompletionCallback() {
                        @Override
                        public void onError(IOException cause) {
                            // A failed tune skips this mux, and the pending timeout is cancelled
                            // before moving on.
                            handler.cancel(timeoutTask);
                            // ChannelException causes skip the mux quietly; any other IOException
                            // is logged with its stack trace first.
                            if (!(cause instanceof ChannelException)) {
                                Log.exception(cause);
                            }
                            tuneNext();
                        }

                        @Override
                        public void onComplete() {
                            handler.cancel(timeoutTask);
                            // For example, 2340 ms gives "2.34 s". Locale.UK keeps a decimal point
                            // whatever the device locale.
                            final String durationString = String.format(Locale.UK,"%.2f s", (System.currentTimeMillis() - startTime) / 1000d);
                            Log.debug(TAG, "Found signal on " + mux + " in " + durationString);
                            // A fresh watchdog per mux restarts the 45 s budget. The first check
                            // schedules the timeout before any table arrives, so a mux with signal
                            // but no tables is still bounded.
                            Watchdog watchdog = new SignalTimeout();
                            watchdog.check();
                            scanMux(mux, watchdog);
                        }
                    });
                } else {
                    // no more muxes to scan
                    handler.cancel(timeoutTask);
                    if (scanning) {
                        scanning = false;
                        // An empty list reaches this branch on the first call, so completion is
                        // reported synchronously inside startScan.
                        if (listener != null) listener.onScanComplete(new ArrayList<>(channels));
                    }
                }
            }
        }
    }

    /**
     * Forces the current finder to publish what it has. Its listener then calls tuneNext, which
     * skips the mux. This does nothing before scanMux has created a finder, or if the finder has
     * already published.
     */
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // Read once: tuneNext may clear the field on another thread.
            final ChannelFinder finder = channelFinder;
            if (scanning && finder != null) {
                Log.warn(TAG, "Tuning took too long. Skipping current mux.");
                finder.forcePublish();
            }
        }
    };

    /**
     * While under 45 s since the signal was found, each check postpones the timeout to 14 s after
     * the latest progress. Past 45 s it calls cancelOrRun instead of postponing again.
     */
    private class SignalTimeout implements Watchdog {
        private boolean active = true;
        /**
         * Taken at construction, which onComplete does right after the signal is found, so the 45
         * s budget excludes the time spent tuning.
         */
        private final long startTime = System.currentTimeMillis();
        @Override
        public void check() {
            if (active) {
                // For example, a check 50 s after construction takes this branch; one at 30 s
                // reschedules the timeout for 44 s.
                if (System.currentTimeMillis() > (startTime + 45000)) { // more than 45 s since the signal was found
                    handler.cancelOrRun(timeoutTask, true);
                } else {
                    handler.schedule(timeoutTask, 14*1000);
                }
            }
        }
    }

    /**
     * The scanning check under the lock keeps a scan released during tuning from getting a finder.
     * After the first check, further checks can only come from the finder, which receives the
     * watchdog here.
     */
    private void scanMux(final Mux mux, Watchdog watchdog) {
        synchronized (controller) {
            if (scanning) {
                channelFinder = new ChannelFinder(mux, controller, watchdog, networkInfo, new ChannelFinder.ChannelListener() {
                    @Override
                    public void onChannelsReady(ArrayList<Channel> newChannels) {
                        // An empty result sends no update to the listener. In every case the
                        // tuneNext that follows also stops this same finder from inside its own
                        // callback.
                        if (newChannels == null || newChannels.isEmpty()) {
                            Log.warn(TAG, "Couldn't find any channels on mux " + mux);
                        } else {
                            for (Channel channel : newChannels) {
                                Service service = channel.service;
                                // Example: serviceId 0x1234 on transport stream 0x0005 gives
                                // 0x12340005. Both ids are 16-bit in DVB, so keys only collide for
                                // identical pairs.
                                int fullServiceId = (service.getServiceId() << 16) | service.getTransportStreamId();
                                // The first mux to report a service wins; later copies from other
                                // muxes are dropped, not merged.
                                if (!seenChannelKeys.contains(fullServiceId)) {
                                    seenChannelKeys.add(fullServiceId);
                                    channels.add(channel);
                                } else {
                                    Log.debug(TAG, "Already seen " + channel);
                                }
                            }

                            // Re-sorted after every mux so each update delivers channels in
                            // COMPARATOR order.
                            Collections.sort(channels, Channel.COMPARATOR);
                            if (listener != null) listener.onChannelsUpdated(new ArrayList<>(channels));
                        }
                        // Any result, including null or empty, moves the scan on.
                        tuneNext();
                    }
                });
            }
        }
    }

    /**
     * False once the list is used up or release has run. It reads the volatile flag without the
     * lock.
     */
    public boolean isScanning() {
        return scanning;
    }
}
