/*
 * Reads the platform camera id list into the shared CameraSystem, logs the time since startMillis
 * and completes the completer with null. Any exception, a null context included, queues a new task
 * on executor with the next attempt number, the same completer and the same startMillis. At
 * attempt 3 the error fails the completer instead.
 */
package app.pipeline

import android.content.Context
import android.hardware.camera2.CameraManager
import android.os.SystemClock
import futures.Completer
import java.util.concurrent.Executor
import logging.Logger

/** Reads the camera ids; on failure it is queued again, and the third failed attempt fails the completer. */
class InitTask(
    val camera: CameraSystem,
    val context: Context?,
    val executor: Executor,
    val attempt: Int,
    val completer: Completer,
    val startMillis: Long
) : Runnable {

    override fun run() {
        try {
            // context!! throws NullPointerException when context is null, and the catch handles
            // that like any other failure.
            val manager = context!!.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            camera.cameraIds = manager.cameraIdList.toList()
            Logger.debug(
                "CameraSystem",
                "Camera initialised in " + (SystemClock.elapsedRealtime() - startMillis) + " ms"
            )
            completer.set(null)
        } catch (e: Exception) {
            if (attempt < 3) {
                // startMillis carries over, so the logged time spans every attempt; a task started
                // at attempt 1 runs at most three times.
                executor.execute(InitTask(camera, context, executor, attempt + 1, completer, startMillis))
            } else {
                completer.setException(e)
            }
        }
    }
}
