package executors

import async.ImmediateFuture
import futures.Completer
import futures.CompleterResolver
import futures.FutureSource

object FutureUtils {

    /** Makes a future and its completer and attaches the resolver; a throwing attach fails it. */
    fun toFuture(resolver: CompleterResolver): FutureSource {
        val future = FutureSource()
        try {
            // The debug tag from attach is dropped, and only the future is returned.
            resolver.attach(Completer(future))
        } catch (e: Exception) {
            future.completeExceptionally(e)
        }
        return future
    }

    /**
     * Kind 1 makes error the future's failure.
     */
    fun createFailure(error: Throwable) = ImmediateFuture(1, error)
}
