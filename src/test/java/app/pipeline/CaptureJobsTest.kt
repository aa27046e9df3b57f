package app.pipeline

import camera.DeferredSurface
import camera.SurfaceClosedException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import session.SyncCaptureSession
import java.util.concurrent.ExecutionException

@RunWith(RobolectricTestRunner::class)
class CaptureJobsTest {

    private fun failure(future: java.util.concurrent.Future<*>): Throwable =
        try {
            future.get()
            throw AssertionError("future succeeded")
        } catch (e: ExecutionException) {
            e.cause!!
        }

    @Test
    fun surfaceCheckPassesSurfacesAndNamesTheMissingOne() {
        val requested = arrayListOf(DeferredSurface(), DeferredSurface())
        val dispatcher = TaskDispatcher(SyncCaptureSession(), 0, requested)
        val surfaces = listOf("a", "b")
        assertSame(surfaces, dispatcher.apply(surfaces).get())
        val empty = failure(dispatcher.apply(emptyList<Any>()))
        assertEquals(IllegalArgumentException::class.java, empty.javaClass)
        assertEquals("Unable to open capture session without surfaces", empty.message)
        val closed = failure(dispatcher.apply(listOf("a", null))) as SurfaceClosedException
        assertSame(requested[1], closed.surface)
    }
}
