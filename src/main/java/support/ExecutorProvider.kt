/*
 * Supplies executors: the direct one runs each task on the caller, and the main one posts each
 * task to the main looper.
 */
package support

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import work.DirectExecutor

object ExecutorProvider {

    fun directExecutor(): Executor = DirectExecutor.INSTANCE

    /**
     * Creates a Handler for each task, and the work runs later on the main thread, never inline.
     */
    fun mainExecutor() = Executor { Handler(Looper.getMainLooper()).post(it) }
}
