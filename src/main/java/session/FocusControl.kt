package session

import app.pipeline.FocusAction
import java.util.concurrent.Executor

/** Focus and metering; [action] is the metering in force. */
class FocusControl(val executor: Executor) {
    /**
     * Null until a FocusTask runs on the executor.
     */
    var action: FocusAction? = null
}
