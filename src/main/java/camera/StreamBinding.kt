package camera

import video.StreamUpdateCallback

/** A stream bound to the camera; its session builder holds the tags and callbacks of its captures. */
class StreamBinding {
    val sessionBuilder = SessionBuilder()

    class SessionBuilder {
        val tagBundle = TagBundle()
        // A callback stays listed until it is removed, for example by the kind 9 task.
        val callbacks = mutableListOf<StreamUpdateCallback>()

        fun addCallback(callback: StreamUpdateCallback) {
            callbacks.add(callback)
        }
    }
}
