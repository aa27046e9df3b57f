package effects

import futures.Completer
import futures.CompleterResolver
import scheduling.FailureCallback

/** Completes, on the GL thread, with the renderer's snapshot or its error. */
class SnapshotResolver(val processor: GlProcessor, val quality: Int, val rotation: Int) : CompleterResolver {

    override fun attach(completer: Completer): Any? {
        processor.runOnGlThread({
            try {
                // Runs on the GL thread, and an uninitialised renderer throws and fails the
                // completer.
                completer.set(processor.renderer.snapshot(quality, rotation))
            } catch (e: Exception) {
                completer.setException(e)
            }
        }, FailureCallback(1))
        // Debug tag only.
        return "takeSnapshot"
    }
}
