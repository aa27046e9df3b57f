package results

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor

/** A future of any value whose listeners run on a given executor once it is done. */
open class FutureResult : CompletableFuture<Any?>() {

    fun addListener(listener: Runnable, executor: Executor) {
        // Runs once on the given executor, after success, failure or cancellation alike.
        whenComplete { _, _ -> executor.execute(listener) }
    }
}
