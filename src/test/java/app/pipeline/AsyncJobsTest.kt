/*
 * Checks the jobs that a TaskDispatcher attaches to a completer: the debug tag each job returns,
 * where its work runs, and how its future ends. Most tests send work to queued and run it by hand,
 * so the assertions can look at state before and after the work runs. The attach and failure
 * helpers are top-level functions in the same package, and Robolectric supplies the camera,
 * notification and main-looper shadows.
 */
package app.pipeline

import android.app.Notification
import android.hardware.camera2.CameraManager
import android.os.Looper
import camera.StreamBinding
import camera.TagBundle
import core.UnitValue
import executors.FutureUtils
import foreground.ForegroundRequest
import functions.Action
import futures.Completer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import session.FlashControl
import session.FocusControl
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class AsyncJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val queued = mutableListOf<Runnable>()
    /**
     * Runs nothing, only appends each task; JUnit makes a fresh instance per test, so the list
     * starts empty each time.
     */
    private val queue = Executor { queued.add(it) }

    @Test
    fun cameraInitReadsTheIdsAndGivesUpAfterThreeAttempts() {
        // Registers two cameras on the shadow CameraManager, so the ids read are 0 and 1.
        val cameras = shadowOf(context.getSystemService(CameraManager::class.java))
        cameras.addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        cameras.addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics())
        val camera = CameraSystem(queue)
        // Attaching only queues the first attempt, because the queue executor records tasks
        // without running them.
        val (tag, future) = attach(TaskDispatcher(camera, 0, context))
        assertEquals("CameraX initInternal", tag)
        queued.removeAt(0).run()
        assertNull(future.get())
        // Compared as sets, so the order of the id list is not asserted.
        assertEquals(setOf("0", "1"), camera.cameraIds!!.toSet())
        // A null context makes every attempt throw NullPointerException, so each run queues the
        // next attempt until the last one.
        val failed = FutureUtils.toFuture(TaskDispatcher(CameraSystem(queue), 0, null))
        // Each run takes the head of the queue and may append the next attempt, so three runs
        // cover all attempts.
        repeat(3) { queued.removeAt(0).run() }
        assertTrue(failure(failed) is NullPointerException)
        // An empty queue shows that the third failure scheduled no fourth try.
        assertTrue(queued.isEmpty())
    }

    @Test
    fun surfaceRecreationHandsTheCompleterOn() {
        val request = RequestedSurface(RequestedSurface.Spec(false))
        val reference = AtomicReference<Any?>()
        // Expects the dispatcher to leave the completer in reference instead of completing it.
        val (tag, future) = attach(TaskDispatcher(request, 2, reference))
        assertEquals("SurfaceRequest-surface-recreation(" + request.hashCode() + ")", tag)
        (reference.get() as Completer).set("surface")
        assertEquals("surface", future.get())
    }

    @Test
    fun streamUpdateCompletesOnItsOwnTagAndDetaches() {
        val binding = StreamBinding()
        val builder = binding.sessionBuilder
        val future = FutureUtils.toFuture(TaskDispatcher(null, 11, binding))
        val key = "androidx.camera.video.VideoCapture.streamUpdate"
        // Attaching must already have tagged the bundle with the completer's hashCode under this
        // key.
        val hash = builder.tagBundle.values[key] as Int
        val callback = builder.callbacks.single()
        // A tag one off the hash must leave the future pending.
        callback.onCaptureCompleted(TagBundle().apply { values[key] = hash + 1 })
        assertFalse(future.isDone)
        assertEquals(callback.completer.hashCode(), hash)
        // The builder's own bundle carries the matching hash, so this call completes the future.
        callback.onCaptureCompleted(builder.tagBundle)
        assertTrue(future.isDone)
        // Completion must also remove the callback from the builder.
        assertTrue(builder.callbacks.isEmpty())
    }

    @Test
    fun screenFlashStartsOnTheMainLooper() {
        val flash = FlashControl(Executors.newSingleThreadScheduledExecutor())
        val ran = AtomicBoolean()
        // The reference holds the runnable that the flash start is expected to run.
        val (tag, future) = attach(TaskDispatcher(flash, 25, AtomicReference(Runnable { ran.set(true) })))
        assertEquals("OnScreenFlashStart", tag)
        // Still pending, so the work was posted to the main looper rather than run inline.
        assertFalse(future.isDone)
        // Runs the posted work, which Robolectric's paused main looper held until now.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(flash.screenFlash && ran.get() && future.isDone)
    }

    @Test
    fun focusPutsTheActionInForceOnItsExecutor() {
        // Focus uses queue as its executor, so the work waits in queued.
        val focus = FocusControl(queue)
        val action = FocusAction(0.5f, 0.5f)
        val (tag, future) = attach(TaskDispatcher(focus, 1, action))
        assertEquals("startFocusAndMetering", tag)
        // Still null, because attaching alone does not put the action in force.
        assertNull(focus.action)
        queued.single().run()
        assertSame(action, focus.action)
        // The future completes with the same action instance.
        assertSame(action, future.get())
    }

    @Test
    fun foregroundPostsTheNotificationUnlessCancelled() {
        val notification = Notification.Builder(context, "work").build()
        // Notification id 7 is posted through queue, and nothing is posted until queued runs.
        val (tag, future) = attach(TaskDispatcher(queue, 22, ForegroundRequest(context, 7, notification)))
        assertEquals("setForegroundAsync", tag)
        // Cancelled before the queue runs, so its work must skip posting id 8.
        FutureUtils.toFuture(TaskDispatcher(queue, 22, ForegroundRequest(context, 8, notification))).cancel(false)
        // Runs both queued tasks in the order they were queued.
        queued.forEach { it.run() }
        val posted = shadowOf(context.getSystemService(android.app.NotificationManager::class.java))
        assertNotNull(posted.getNotification(7))
        assertNull(posted.getNotification(8))
        assertTrue(future.isDone)
    }

    @Test
    fun actionCompletesWithItsResultOrError() {
        // A real thread, so future.get blocks until the action has run.
        val executor = Executors.newSingleThreadExecutor()
        val (tag, future) = attach(TaskDispatcher(executor, Action { "done" }))
        // This job's tag is the UnitValue singleton rather than a string.
        assertSame(UnitValue.INSTANCE, tag)
        assertEquals("done", future.get())
        val error = IllegalStateException("failed")
        // The same exception instance must come back as the failure's cause.
        assertSame(error, failure(FutureUtils.toFuture(TaskDispatcher(executor, Action { throw error }))))
    }
}
