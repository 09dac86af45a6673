/*
 * Base for device modes. Each mode receives a ModeApi through which it reaches the controller, and
 * a ModeFactory creates it for DvbInstance.enterMode. DvbInstance calls release when the mode is
 * left, after which that ModeApi ignores guarded calls.
 */
package info.welbedor.aerialtv.dvbservice;

import android.content.Context;

import info.welbedor.aerialtv.channel.Mux;
import info.welbedor.aerialtv.dvbservice.commands.CapabilitiesCommand;
import info.welbedor.aerialtv.stream.PidMap;
import info.welbedor.aerialtv.transport.PacketSink;

import java.io.IOException;

public abstract class DvbMode {
    interface ModeApi {
        void releaseStreams(PacketSink... packetSinks);

        void applyPidMap(PidMap pidMap, CompletionCallback callbacks);

        // Waits up to lockWaitMs for lock, then up to waitForSignalMs for sync
        void startStream(Mux mux, int lockWaitMs, int waitForSignalMs, CompletionCallback callback);

        void stopProcessing();

        CapabilitiesCommand.Capabilities getStatus();

        long getBytesRead();

        void addListener(StatusListener callback);
        void removeListener(StatusListener callback);

        void verifyNoProcessors();
    }

    interface CompletionCallback {
        void onComplete();
        void onError(IOException ex);
    }

    /**
     * Ignores both completion and errors, for callers that do not need the outcome.
     */
    public final static CompletionCallback NO_OP_CALLBACK = new CompletionCallback() {
        @Override
        public void onComplete() {}

        @Override
        public void onError(IOException ex) {}
    };

    protected final ModeApi controller;

    DvbMode(ModeApi controller) {
        this.controller = controller;
    }

    public void addListener(StatusListener listener) {
        // When the ModeApi came from DvbInstance, this is the same lock DvbInstance holds while
        // leaving the mode, so listener changes do not overlap release.
        synchronized (controller) {
            controller.addListener(listener);
        }
    }

    public void removeListener(StatusListener listener) {
        synchronized (controller) {
            controller.removeListener(listener);
        }
    }

    /**
     * Called by DvbInstance while leaving the mode, before its ModeApi is invalidated.
     */
    abstract void release();

    public abstract static class ModeFactory<T extends DvbMode> {
        /**
         * The package-private constructor keeps factory subclasses within this package.
         */
        ModeFactory() {}

        abstract T create(Context context, ModeApi controller);
        abstract Class<T> getModeClass();
    }
}
