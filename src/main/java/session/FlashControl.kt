/*
 * Turns the screen flash on, then runs the optional listener at once on the calling thread.
 */
package session

import java.util.concurrent.ScheduledExecutorService

class FlashControl(val executor: ScheduledExecutorService) {
    var screenFlash = false

    fun applyScreenFlash(listener: Runnable?) {
        screenFlash = true
        listener?.run()
    }
}
