/*
 * Holds two EventStore instances, store and metricsStore.
 */
package scheduling

import store.EventStore

class Uploader(val store: EventStore, val metricsStore: EventStore)
