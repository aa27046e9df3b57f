package futures

import java.util.concurrent.Executor

/** Completes its [FutureSource] with a value or an error. */
class Completer(val future: FutureSource) {

    /**
     * Only the first set or setException takes effect, and later calls are ignored.
     */
    fun set(value: Any?) = future.complete(value)

    fun setException(error: Throwable) = future.completeExceptionally(error)

    fun addListener(listener: Runnable, executor: Executor) = future.addListener(listener, executor)
}
