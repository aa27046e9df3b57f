/*
 * An event together with its database row id and transport context.
 */
package store

import transport.TransportContext

class StoredEvent(val id: Long, val context: TransportContext, val event: Event)
