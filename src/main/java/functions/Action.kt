/*
 * Work that returns a value of any type and may throw.
 */
package functions

fun interface Action {
    fun invoke(): Any?
}
