/*
 * Exercises TaskDispatcher as a transform through apply, as a source and input-format listener,
 * and as a renderer-init job, checking values, errors and the thread the work runs on. This file
 * also defines the failure and attach helpers that both test classes use. The GL tests initialise
 * a GlProcessor through the dispatcher first, because snapshot checks that the renderer is
 * initialised.
 */
package app.pipeline

import camera.CaptureController
import camera.CaptureStage
import camera.DeferredSurface
import camera.Source
import camera.SourceListener
import camera.SurfaceClosedException
import effects.GlProcessor
import executors.FutureUtils
import futures.Completer
import futures.FutureSource
import gl.GlRenderer
import gl.InputFormat
import imaging.CaptureNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import overlay.OverlayProcessor
import scheduling.FailureCallback
import session.CaptureSession
import session.FlashControl
import session.SyncCaptureSession
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/** The error a future failed with. */
fun failure(future: Future<*>): Throwable = assertThrows(ExecutionException::class.java) { future.get(5, TimeUnit.SECONDS) }.cause!!

/** Attaches a completer as FutureUtils.toFuture does, keeping the debug tag. */
fun attach(dispatcher: TaskDispatcher): Pair<Any?, FutureSource> {
    // Unlike toFuture, an exception thrown by attach propagates to the test instead of failing the
    // future, and the debug tag is returned as well.
    val completer = Completer(FutureSource())
    return dispatcher.attach(completer) to completer.future
}

@RunWith(RobolectricTestRunner::class)
class CaptureJobsTest {

    /**
     * Blocks until init has run on the GL thread, so the renderer is ready and its glThread is
     * set.
     */
    private fun initialized(processor: GlProcessor) = processor.also { FutureUtils.toFuture(TaskDispatcher(it, RendererConfig())).get() }

    @Test
    fun pictureIsTheSnapshotWithTheFirstStageSettings() {
        val processor = initialized(GlProcessor())
        // Kind 10 with a single capture stage; apply(null) returns the picture future.
        fun take(pipeline: CaptureNode.Pipeline?, options: Map<String, Any>) = TaskDispatcher(
            CaptureController(CaptureHost(CaptureNode(pipeline))), 10, arrayListOf(CaptureStage(CaptureStage.Options(options)))
        ).apply(null)
        val pipeline = CaptureNode.Pipeline(processor)
        // Snapshots are expected to carry this surface.
        val surface = processor.renderer.outputSurface
        val settings = mapOf(CaptureStage.QUALITY to 80, CaptureStage.ROTATION to 90)
        // Quality 80 and rotation 90 from the first stage's options reach the snapshot.
        assertEquals(GlRenderer.Snapshot(surface, 80, 90), take(pipeline, settings).get())
        // With no options, the expected defaults are quality 100 and rotation 0.
        assertEquals(GlRenderer.Snapshot(surface, 100, 0), take(pipeline, emptyMap()).get())
        // A node with no pipeline must fail the future rather than throw from apply.
        assertEquals("Failed to take picture: pipeline is not ready.", failure(take(null, settings)).message)
    }

    @Test
    fun sessionOpensPreparedAfterReleasingTheBarrier() {
        val session = CaptureSession()
        val barrier = Barrier()
        // The test never calls prepare, and open fails when the session is unprepared, so success
        // shows the job prepared the session before opening it.
        assertSame(session, TaskDispatcher(session, 24, barrier).apply(null).get())
        // A count of 0 means the barrier was released.
        assertEquals(0L, barrier.count)
    }

    @Test
    fun flashWaitPassesTheValueOrTimesOut() {
        val flash = FlashControl(Executors.newSingleThreadScheduledExecutor())
        val source = FutureSource()
        val waited = TaskDispatcher(flash, 26, source).apply(null)
        // source is completed after apply returns, so its value must be forwarded later.
        source.complete("lit")
        assertEquals("lit", waited.get())
        // A source that never completes must time out within failure's 5-second bound; otherwise
        // get throws TimeoutException itself and assertThrows fails.
        assertTrue(failure(TaskDispatcher(flash, 26, FutureSource()).apply(null)) is TimeoutException)
    }

