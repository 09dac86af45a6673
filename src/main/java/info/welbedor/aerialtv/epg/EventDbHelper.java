/*
 * Creates and versions the SQLite file that EventStore reads and writes, holding a single events
 * table.
 */
package info.welbedor.aerialtv.epg;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/* package */ class EventDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "EpgEvents.db";
    /**
     * Any change to this number triggers onUpgrade or onDowngrade, which wipe the table.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * EventStore writes the event id into _id, so the composite key lets the same event id exist
     * under different services while a repeated pair conflicts.
     */
    private static final String TABLE_CREATE =
            "CREATE TABLE events (" +
                    "_id INTEGER," +
                    "serviceId INTEGER," +
                    "transportStreamId INTEGER," +
                    "originalNetworkId INTEGER," +
                    "startTimeEpochSeconds INTEGER," +
                    "durationSeconds INTEGER," +
                    "runningStatus TEXT," +
                    "scrambled BOOLEAN," +
                    "langCode TEXT," +
                    "eventName TEXT," +
                    "shortDescription TEXT," +
                    "addedOn INTEGER," +
                    "PRIMARY KEY (_id, serviceId)" +
                    ")";

    private static final String TABLE_DELETE = "DROP TABLE IF EXISTS events";

    EventDbHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // stored events are discarded and the table is recreated
        db.execSQL(TABLE_DELETE);
        onCreate(db);
    }
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade is handled like an upgrade: any version change drops all stored events.
        onUpgrade(db, oldVersion, newVersion);
    }
}
