/*
 * A single metadata name and value for an event.
 */
package store

class Metadata(val name: String, val value: String)
