package info.welbedor.aerialtv.tools;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Utility class that executes {@link Runnable} after a delay.
 *
 * The delays are not precise. The {@link Runnable} may trigger up to 10ms before the delay has elapsed, or later.
 */
public class DelayedRunner {

    private final Object lock = new Object();
    /**
     * scheduled and runTimes mirror each other, so each runnable has at most one pending time.
     * Both are only touched while holding lock.
     */
    private final SortedMap<Long, Runnable> scheduled = new TreeMap<>();
    private final Map<Runnable, Long> runTimes = new HashMap<>();

    private final Thread worker = new Thread() {
        @Override
        public void run() {
            // A toWait of zero or less waits until notified, unless something is already
            // pending (scheduled before this thread first took the lock). wait(0) would also
            // block indefinitely, which is why overdue entries use 1ms waits instead.
            long toWait = -1; //Initially wait for notify rather than timeout
            while (!isInterrupted()) {
                Runnable r;
                synchronized (lock) {
                    try {
                        if (toWait <= 0) {
                            if (nextTime() == null) lock.wait();
                        } else {
                            lock.wait(toWait);
                        }
                    } catch (InterruptedException e) {
                        return;
                    }

                    // The times are re-read after every wake-up, so spurious wake-ups are
                    // harmless.
                    Long time = nextTime();
                    if (time == null) {
                        toWait = -1;
                        r = null;
                    } else {
                        long now = System.currentTimeMillis();
                        // Runnables fire up to 10ms early. Example: one due at 1000 runs at any
                        // now above 990.
                        if (now > time - 10) {
                            r = scheduled.get(time);

                            scheduled.remove(time);
                            runTimes.remove(r);

                            Long next = nextTime();
                            if (next == null)
                                toWait = -1;
                            else if (next > now)
                                toWait = next - now;
                            else
                                toWait = 1;
                        } else if (time > now) {
                            r = null;
                            toWait = time - now;
                        } else {
                            r = null;
                            toWait = 1;
                        }
                    }
                }

                // Runs outside the lock, so a runnable may call schedule or cancel.
                if (r != null) r.run();
            }
        }
    };

    public DelayedRunner() {
        worker.start();
    }

    /**
     * Rescheduling a runnable replaces its earlier time. The worker is only notified when the new
     * time becomes the earliest, since its current wait covers the rest.
     */
    public void schedule(Runnable runnable, long timeFromNowMs) {
        Long runAt = System.currentTimeMillis() + timeFromNowMs;
        synchronized (lock) {
            Long currentRunAt = runTimes.get(runnable);
            if (currentRunAt != null)
                scheduled.remove(currentRunAt);

            // Times are keys, so a runnable due in the same millisecond as another runs 1ms later.
            while (scheduled.containsKey(runAt)) runAt++;
            scheduled.put(runAt, runnable);
            runTimes.put(runnable, runAt);

            if (runAt.equals(nextTime())) {
                lock.notify();
            }
        }
    }

    public void cancel(Runnable r) {
        cancelOrRun(r, false);
    }

    /**
     * r runs only if it was still pending, on the calling thread while holding the lock.
     */
    public void cancelOrRun(Runnable r, boolean runIfPending) {
        synchronized (lock) {
            Long runAt = runTimes.get(r);
            if (runAt != null) {
                scheduled.remove(runAt);
                runTimes.remove(r);
                if (runIfPending)
                    r.run();
            }
        }
    }

    public void shutdown() {
        synchronized (lock) {
            scheduled.clear();
            runTimes.clear();
        }
        // The interrupt ends the worker's wait and makes it return. Pending runnables were already
        // cleared and never run.
        worker.interrupt();
        try {
            worker.join();
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Returns null when nothing is pending.
     */
    private Long nextTime() {
        Long next;
        try {
            next = scheduled.firstKey();
        } catch (NoSuchElementException e) {
            next = null;
        }
        return next;
    }
}
