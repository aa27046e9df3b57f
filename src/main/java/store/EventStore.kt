/*
 * Keeps events in SQLite. Rows in events carry a backend name, a priority ordinal, optional extras
 * and a payload. event_metadata holds per-event name-value pairs, and event_drops holds drop
 * counts for each key and reason. loadEvents reads through a database the caller passes in, while
 * recordDrop opens its own through getDatabase.
 */
package store

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import metrics.DropReason
import transport.TransportContext

/** Stores events, their metadata and drop counts in SQLite. */
class EventStore(context: Context, val config: Config) {

    class Config(val batchLimit: Int)

    /**
     * onCreate runs only when events.db does not exist yet, so editing these statements does not
     * change a database already created.
     */
    private val helper = object : SQLiteOpenHelper(context, "events.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE events (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, " +
                    "priority INTEGER NOT NULL, extras TEXT, payload BLOB NOT NULL)"
            )
            db.execSQL("CREATE TABLE event_metadata (event_id INTEGER NOT NULL, name TEXT NOT NULL, value TEXT NOT NULL)")
            // The composite primary key allows one row per key and reason, which the upsert in
            // recordDrop relies on.
            db.execSQL(
                "CREATE TABLE event_drops (drop_key TEXT NOT NULL, reason INTEGER NOT NULL, " +
                    "drop_count INTEGER NOT NULL, PRIMARY KEY (drop_key, reason))"
            )
        }

        /**
         * Empty, so raising the version number would leave existing tables as they are.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    /**
     * Opens or creates the database on first use and returns the same helper-managed handle
     * afterwards.
     */
    fun getDatabase(): SQLiteDatabase = helper.writableDatabase

    /** At most [limit] events of the context's backend, priority and extras, oldest first. */
    fun loadEvents(db: SQLiteDatabase, context: TransportContext, limit: Int): MutableList<StoredEvent> {
        val extras = context.extras
        // listOfNotNull drops a null extras so that the arguments match the placeholders. For
        // example, backend b at priority HIGHEST with null extras gives the arguments b and 2, and
        // the selection ends in IS NULL.
        val args = listOfNotNull(context.backendName, context.priority.ordinal.toString(), extras)
        // In SQL, = never matches NULL, so a null extras needs the separate IS NULL form.
        val selection = "backend_name = ? AND priority = ? AND extras " + (if (extras == null) "IS NULL" else "= ?")
        val events = ArrayList<StoredEvent>()
        // Rows come in ascending _id order, capped at limit, and use closes the cursor even if
        // reading throws.
        db.query("events", arrayOf("_id", "payload"), selection, args.toTypedArray(), null, null, "_id", limit.toString())
            .use { cursor ->
                while (cursor.moveToNext()) {
                    // Metadata is not read here, so every loaded event carries an empty map.
                    events.add(StoredEvent(cursor.getLong(0), context, Event(cursor.getBlob(1), emptyMap())))
                }
            }
        return events
    }

    /** Adds [count] to the drops of that key and reason. */
    fun recordDrop(count: Long, reason: DropReason, key: String) {
        // Upsert: recording 3 and then 2 for the same key and reason leaves drop_count at 5,
        // because excluded is the row whose insert conflicted.
        getDatabase().execSQL(
            "INSERT INTO event_drops VALUES (?, ?, ?) " +
                "ON CONFLICT (drop_key, reason) DO UPDATE SET drop_count = drop_count + excluded.drop_count",
            arrayOf<Any>(key, reason.ordinal, count)
        )
    }

    /**
     * toIdList wraps the ids in parentheses, separated by commas, using each id's toString.
     */
    companion object {
        /** The ids as an SQL list, such as (4,7,9). */
        fun toIdList(ids: Iterable<*>) = ids.joinToString(",", "(", ")")
    }
}
