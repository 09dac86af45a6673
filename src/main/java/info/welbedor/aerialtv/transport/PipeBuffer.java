/*
 * Pushes packets into an OS pipe whose read end is exposed as a file descriptor for another
 * reader. A write blocks once the pipe is full, so each write sets a deadline 100 ms ahead. A
 * background thread polls every 100 ms and, if a write is still pending past its deadline,
 * discards whatever is waiting in the pipe so the writer can proceed. flush drains the pipe too,
 * and close shuts both ends and stops the thread.
 */
package info.welbedor.aerialtv.transport;

import android.os.ParcelFileDescriptor;

import info.welbedor.aerialtv.tools.IoUtils;
import info.welbedor.common.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicLong;

public class PipeBuffer implements PacketSink{
    /**
     * Long.MAX_VALUE means no write is in progress; the current time can never pass it.
     */
    private static final Long NO_DEADLINE = Long.MAX_VALUE;

    private final FileInputStream input;
    private final OutputStream output;
    /**
     * Shared between the writing thread and the resetter thread, hence atomic.
     */
    private final AtomicLong deadline = new AtomicLong(NO_DEADLINE);
    private final Thread resetter = new Thread() {
        @Override
        public void run() {
            setName(PipeBuffer.class.getSimpleName() + " resetter");
            try {
                while (!isInterrupted()) {
                    Thread.sleep(100L);
                    // Example: a write starts at t=1000 ms, so its deadline is 1100; if it is
                    // still blocked when the resetter wakes at 1150, the pipe is drained.
                    if (System.currentTimeMillis() > deadline.get()) {
                        try {
                            drainInput();
                        } catch (IOException e) {
                            Log.exception(e);
                        }
                    }
                }
            } catch (InterruptedException ignored) {}
        }
    };

    public PipeBuffer() {
        try {
            ParcelFileDescriptor[] pfdPipe = ParcelFileDescriptor.createPipe();
            input = new ParcelFileDescriptor.AutoCloseInputStream(pfdPipe[0]);
            output = new ParcelFileDescriptor.AutoCloseOutputStream(pfdPipe[1]);
            // The thread starts in the constructor and polls until interrupted, so each instance
            // needs close to stop it.
            resetter.start();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void write(byte[] packet) throws IOException {
        try {
            deadline.set(System.currentTimeMillis() + 100L);
            output.write(packet);
        } finally {
            // The finally block resets the deadline even when write throws, so a failed write does
            // not trigger later drains.
            deadline.set(NO_DEADLINE);
        }
    }

    public void close() {
        IoUtils.close(output);
        IoUtils.close(input);
        if (resetter.isAlive()) {
            if (!resetter.isInterrupted()) {
                // Interrupting ends the sleep loop; join then waits until the thread has exited.
                resetter.interrupt();
                try {
                    resetter.join();
                } catch (InterruptedException e) {
                    Log.exception(e);
                }
            }
        }
    }

    @Override
    public void flush() {
        try {
            output.flush();
            drainInput();
        } catch (IOException e) {
            Log.exception(e);
        }
    }

    public FileDescriptor getFileDescriptor() {
        try {
            return input.getFD();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void drainInput() throws IOException {
        // available may not report all buffered bytes at once, so the loop repeats until it
        // reports none.
        while(true) {
            int available = input.available();
            if (available <= 0) break;
            input.skip(available);
        }
    }
}
