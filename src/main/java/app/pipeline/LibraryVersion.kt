/*
 * A library's name and version; equality and hashing compare both fields.
 */
package app.pipeline

data class LibraryVersion(val name: String, val version: String)
