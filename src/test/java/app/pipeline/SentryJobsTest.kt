/*
 * Checks TaskDispatcher callbacks that act on a Sentry Scope, Android options and an envelope
 * cache, as plain JUnit tests without a Robolectric runner. The Scope is a field, so each test
 * starts from a fresh one; the gesture listener, Flutter plug-in and cache are stubs whose fields
 * record what the dispatcher handed them.
 */
package app.pipeline

import io.flutter.plugin.common.MethodChannel
import io.sentry.ITransaction
import io.sentry.NoOpScopes
import io.sentry.Scope
import io.sentry.SentryOptions
import io.sentry.SentryTracer
import io.sentry.TransactionContext
import io.sentry.android.core.AnrV2Integration
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.android.core.cache.AndroidEnvelopeCache
import io.sentry.android.core.internal.gestures.SentryGestureListener
import io.sentry.flutter.SentryFlutterPlugin
import io.sentry.util.HintUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class SentryJobsTest {
    private val scope = Scope(SentryOptions())

    /**
     * Every call makes a distinct tracer, so the gesture test can tell transactions apart by
     * identity.
     */
    private fun transaction(): ITransaction = SentryTracer(TransactionContext("tap", "ui.action"), NoOpScopes.getInstance())

    @Test
    fun gestureTransactionIsSetThenClearedWhileActive() {
        val listener = SentryGestureListener()
        val active = transaction()
        // Code 19 with a transaction sets it on both the scope and the listener.
        TaskDispatcher(listener, 19, active).run(scope)
        assertSame(active, scope.transaction)
        assertSame(active, listener.activeTransaction)
        val other = transaction()
        scope.setTransaction(other)
        // withTransaction passes in the scope's current transaction; it is not the listener's
        // active one, so the scope keeps it.
        scope.withTransaction(TaskDispatcher(listener, 0, scope))
        assertSame(other, scope.transaction)
        scope.setTransaction(active)
        scope.withTransaction(TaskDispatcher(listener, 0, scope))
        // Once the current transaction is the listener's active one, it is cleared.
        assertNull(scope.transaction)
    }

    @Test
    fun flutterScopeCallRemovesTheTagAndAnswers() {
        scope.setTag("key", "1")
        scope.setTag("other", "2")
        val answers = mutableListOf<Any?>()
        TaskDispatcher("key", 0, object : MethodChannel.Result {
            override fun success(result: Any?) {
                answers.add(result)
            }
        }).run(scope)
        // Only the tag under the dispatcher's key is removed, and the result is answered exactly
        // once.
        assertEquals(mapOf("other" to "2"), scope.tags)
        assertEquals(1, answers.size)
    }

    @Test
    fun flutterOptionsTakeDsnAndEnvironment() {
        val options = SentryAndroidOptions()
        // A DSN in the usual key@host/project form, compared back unchanged.
        val dsn = "https://key@localhost/1"
        TaskDispatcher(SentryFlutterPlugin(), 0, mapOf("dsn" to dsn, "environment" to "staging")).configure(options)
        assertEquals(dsn, options.dsn)
        assertEquals("staging", options.environment)
    }

    @Test
    fun anrHintIsKeptAsTheLastReported() {
        val cache = AndroidEnvelopeCache()
        val hint = HintUtils.createWithTypeCheckHint(AnrV2Integration.AnrV2Hint(123))
        // Any::class.java matches every hint, so the callback runs with the AnrV2Hint and its
        // timestamp becomes the cache's last reported ANR.
        HintUtils.runIfHasType(hint, Any::class.java, TaskDispatcher(cache, 0, SentryAndroidOptions()))
        assertEquals(123L, cache.lastReportedAnr)
    }
}
