/*
 * Maps an input value to a FutureResult, so asynchronous steps can be chained.
 */
package async

import results.FutureResult

interface FutureTransform {
    fun apply(input: Any?): FutureResult
}
