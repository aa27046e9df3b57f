/*
 * Joins the parts with no separator; a null part is written as the text null.
 */
package app.pipeline

object Strings {
    fun concat(vararg parts: String?) = parts.joinToString("")
}
