package app.pipeline

import java.util.concurrent.Executor

/** The camera, whose [cameraIds] are known once it is initialised on [executor]. */
class CameraSystem(val executor: Executor) {
    /**
     * Stays null until an InitTask run succeeds; a failed attempt never sets it.
     */
    var cameraIds: List<String>? = null
}
