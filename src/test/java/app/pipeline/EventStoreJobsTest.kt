/*
 * Runs TaskDispatcher jobs against a real SQLite EventStore under Robolectric: loading a batch of
 * events for a transport context, deleting events by id and adding up drop counts. Rows go in with
 * raw SQL through the store's own database and are read back either as returned objects or with
 * rows, which flattens each result row into one space-separated string. The assertions rely on
 * autoincrement ids starting at 1 in each test.
 */
package app.pipeline

import model.Priority
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import scheduling.Uploader
import store.EventStore
import store.StoredEvent
import transport.TransportContext

@RunWith(RobolectricTestRunner::class)
class EventStoreJobsTest {
    private val store = EventStore(RuntimeEnvironment.getApplication(), EventStore.Config(3))
    private val db = store.getDatabase()
    private val uploader = Uploader(store, store)

    private fun rows(sql: String) = db.rawQuery(sql, null).use { cursor ->
        generateSequence { if (cursor.moveToNext()) (0 until cursor.columnCount).joinToString(" ") { cursor.getString(it) } else null }.toList()
    }

    /**
     * Priority is stored as its ordinal and every payload is a single byte; _id is left to SQLite,
     * so the first insert gets 1.
     */
    private fun insert(backend: String, priority: Priority, extras: String?) = db.execSQL(
        "INSERT INTO events (backend_name, priority, extras, payload) VALUES (?, ?, ?, ?)",
        arrayOf(backend, priority.ordinal, extras, byteArrayOf(1))
    )

    @Test
    fun batchLoadTopsUpWithOtherPrioritiesAndAddsMetadata() {
        val context = TransportContext("b", null, Priority.DEFAULT)
        // An empty table gives an empty list rather than failing.
        assertEquals(emptyList<Any>(), TaskDispatcher(store, 0, context).applyToDatabase(db))
        insert("b", Priority.DEFAULT, null)
        insert("b", Priority.HIGHEST, null)
        insert("b", Priority.DEFAULT, null)
        insert("b", Priority.HIGHEST, null)
        // Rows 5 and 6 differ from the context only in extras or in backend and are never loaded.
        insert("b", Priority.DEFAULT, "other")
        insert("other", Priority.DEFAULT, null)
        // Columns are event id, key and value: event 1 gets two entries, event 2 one and event 3
        // none.
        db.execSQL(
            "INSERT INTO event_metadata VALUES (?, ?, ?), (?, ?, ?), (?, ?, ?)",
            arrayOf<Any>(1, "k1", "v1", 1, "k2", "v2", 2, "k3", "v3")
        )
        val events = TaskDispatcher(store, 0, context).applyToDatabase(db) as List<*>
        val loaded = events.map { it as StoredEvent }
        // Rows 1 and 3 match the priority and come first in id order; the batch is then topped up
        // from other priorities with row 2 and stops at three, the number given to
        // EventStore.Config, so row 4 is left out.
        assertEquals(listOf(1L, 3L, 2L), loaded.map { it.id })
        assertEquals(listOf(mapOf("k1" to "v1", "k2" to "v2"), emptyMap(), mapOf("k3" to "v3")), loaded.map { it.event.metadata })
        // Each event keeps the priority of its own row, not the one the context asked for.
        assertEquals(listOf(Priority.DEFAULT, Priority.DEFAULT, Priority.HIGHEST), loaded.map { it.context.priority })
        assertEquals(listOf("b", "b", "b"), loaded.map { it.context.backendName })
    }

    @Test
    fun deleteRemovesExactlyTheGivenIds() {
        repeat(4) { insert("b", Priority.DEFAULT, null) }
        // An empty id list deletes nothing.
        TaskDispatcher(uploader, 12, emptyList<Long>()).execute()
        assertEquals(listOf("1", "2", "3", "4"), rows("SELECT _id FROM events"))
        TaskDispatcher(uploader, 12, listOf(1L, 3L)).execute()
        assertEquals(listOf("2", "4"), rows("SELECT _id FROM events"))
    }

    @Test
    fun dropCountsAddUpByKey() {
        val dispatcher = TaskDispatcher(uploader, 0, hashMapOf("a" to 2, "b" to 5))
        dispatcher.execute()
        dispatcher.execute()
        // Running the same counts twice doubles each key's total instead of adding rows; the
        // middle column stays 0 here.
        assertEquals(listOf("a 0 4", "b 0 10"), rows("SELECT * FROM event_drops ORDER BY drop_key"))
    }
}
