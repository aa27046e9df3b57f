// Stand-in for the GL renderer: it keeps the renderer's state and makes no GL calls.
package gl

import app.pipeline.RendererConfig
import java.util.concurrent.atomic.AtomicBoolean

class GlRenderer {
    val initialized = AtomicBoolean(false)
    var glThread: Thread? = null
    var config: RendererConfig? = null
    var inputFormat = InputFormat.DEFAULT
    var outputSurface: Any? = Any()
    var surfaceFormat: InputFormat? = null

    fun init(config: RendererConfig?) {
        // A second init throws IllegalStateException.
        GlChecks.checkInitialized(initialized, false)
        this.config = config
        // Records the init thread so that later thread checks can compare against it.
        glThread = Thread.currentThread()
        initialized.set(true)
    }

    /** Sets the surface up for the current input format. */
    fun applyFormat(surface: Any?) {
        outputSurface = surface
        // Keeps the format that was current when the surface was applied; later format changes
        // leave it as is.
        surfaceFormat = inputFormat
    }

    fun snapshot(quality: Int, rotation: Int): Snapshot {
        // A snapshot before init throws IllegalStateException.
        GlChecks.checkInitialized(initialized, true)
        return Snapshot(outputSurface, quality, rotation)
    }

    data class Snapshot(val surface: Any?, val quality: Int, val rotation: Int)
}
