/*
 * Runs one worker task that owns a DvbConnection. execute opens the connection, then loops: it
 * takes at most one queued Command per pass and, about once a second, reads device status and
 * hands it to registered StatusListeners. Other threads only enqueue or clear commands, register
 * listeners and reset the status timer, so every operation and its callbacks run on the worker. A
 * SocketException or EOFException ends the task with an exception unless the worker is already
 * interrupted, in which case the loop just stops. startShutdownThread cancels the task, sends a
 * device reset and starts a 15 second watchdog, which the finally block interrupts.
 */
package info.welbedor.aerialtv.dvbservice;

import info.welbedor.aerialtv.dvbservice.commands.CapabilitiesCommand;
import info.welbedor.aerialtv.dvbservice.commands.DeviceIoException;
import info.welbedor.aerialtv.dvbservice.commands.ResetCommand;
import info.welbedor.aerialtv.dvbservice.commands.StatusCommand;
import info.welbedor.aerialtv.stream.TsReader;
import info.welbedor.aerialtv.tools.ManagedTask;
import info.welbedor.common.Log;

import lombok.SneakyThrows;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Owns the DvbConnection and runs queued device commands one at a time on its own thread. It also
 * polls status about once a second for registered status listeners.
 */
class ControllerThread extends ManagedTask {
    private static final String LOG_TAG = ControllerThread.class.getSimpleName();

    private final DvbConnection connection;
    /**
     * Unbounded FIFO queue. enqueue fills it from any thread and only execute drains it, one
     * command per loop pass.
     */
    private final BlockingQueue<Command> commandQueue = new LinkedBlockingQueue<>();
    /**
     * Guarded by synchronizing on the list itself, so registration from other threads cannot race
     * the iteration in notifyListeners.
     */
    private final ArrayList<StatusListener> listeners = new ArrayList<>();

    /**
     * Wall-clock time in ms after which the loop next reads status. It is volatile because
     * resetStatusTimer writes it from other threads, and a value of 0 makes the next pass read
     * status at once.
     */
    private volatile long nextStatusTime = 0;

    /**
     * Null until startShutdownThread runs.
     */
    private Thread shutdownThread;

    ControllerThread(DvbConnection connection) {
        this.connection = connection;
    }

    @Override
    protected void onStop() {
        // Cancels the stream reader before closing the sockets, in the same order the finally
        // block in execute uses.
        connection.getProcessor().cancel();
        connection.closeAll();
    }

    /**
     * Maps device-loss errors to DeviceIoException: any EOFException, or a SocketException whose
     * message contains "broken pipe" in any letter case, such as "Broken pipe (Write failed)".
     * Every other exception, including other SocketExceptions, comes back unchanged.
     */
    private IOException translateException(IOException e) {
        final String message = e.getMessage();
        if (
                (e instanceof EOFException) ||
                        (e instanceof SocketException && message.toLowerCase().contains("broken pipe"))) {
            return new DeviceIoException();
        } else {
            return e;
        }
    }

