package session

import async.FutureHelpers
import async.ImmediateFuture
import results.FutureResult

class CaptureSession {
    private var prepared = false

    /**
     * Must run before open, or open fails with IllegalStateException.
     */
    fun prepare() {
        prepared = true
    }

    /** Succeeds with this session once prepared, else fails. */
    fun open(): FutureResult =
        if (prepared) FutureHelpers.succeeded(this) else ImmediateFuture(1, IllegalStateException("Session is not prepared"))
}
