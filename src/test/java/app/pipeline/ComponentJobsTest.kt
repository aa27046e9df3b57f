/*
 * Drives TaskDispatcher, built from an argument, a number and a second argument, through its
 * create, onComplete, then and reply entry points under Robolectric. The one Container holds the
 * Robolectric application as its Context, and both create tests resolve through it. The other
 * tests read back fields that the stubs set, so each assertion shows which stub call the
 * dispatcher made and with what argument.
 */
package app.pipeline

import android.content.Context
import android.content.Intent
import com.chunkytofustudios.native_geofence.NativeGeofenceBackgroundWorker
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.g_2
import com.google.firebase.messaging.j_2
import components.ComponentDefinition
import components.ComponentFactory
import errors.ChannelError
import geofence.WorkerHandle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import session.Container

@RunWith(RobolectricTestRunner::class)
class ComponentJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Maps Context to the application, so a factory that asks the container for Context gets the
     * very instance the assertions compare with assertSame.
     */
    private val container = Container(mapOf(Context::class.java to context))

    @Test
    fun libraryVersionReportsTheChosenAppValue() {
        // Builds a fresh dispatcher on each call, so every assertion sees the package state set
        // just before it; the InfoExtractor number picks which app value is reported.
        fun version(k: Int) = TaskDispatcher("name", 3, InfoExtractor(k)).create(container)
        context.applicationInfo.targetSdkVersion = 33
        context.applicationInfo.minSdkVersion = 24
        assertEquals(LibraryVersion("name", "33"), version(13))
        assertEquals(LibraryVersion("name", "24"), version(14))
        // 15 reports a device type and 0 an installer name; with no feature flag and no installer
        // set, both come back empty.
        assertEquals(LibraryVersion("name", ""), version(15))
        assertEquals(LibraryVersion("name", ""), version(0))
        shadowOf(context.packageManager).setSystemFeature("android.hardware.type.automotive", true)
        assertEquals(LibraryVersion("name", "auto"), version(15))
        shadowOf(context.packageManager).setSystemFeature("android.hardware.type.watch", true)
        // Automotive is still set here, so with both features present the watch result wins.
        assertEquals(LibraryVersion("name", "watch"), version(15))
        context.packageManager.setInstallerPackageName(context.packageName, "store app/x")
        // The installer name comes back with its space and slash turned into underscores, the same
        // replacement FirebaseCommonRegistrar.a makes.
        assertEquals(LibraryVersion("name", "store_app_x"), version(0))
    }

    @Test
    fun tracedCreateGivesWhatTheFactoryMakesOrItsError() {
        val error = IllegalStateException()
        fun create(fails: Boolean) = TaskDispatcher("section", 0, ComponentDefinition(object : ComponentFactory {
            override fun create(container: Container) = if (fails) throw error else container.get(Context::class.java)
        })).create(container)
        assertSame(context, create(false))
        // assertSame shows that the factory's own exception instance is rethrown, not wrapped.
        assertSame(error, assertThrows(IllegalStateException::class.java) { create(true) })
    }

    @Test
    fun intentFinishMarksTheIntentHandled() {
        val handler = g_2()
        val intent = Intent("message")
        TaskDispatcher(handler, 0, intent).onComplete(Task())
        assertSame(intent, handler.finished)
    }

    @Test
    fun deduplicatorForgetsOnlyTheKey() {
        val deduplicator = j_2()
        deduplicator.b["key"] = 1
        deduplicator.b["other"] = 2
        val task = Task<Any?>()
        // then hands back the task it was given and removes only the entry under the dispatcher's
        // key, leaving other in place.
        assertSame(task, TaskDispatcher(deduplicator, 0, "key").then(task))
        assertEquals(mapOf("other" to 2), deduplicator.b)
    }

    @Test
    fun channelReplyFinishesTheWorker() {
        // A list of code, message and details gives a ChannelError with that code, a one-item list
        // gives no failure, and any other reply, here a plain string, gives the code
        // channel-error.
        for ((response, code) in listOf(listOf("code", "message", null) to "code", listOf(true) to null, "unreachable" to "channel-error")) {
            val worker = NativeGeofenceBackgroundWorker()
            TaskDispatcher(WorkerHandle(worker), 0, "channel").reply(response)
            // The !! also checks that every reply finishes the worker, whether it fails or not.
            assertEquals(code, worker.result!!.failure?.let { (failure(it) as ChannelError).code })
        }
    }
}
