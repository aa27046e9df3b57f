package video

import camera.StreamBinding
import camera.TagBundle
import futures.Completer
import java.util.concurrent.atomic.AtomicBoolean

/** Completes once a finished capture's tags carry the stream update of [completer]. */
class StreamUpdateCallback(
    val cancelled: AtomicBoolean,
    val completer: Completer,
    val binding: StreamBinding
) {
    fun onCaptureCompleted(tags: TagBundle) {
        val update = tags.values["androidx.camera.video.VideoCapture.streamUpdate"]
        // The tag must equal this completer's hash, so other streams' updates are ignored, and a
        // cancelled callback never completes.
        if (!cancelled.get() && update == completer.hashCode()) {
            completer.set(null)
        }
    }
}
