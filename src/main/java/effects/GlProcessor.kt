/*
 * Serialises GL work onto one daemon thread named GL, so tasks that share the renderer run in
 * submission order.
 */
package effects

import gl.GlRenderer
import java.util.concurrent.Executors
import scheduling.FailureCallback

/** Runs GL work on its own single GL thread. */
open class GlProcessor {
    val renderer = GlRenderer()
    /**
     * Daemon, so an idle GL thread does not keep the JVM alive.
     */
    private val glExecutor = Executors.newSingleThreadExecutor { Thread(it, "GL").apply { isDaemon = true } }

    fun runOnGlThread(task: Runnable, onFailure: FailureCallback) {
        glExecutor.execute {
            try {
                task.run()
            } catch (e: Exception) {
                // The error goes to onFailure instead of escaping into the executor.
                onFailure.onFailure(e)
            }
        }
    }
}
