/*
 * Stores EpgEvent rows in the SQLite events table through EventDbHelper and reads them back.
 * saveEvents drains a queue in one transaction, deleteEventsBefore prunes events that have ended,
 * queryEvents returns a cursor over one channel's current and later events, and fromCursor maps a
 * row of that cursor back to an EpgEvent. Times come in as Calendars and are truncated to whole
 * epoch seconds before being compared with the stored columns.
 */
package info.welbedor.aerialtv.epg;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import info.welbedor.aerialtv.channel.Channel;
import info.welbedor.aerialtv.channel.Service;

import java.util.Calendar;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

public class EventStore {

    private final EventDbHelper database;

    public EventStore(Context context) {
        database = new EventDbHelper(context);
    }

    void saveEvents(Queue<EpgEvent> events, Calendar horizonCalendar) {
        long horizonEpochSeconds = toEpochSeconds(horizonCalendar);
        SQLiteDatabase db = database.getWritableDatabase();
        EpgEvent event;

        // Reused across iterations; every loop overwrites all twelve keys, so no value carries
        // over from one event to the next.
        ContentValues values = new ContentValues();

        db.beginTransactionNonExclusive();
        // Polls until empty, so events added by other threads while the loop runs are written in
        // this same transaction.
        while ((event = events.poll()) != null) {
            values.put("_id", event.getEventId());
            values.put("serviceId", event.getServiceId());
            values.put("transportStreamId", event.getTransportStreamId());
            values.put("originalNetworkId", event.getOriginalNetworkId());
            values.put("startTimeEpochSeconds", event.getStartTimeEpochSeconds());
            values.put("durationSeconds", event.getDurationSeconds());
            values.put("runningStatus", event.getRunningStatus().name());
            values.put("scrambled", event.isScrambled());
            values.put("langCode", event.getLangCode());
            values.put("eventName", event.getEventName());
            values.put("shortDescription", event.getShortDescription());
            values.put("addedOn", event.getAddedOn());

            // events starting before the horizon overwrite stored rows, later ones never do
            int algo = event.getStartTimeEpochSeconds() < horizonEpochSeconds ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_IGNORE;
            // The conflict is judged on the primary key (_id, serviceId), that is, on the event id
            // and service id.
            db.insertWithOnConflict("events", null, values, algo);
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        // The connection is closed after each batch, and the next getWritableDatabase call opens
        // it again.
        db.close();
    }

    int deleteEventsBefore(Calendar before) {
        SQLiteDatabase db = database.getWritableDatabase();
        // Deletes an event once its end time is at or before the cutoff; for example, start 1000
        // and duration 600 is deleted for a cutoff of 1600 but kept for 1599.
        return db.delete("events", "(startTimeEpochSeconds + durationSeconds) <= " + toEpochSeconds(before), null);
    }

    public Cursor queryEvents(Channel channel, Calendar afterCalendar) {
        SQLiteDatabase db = database.getReadableDatabase();

        long afterSeconds = toEpochSeconds(afterCalendar);

        // The subquery keeps this service's events that end after afterSeconds, groups them by
        // start time and takes the newest addedOn of each group. Joining back on service, start
        // time and addedOn then keeps only the most recently added version of each time slot,
        // ordered by start time.
        return db.rawQuery("SELECT * FROM events e INNER JOIN ( SELECT MAX(addedOn) AS youngestAdded, "
                + "serviceId, "
                + "startTimeEpochSeconds"
                + " FROM events"
                + " WHERE serviceId = " + channel.service.getServiceId() + " AND "
                + "(startTimeEpochSeconds + durationSeconds) > " + afterSeconds
                + " GROUP BY serviceId, startTimeEpochSeconds) e2"
                + " ON e.addedOn = e2.youngestAdded AND e.startTimeEpochSeconds = e2.startTimeEpochSeconds"
                + " AND e.serviceId = e2.serviceId"
                + " ORDER BY e.startTimeEpochSeconds ASC", null);
    }

    public void close() {
        database.close();
    }

    /**
     * Columns are looked up by name, so their order in the query does not matter. runningStatus is
     * rebuilt with valueOf from the enum name that saveEvents stored, and scrambled counts as true
     * only when the stored value is 1.
     */
    public static EpgEvent fromCursor(Cursor data) {
        int pos_eventId = data.getColumnIndex("_id");
        int pos_serviceId = data.getColumnIndex("serviceId");
        int pos_transportStreamId = data.getColumnIndex("transportStreamId");
        int pos_originalNetworkId = data.getColumnIndex("originalNetworkId");
        int pos_startTimeEpochS = data.getColumnIndex("startTimeEpochSeconds");
        int pos_durationSeconds = data.getColumnIndex("durationSeconds");
        int pos_runningStatus = data.getColumnIndex("runningStatus");
        int pos_scrambled = data.getColumnIndex("scrambled");
        int pos_langCode = data.getColumnIndex("langCode");
        int pos_eventName = data.getColumnIndex("eventName");
        int pos_shortDescription = data.getColumnIndex("shortDescription");
        int pos_addedOn = data.getColumnIndex("addedOn");

        return new EpgEvent(
                data.getInt(pos_serviceId),
                data.getInt(pos_transportStreamId),
                data.getInt(pos_originalNetworkId),
                data.getInt(pos_eventId),
                data.getLong(pos_startTimeEpochS),
                data.getInt(pos_durationSeconds),
                Service.ServiceStatus.valueOf(data.getString(pos_runningStatus)),
                data.getInt(pos_scrambled) == 1,
                data.getString(pos_langCode),
                data.getString(pos_eventName),
                data.getString(pos_shortDescription),
                data.getLong(pos_addedOn));
    }

    /**
     * Truncates milliseconds to seconds; for example, 1234999 ms becomes 1234.
     */
    private static long toEpochSeconds(Calendar calendar) {
        return TimeUnit.MILLISECONDS.toSeconds(calendar.getTimeInMillis());
    }
}
