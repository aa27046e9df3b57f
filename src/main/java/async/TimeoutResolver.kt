/*
 * Races source against a timer on executor, and both can complete the same completer. The first
 * completion wins, because completing a CompletableFuture that is already done has no effect.
 */
package async

import futures.Completer
import futures.CompleterResolver
import futures.FutureSource
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/** Passes the source's outcome on, or fails with a [TimeoutException] once [timeoutMillis] pass. */
class TimeoutResolver(
    val source: FutureSource,
    val executor: ScheduledExecutorService,
    val timeoutMillis: Long,
    val kind: Int
) : CompleterResolver {

    override fun attach(completer: Completer): Any? {
        // Forwards the value or error as soon as source finishes, even after the timer has fired.
        source.whenComplete { value, error ->
            if (error != null) completer.setException(error) else completer.set(value)
        }
        executor.schedule({
            // Checks source, not the completer, so a source that finished just in time stops the
            // timeout.
            if (!source.isDone) completer.setException(TimeoutException())
        }, timeoutMillis, TimeUnit.MILLISECONDS)
        // The returned text is only a debug tag.
        return "TimeoutFuture(" + timeoutMillis + " ms)"
    }
}
