/*
 * Receives parsed EPG events as an EventParser listener, skips service/event pairs it has already
 * seen, queues the rest and writes them to EventStore in batches on one background thread. The
 * constructor fixes a "now" and a two-day horizon and queues a purge of events that ended before
 * now. flushTask then drains the shared queue into the store, passing the horizon that decides
 * whether stored rows get replaced. shutdown must come last: it queues a final flush, waits up to
 * a second and closes the store.
 */
package info.welbedor.aerialtv.epg;

import android.content.Context;

import com.carrotsearch.hppc.IntHashSet;

import info.welbedor.aerialtv.transport.EventParser;

import java.util.Calendar;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class EpgCollector implements EventParser.EventListener {
    /**
     * Holds one packed int per service/event pair seen so far; entries are only ever added, with
     * room reserved for 15000.
     */
    private final IntHashSet recentKeys = new IntHashSet(15000);
    /**
     * Concurrent because onEvent adds on the caller's thread while flushTask polls on the executor
     * thread.
     */
    private final Queue<EpgEvent> pendingEvents = new ConcurrentLinkedQueue<>();
    private final EventStore store;
    private final ExecutorService executor;
    /**
     * The same task object is submitted for every flush; since saveEvents polls until the queue is
     * empty, events added while a run is in progress may be written by that same run.
     */
    private final Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            store.saveEvents(pendingEvents, horizonCalendar);
        }
    };
    /**
     * Both are set once in the constructor, so the horizon stays at construction time plus two
     * days for the collector's whole life.
     */
    private final Calendar nowCalendar, horizonCalendar;

    /**
     * Holds the earliest time the next flush may be submitted, not the time of the last flush.
     */
    private long lastFlushMillis = 0;

    public EpgCollector(Context context) {
        this.store = new EventStore(context);
        this.executor = Executors.newSingleThreadExecutor();

        nowCalendar = Calendar.getInstance();
        horizonCalendar = Calendar.getInstance();
        horizonCalendar.add(Calendar.DATE, 2);

        // Submitted first to a single-thread executor, so this purge finishes before any flush
        // runs.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                store.deleteEventsBefore(nowCalendar);
            }
        });
    }

    @Override
    public void onEvent(EpgEvent event) {
        // Example: the first event at now = 10000 sees lastFlushMillis 0, submits a flush and sets
        // 12000; events up to 12000 are only queued and wait for a later event or for shutdown.
        long now = System.currentTimeMillis();
        pendingEvents.add(event);

        // flush queued events to the store at most once every 2 seconds
        if (now > lastFlushMillis && pendingEvents.size() > 0) {
            lastFlushMillis = now + 2000;
            executor.submit(flushTask);
        }
    }

    @Override
    public boolean isFiltered(int forServiceId, int eventId) {
        // remembers recently seen pairs so that repeated events are skipped
        int key = (eventId << 16) | forServiceId;
        if (recentKeys.contains(key))
            return true;
        recentKeys.add(key);
        return false;
    }

    public void shutdown() {
        // A last flush writes the events queued since the previous one.
        executor.submit(flushTask);
        executor.shutdown();
        try {
            executor.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Closed after waiting, so a flush still running after the one-second timeout may find the
        // store closed.
        store.close();
    }
}
