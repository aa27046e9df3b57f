/*
 * Holds an event's payload and metadata; changed copies are made through a Builder seeded by
 * toBuilder.
 */
package store

/** An event's payload and its metadata. */
class Event(val payload: ByteArray, val metadata: Map<String, String>) {

    /**
     * Copies metadata into a new mutable map, so addMetadata leaves this event unchanged. The
     * payload array is shared, not copied.
     */
    fun toBuilder() = Builder(payload, metadata.toMutableMap())

    class Builder(private val payload: ByteArray, private val metadata: MutableMap<String, String>) {
        fun addMetadata(name: String, value: String): Builder {
            metadata[name] = value
            return this
        }

        fun build() = Event(payload, metadata)
    }
}