    @Test
    fun surfaceCheckPassesSurfacesAndNamesTheMissingOne() {
        val requested = arrayListOf(DeferredSurface(), DeferredSurface())
        // Kind 0 with two requested surfaces, matched by position to the surfaces that are
        // applied.
        val dispatcher = TaskDispatcher(SyncCaptureSession(), 0, requested)
        val surfaces = listOf("a", "b")
        // On success the very same list is passed on.
        assertSame(surfaces, dispatcher.apply(surfaces).get())
        val empty = failure(dispatcher.apply(emptyList<Any>()))
        // Compares the exact class, so a subclass of IllegalArgumentException would not pass.
        assertEquals(IllegalArgumentException::class.java, empty.javaClass)
        assertEquals("Unable to open capture session without surfaces", empty.message)
        // A null at index 1 must name requested[1] as the closed surface.
        val closed = failure(dispatcher.apply(listOf("a", null))) as SurfaceClosedException
        assertSame(requested[1], closed.surface)
    }

    @Test
    fun sourceChangeHandsOnTheTarget() {
        val heard = mutableListOf<Source>()
        val listener = object : SourceListener {
            override fun onSourceChanged(source: Source) {
                heard.add(source)
            }
        }
        val observed = ObservedValue()
        val callbackSource = support.CallbackSource()
        // The listener must hear the dispatcher's target, observed, rather than the callbackSource
        // passed in.
        TaskDispatcher(observed, 1, listener).onSourceChanged(callbackSource)
        // The reverse pairing, so the heard order is observed and then callbackSource.
        TaskDispatcher(callbackSource, 0, listener).onSourceChanged(observed)
        assertEquals(listOf(observed, callbackSource), heard)
    }

    @Test
    fun rendererInitsOnceOnTheGlThread() {
        val gl = GlProcessor()
        val overlay = OverlayProcessor()
        val config = RendererConfig()
        // Runs the same checks on the base GlProcessor and on its OverlayProcessor subclass, each
        // with its own renderer.
        for ((processor, dispatcher) in listOf(gl to TaskDispatcher(gl, config), overlay to TaskDispatcher(overlay, config))) {
            val (tag, future) = attach(dispatcher)
            assertEquals("Init GlRenderer", tag)
            // Waits for init to finish on the GL thread.
            future.get()
            assertSame(config, processor.renderer.config)
            // GL is the name the processor gives its thread, so init ran there and not on the test
            // thread.
            assertEquals("GL", processor.renderer.glThread!!.name)
            // A second init on the same renderer fails the already-initialized check.
            assertTrue(failure(FutureUtils.toFuture(dispatcher)) is IllegalStateException)
        }
    }

    @Test
    fun inputFormatChangesOnlyOnTheGlThread() {
        val processor = initialized(GlProcessor())
        // Builds a dispatcher whose request spec says whether YUV is supported.
        fun dispatcher(supportsYuv: Boolean) = TaskDispatcher(processor, 0, RequestedSurface(RequestedSurface.Spec(supportsYuv)))
        fun change(supportsYuv: Boolean, prefersYuv: Boolean): Any? {
            val done = FutureSource()
            // Runs the change on the GL thread, because calls from any other thread are expected
            // to throw.
            processor.runOnGlThread({
                dispatcher(supportsYuv).onInputChanged(InputInfo(prefersYuv))
                // Only applyFormat writes surfaceFormat, so null means the format was never
                // applied.
                done.complete(processor.renderer.surfaceFormat)
            }, FailureCallback(0))
            // If the call throws on the GL thread, FailureCallback only logs and done never
            // completes, so get fails with TimeoutException after 5 seconds.
            return done.get(5, TimeUnit.SECONDS)
        }
        // Either side lacking YUV leaves surfaceFormat null. These cases run before the YUV case
        // because nothing resets surfaceFormat once it is set.
        assertNull(change(true, false))
        assertNull(change(false, true))
        // With both sides true, the YUV format is applied.
        assertEquals(InputFormat.YUV, change(true, true))
        // Called from the test thread rather than the GL thread, so it throws.
        assertThrows(IllegalStateException::class.java) { dispatcher(true).onInputChanged(InputInfo(false)) }
    }
}
