/*
 * Applies a step to a database handle and returns a non-null result.
 */
package store

interface DatabaseFunction {
    fun applyToDatabase(input: Any?): Any
}
