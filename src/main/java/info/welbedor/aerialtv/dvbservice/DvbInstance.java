/*
 * Gives callers one active DvbMode at a time over a shared ControllerThread. enterMode and
 * exitMode are synchronized on the instance. Entering a different mode class first leaves the
 * current mode, and each new mode gets its own ModeCallbacks object through which it reaches the
 * controller. Leaving a mode releases it, invalidates its callbacks so later calls are ignored,
 * and removes any stream processors it left behind. stop marks the instance stopped and starts the
 * controller's shutdown watchdog.
 */
package info.welbedor.aerialtv.dvbservice;

import android.content.Context;
import android.util.Pair;

import info.welbedor.aerialtv.channel.ChannelException;
import info.welbedor.aerialtv.channel.Mux;
import info.welbedor.aerialtv.dvbservice.commands.CapabilitiesCommand;
import info.welbedor.aerialtv.dvbservice.commands.SetPidsCommand;
import info.welbedor.aerialtv.dvbservice.commands.tuning.LockWaiter;
import info.welbedor.aerialtv.stream.PidMap;
import info.welbedor.aerialtv.transport.PacketSink;
import info.welbedor.common.Log;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Controls the DVB device through a {@link ControllerThread}.
 * At most one {@link DvbMode} is active at a time.
 */
public class DvbInstance implements Closeable {
    private static final String LOG_TAG = DvbInstance.class.getSimpleName();
    private final Context context;

    private final ControllerThread thread;

    /**
     * The active mode with its callbacks, or null when no mode is active. It is volatile because
     * stop and close read it without the instance lock.
     */
    private volatile Pair<DvbMode,ModeCallbacks> modePair;
    private volatile boolean stopped = false;

    DvbInstance(Context context, ControllerThread thread) {
        this.context = context;
        this.thread = thread;
    }

    /**
     * Example: with mode class A active, asking for A returns the same object unchanged. Asking
     * for class B releases A and creates a fresh B with new callbacks.
     */
    public synchronized <T extends DvbMode> T enterMode(DvbMode.ModeFactory<T> factory) {
        if(!isAlive()) {
            throw new IllegalStateException("DvbController is not alive");
        }

        final T newMode;
        if(modePair != null && factory.getModeClass().equals(modePair.first.getClass())) {
            newMode = factory.getModeClass().cast(modePair.first);
        } else {
            if(modePair != null) {
                Log.warn(LOG_TAG,
                        DvbInstance.class.getSimpleName() + " is already in " + modePair.first.getClass().getSimpleName() +
                                " mode. Turning it off and switching to " + factory.getModeClass().getSimpleName());
                leaveMode();
            }

            final ModeCallbacks callback = new ModeCallbacks(thread);
            newMode = factory.create(context, callback);
            modePair = new Pair<>((DvbMode)newMode, callback);
        }

        return newMode;
    }

    public synchronized void exitMode(DvbMode mode) {
        // A null mode, or no active mode, is an argument error. A mode other than the active one
        // is a state error, so an old mode cannot tear down its replacement.
        if(mode == null || modePair == null) throw new IllegalArgumentException();

        if(!mode.equals(modePair.first)) {
            throw new IllegalStateException(
                    "Supplied mode " + mode.getClass().getSimpleName() + " is no longer active. " +
                    "The app is in a bad state.");
        }

        leaveMode();
    }

