package async

import results.FutureResult

/** A future done at once: kind 1 fails with [value] as the error, any other kind succeeds with it. */
class ImmediateFuture(kind: Int, value: Any?) : FutureResult() {
    init {
        // Kind 1 needs a Throwable value; any other value throws ClassCastException.
        if (kind == 1) completeExceptionally(value as Throwable) else complete(value)
    }
}
