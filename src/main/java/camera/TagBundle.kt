/*
 * Mutable string-keyed tags that are read back when a capture completes.
 */
package camera

class TagBundle {
    val values = mutableMapOf<String, Any?>()
}
