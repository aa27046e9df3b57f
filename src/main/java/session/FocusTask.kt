package session

import app.pipeline.FocusAction
import futures.Completer

/** Puts the action in force and completes with it. */
class FocusTask(val focus: FocusControl, val completer: Completer, val action: FocusAction?, val kind: Int) : Runnable {
    override fun run() {
        // Set first, so the future completes only after the action is in force.
        focus.action = action
        completer.set(action)
    }
}
