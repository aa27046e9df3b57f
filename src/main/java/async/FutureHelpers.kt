package async

import results.FutureResult

object FutureHelpers {

    /**
     * Kind 0 completes successfully with value, which may be null.
     */
    fun succeeded(value: Any?) = ImmediateFuture(0, value)

    /** A new future taking the given one's outcome; cancelling it leaves the given one alone. */
    fun wrap(future: FutureResult): FutureResult {
        val wrapped = FutureResult()
        // The value or error is forwarded once the given future completes.
        future.whenComplete { value, error ->
            if (error != null) wrapped.completeExceptionally(error) else wrapped.complete(value)
        }
        return wrapped
    }
}
