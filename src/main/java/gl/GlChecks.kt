/*
 * Guards on renderer state and thread; a failed check throws IllegalStateException.
 */
package gl

import java.util.concurrent.atomic.AtomicBoolean

object GlChecks {

    fun checkInitialized(flag: AtomicBoolean, expected: Boolean) {
        // With expected true the renderer must be initialised; with false it must not be, which is
        // what init requires.
        check(flag.get() == expected) { if (expected) "Renderer is not initialized" else "Renderer is already initialized" }
    }

    fun checkGlThread(thread: Thread) {
        // Compares thread identity, so only the exact recorded thread passes.
        check(Thread.currentThread() === thread) { "Not on the GL thread" }
    }
}