    @Override
    @SneakyThrows
    protected void execute() {
        setThreadName(ControllerThread.class.getSimpleName());

        try {
            // Opening starts the stream reader and reads capabilities. If it throws, the loop
            // never runs, but the finally block still cleans up.
            connection.open(this);
            Log.debug(LOG_TAG, "Opened " + connection.getDeviceName() + " with capabilities " + connection.getStatus());

            while (!isInterrupted()) {
                // The 100 ms timeout bounds the wait on an empty queue, so interruption and the
                // status timer are still checked about ten times a second.
                final Command currentCommand = commandQueue.poll(100, TimeUnit.MILLISECONDS);
                if(currentCommand != null) {
                    try {
                        // The result is delivered on this thread right after the operation
                        // returns. A callback that blocks holds up every later command and the
                        // status read.
                        currentCommand.onResult(currentCommand.operation.execute(connection));
                    } catch (SocketException |EOFException e) {
                        // If the worker is not interrupted, the socket failed on its own: the
                        // command receives the translated error, which is then rethrown out of
                        // execute to end the task.
                        if (!isInterrupted()) {
                            Log.error(LOG_TAG, "Caught exception but controller is not closing down");
                            final IOException translatedException = translateException(e);
                            currentCommand.onError(translatedException);
                            throw translatedException;
                        } else {
                            Log.warn(LOG_TAG, "Caught exception during controller closing down");
                            // scheduled death
                            currentCommand.onError(e);
                            break;
                        }
                    } catch (IOException e) {
                        // Any other IOException, such as a read timeout on the control socket,
                        // fails only this command, and the loop goes on.
                        currentCommand.onError(e);
                    }
                }

                // Example: at 5000 ms with nextStatusTime 4900, status is read and the next read
                // is due after 6000 ms. Because commands run first in each pass, a long command
                // delays the status read.
                final long currentTime = System.currentTimeMillis();
                if (currentTime > nextStatusTime) {
                    nextStatusTime = currentTime + 1000;

                    try {
                        // Only SocketException and EOFException are caught here. Any other
                        // IOException from the status read leaves execute through the finally
                        // block.
                        notifyListeners(StatusCommand.getStatus(connection));
                    } catch (SocketException | EOFException e) {
                        if (!isInterrupted()) {
                            Log.error(LOG_TAG, "Caught exception getting status but controller is not closing down");
                            throw translateException(e);
                        } else {
                            Log.warn(LOG_TAG, "Caught exception getting status during controller closing down");
                            // supposed to die, so no point in bothering the listener
                            break;
                        }
                    }
                }
            }
        } finally {
            // Always stops the stream reader before closing the connection under it, so its
            // failed read counts as a stop and not an error, and interrupts the watchdog out of
            // its 15 s sleep, so it returns without throwing.
            if (connection.getProcessor() != null) connection.getProcessor().cancel();
            connection.closeAll();
            if(shutdownThread != null) shutdownThread.interrupt();
            Log.debug(LOG_TAG, "Finished");
        }
    }

    /**
     * Drops commands still waiting. A command already running finishes, and dropped commands never
     * get onResult or onError.
     */
    void clearCommands() {
        commandQueue.clear();
    }

    void enqueue(Command c) {
        commandQueue.add(c);
    }

    /**
     * Makes the next loop pass read status instead of waiting out the one-second interval.
     */
    void resetStatusTimer() {
        nextStatusTime = 0;
    }

    CapabilitiesCommand.Capabilities getStatus() {
        return connection.getStatus();
    }

    TsReader getProcessor() {
        return connection.getProcessor();
    }

    /**
     * Runs on a new thread so the caller is not blocked by the reset or the 15 s wait.
     */
    void startShutdownThread() {
        shutdownThread = new Thread() {
            @Override
            public void run() {
                // cancel and isRunning resolve to the enclosing ControllerThread, since Thread
                // declares neither.
                cancel();

                // Give the thread an opportunity to quit gracefully
                try {
                    Log.debug(LOG_TAG, "Sending exit command");
                    // If the reset fails, the error is only logged and the watchdog still waits.
                    ResetCommand.reset(connection);
                } catch (IOException e) {
                    Log.exception(e);
                }

                // Give the thread 15 seconds to live
                try {
                    Thread.sleep(15000);
                    // If the worker is still running after 15 s, the RuntimeException ends this
                    // watchdog thread, not the worker.
                    if(isRunning()) {
                        throw new RuntimeException("DvbController is frozen.");
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
        };
        shutdownThread.start();
    }

    /**
     * Runs on the worker with the listener lock held. A listener that blocks delays the loop and
     * any thread adding or removing listeners, and every listener receives the same status object.
     */
    private void notifyListeners(StatusCommand.Status status) {
        synchronized (listeners) {
            // Every listener gets the same count of stream bytes read so far.
            final long bytesRead = getProcessor().getBytesRead();
            for(StatusListener s : listeners) {
                s.onStatus(status, bytesRead);
            }
        }
    }

    void addListener(StatusListener s) {
        synchronized (listeners) {
            listeners.add(s);
        }
    }

    void removeListener(StatusListener s) {
        synchronized (listeners) {
            listeners.remove(s);
        }
    }

    void clearListeners() {
        synchronized (listeners) {
            listeners.clear();
        }
    }


    /**
     * Pairs a device operation with callbacks. Subclasses override onResult or onError, whose
     * defaults do nothing, and both run on the worker thread.
     */
    static class Command<T> {
        private final info.welbedor.aerialtv.dvbservice.commands.Command<T> operation;

        Command(info.welbedor.aerialtv.dvbservice.commands.Command<T> operation) {
            this.operation = operation;
        }

        protected void onResult(T result) {}

        protected void onError(IOException e) {}
    }
}
