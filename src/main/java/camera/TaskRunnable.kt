/*
 * Dispatches on kind to one of five jobs, and each job casts target, first and second to the types
 * it needs. A value that does not fit its kind fails with ClassCastException. Kinds 25 and 23
 * first check an AtomicBoolean and do nothing once it is set.
 */
package camera

import app.pipeline.RendererConfig
import effects.GlProcessor
import foreground.ForegroundRequest
import functions.Action
import futures.Completer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import session.FlashControl

/**
 * One runnable for several jobs; [kind] selects the behaviour, with [target], [first] and
 * [second] as its captured values.
 */
class TaskRunnable(
    val target: Any?,
    val first: Any?,
    val second: Any?,
    val kind: Int
) : Runnable {

    /**
     * Kind 8 initialises the processor's renderer with config on whatever thread runs this.
     */
    constructor(target: GlProcessor, config: RendererConfig?, completer: Completer) : this(target, config, completer, 8)

    /**
     * Kind 23 falls through to the else branch, which runs the action unless cancelled.
     */
    constructor(cancelled: AtomicBoolean, completer: Completer, action: Action?) : this(cancelled, completer, action, 23)

    override fun run() {
        when (kind) {
            8 -> {
                val completer = second as Completer
                try {
                    (target as GlProcessor).renderer.init(first as RendererConfig?)
                    completer.set(null)
                } catch (e: Exception) {
                    // A second init fails the completer with the IllegalStateException from the
                    // already-initialized check.
                    completer.setException(e)
                }
            }
            // Sets the cancel flag, then detaches callback second from the binding so that it
            // hears no further captures.
            9 -> {
                (target as AtomicBoolean).set(true)
                (first as StreamBinding).sessionBuilder.callbacks.remove(second)
            }
            25 -> {
                if (!(target as AtomicBoolean).get()) {
                    (second as ForegroundRequest).start()
                    (first as Completer).set(null)
                }
            }
            // first may be null or may hold null; the flash is then turned on with no listener.
            29 -> {
                (target as FlashControl).applyScreenFlash((first as AtomicReference<*>?)?.get() as Runnable?)
                (second as Completer).set(null)
            }
            else -> {
                val completer = first as Completer
                // Once cancelled, this returns without touching the completer.
                if ((target as AtomicBoolean).get()) return
                try {
                    // Any Exception from the action fails the future; an Error propagates out of
                    // run.
                    completer.set((second as Action).invoke())
                } catch (e: Exception) {
                    completer.setException(e)
                }
            }
        }
    }
}