    /**
     * Not synchronized, so it can run while enterMode or exitMode holds the instance lock. The
     * shutdown watchdog starts even when no mode was active.
     */
    public void stop() {
        stopped = true;
        if(modePair != null) {
            leaveMode();
        }
        thread.startShutdownThread();
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean isAlive() {
        // Alive means the controller task is still running, not that a mode is active.
        return thread.isRunning();
    }

    /**
     * Holds the callbacks' lock, the same one DvbMode takes around listener changes, so release
     * and invalidation cannot interleave with them.
     */
    private void leaveMode() {
        if(modePair != null && modePair.second != null && modePair.first != null) {
            synchronized (modePair.second) {
                modePair.first.release();
                modePair.second.invalidate();
                // Any processors still attached to the reader after release are removed here, so
                // the next mode starts with none.
                if (thread.getProcessor().getProcessorCount() != 0) {
                    Log.warn(LOG_TAG, "Mode " + modePair.first.getClass().getSimpleName() + " left transport stream processors behind. Cleaning up.");
                    thread.getProcessor().clearProcessors();
                }
                modePair = null;
            }
        }
    }

    @Override
    public void close() {
        // Only leaves the mode. Unlike stop, it neither marks the instance stopped nor starts the
        // shutdown watchdog.
        if(modePair != null) leaveMode();
    }

    /**
     * Sits between one mode and the controller. Every guarded method checks the closed flag first,
     * so a released mode cannot send commands or change listeners.
     */
    private final static class ModeCallbacks implements DvbMode.ModeApi {
        private final ControllerThread thread;
        private volatile boolean closed;

        private ModeCallbacks(ControllerThread thread) {
            this.thread = thread;
            this.closed = false;
        }

        /**
         * After this, every guarded call logs a warning and does nothing. Only getStatus and
         * getBytesRead still reach the controller.
         */
        private void invalidate() {
            // Clears all controller listeners, including any that were not added through this
            // object.
            thread.clearListeners();
            closed = true;
        }

        @Override
        public void releaseStreams(PacketSink... processors) {
            // Detaches the given sinks from the stream reader.
            if(checkValid()) thread.getProcessor().removeProcessors(Arrays.asList(processors));
        }

        @Override
        public void applyPidMap(final PidMap pidMap, final DvbMode.CompletionCallback callback) {
            if(!checkValid()) return;

            // Processing stays paused from before the new map is applied until the device has the
            // matching pids. If the map yields no pids, it resumes at once.
            thread.getProcessor().setPaused(true); // pause processing

            thread.getProcessor().applyPidMap(pidMap);

            final List<Integer> pids = thread.getProcessor().getPids();
            if (pids.isEmpty()) {
                thread.getProcessor().setPaused(false);
                callback.onComplete();
            } else {
                // turn on pids
                thread.enqueue(new ControllerThread.Command<Void>(new SetPidsCommand(pids)) {

                    @Override
                    protected void onResult(Void result) {
                        thread.getProcessor().setPaused(false);
                        callback.onComplete();
                    }

                    @Override
                    protected void onError(IOException e) {
                        thread.getProcessor().setPaused(false);
                        callback.onError(e);
                    }
                });
            }
        }

        @Override
        public void startStream(final Mux mux, final int lockWaitMs, final int waitForSignalMs, final DvbMode.CompletionCallback callback) {
            if(checkValid()) {
                // Tuning runs as a queued command, so it waits behind any earlier commands.
                thread.enqueue(new ControllerThread.Command<Void>(new LockWaiter(mux, lockWaitMs, waitForSignalMs)) {
                    @Override
                    protected void onError(IOException e) {
                        callback.onError(e);
                        // After success or a ChannelException, the status timer resets so
                        // listeners get fresh status on the next loop pass. Other errors leave the
                        // timer as it is.
                        if (e instanceof ChannelException) {
                            thread.resetStatusTimer();
                        }
                    }

                    @Override
                    protected void onResult(Void result) {
                        callback.onComplete();
                        thread.resetStatusTimer();
                    }
                });
            }
        }

        @Override
        public void stopProcessing() {
            // Drops queued commands. Callbacks of commands that have not started never fire.
            if(checkValid()) thread.clearCommands();
        }

        @Override
        public CapabilitiesCommand.Capabilities getStatus() {
            // Not guarded by checkValid, so a closed mode can still read capabilities and the byte
            // count.
            return thread.getStatus();
        }

        @Override
        public long getBytesRead() {
            return thread.getProcessor().getBytesRead();
        }

        @Override
        public void addListener(StatusListener callback) {
            if(checkValid()) thread.addListener(callback);
        }

        @Override
        public void removeListener(StatusListener callback) {
            if(checkValid()) thread.removeListener(callback);
        }

        @Override
        public void verifyNoProcessors() {
            // Throws only when the object is valid and processors remain. On a closed object it
            // returns after the warning.
            if(checkValid() && thread.getProcessor().getProcessorCount() != 0) {
                throw new RuntimeException("Expected no processors but there were " + thread.getProcessor().getProcessorCount());
            }
        }

        /**
         * Logs every use after invalidation and returns false in that case.
         */
        private boolean checkValid() {
            if(closed) {
                Log.warn(LOG_TAG, "Attempting to access a closed " + DvbMode.ModeApi.class.getName());
            }
            return !closed;
        }
    }
}
