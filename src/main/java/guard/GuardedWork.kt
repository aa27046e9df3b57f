/*
 * A unit of work that is executed for a result of any type.
 */
package guard

interface GuardedWork {
    fun execute(): Any?
}
