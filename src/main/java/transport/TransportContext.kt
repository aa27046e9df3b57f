/*
 * Describes where events go and is built through Builder, whose priority defaults to DEFAULT and
 * whose extras default to null.
 */
package transport

import model.Priority

/** Where events go: a backend, its extras and a priority. */
class TransportContext(val backendName: String, val extras: String?, val priority: Priority) {

    class Builder {
        private var backendName: String? = null
        var priority = Priority.DEFAULT
        var extras: String? = null

        fun setBackendName(name: String?): Builder {
            backendName = name
            return this
        }

        /**
         * Throws NullPointerException when setBackendName was never called or was given null.
         */
        fun build() = TransportContext(backendName!!, extras, priority)
    }

    companion object {
        fun builder() = Builder()
    }
}
