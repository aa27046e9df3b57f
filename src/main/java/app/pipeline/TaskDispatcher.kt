/*
 * Implements many unrelated callback interfaces in one class. The integer kind is fixed when the
 * object is built, and most overrides branch on it. Each branch casts the captured target and
 * payload to the types it expects, so a kind paired with the wrong objects fails with a
 * ClassCastException only when the callback fires. Interfaces with a single use ignore kind
 * entirely. The class keeps no mutable state of its own. Any shared state lives in the captured
 * objects, such as atomic flags, references, completers and stores.
 */
package app.pipeline

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.SystemClock
import android.os.Trace
import async.FutureHelpers
import async.FutureTransform
import async.ImmediateFuture
import async.TimeoutResolver
import camera.CaptureController
import camera.CaptureStage
import camera.DeferredSurface
import camera.Source
import camera.SourceListener
import camera.StreamBinding
import camera.SurfaceClosedException
import camera.TaskRunnable
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseCommonRegistrar
import components.ComponentDefinition
import components.ComponentFactory
import core.UnitValue
import effects.GlProcessor
import effects.SnapshotResolver
import errors.ChannelError
import executors.FutureUtils
import foreground.ForegroundRequest
import functions.Action
import futures.Completer
import futures.CompleterResolver
import futures.FutureSource
import geofence.WorkerHandle
import gl.GlChecks
import gl.InputFormat
import guard.GuardedWork
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodChannel
import io.sentry.IScope
import io.sentry.ITransaction
import io.sentry.Scope
import io.sentry.ScopeCallback
import io.sentry.Sentry
import io.sentry.SentryOptions
import io.sentry.android.core.AnrV2Integration
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.android.core.cache.AndroidEnvelopeCache
import io.sentry.android.core.internal.gestures.SentryGestureListener
import io.sentry.flutter.SentryFlutterPlugin
import io.sentry.util.HintUtils
import logging.Logger
import metrics.DropReason
import model.Priority
import overlay.OverlayProcessor
import results.FutureResult
import scheduling.FailureCallback
import scheduling.Uploader
import session.CaptureSession
import session.Container
import session.FlashControl
import session.FocusControl
import session.FocusTask
import session.SyncCaptureSession
import store.DatabaseFunction
import store.EventStore
import store.Metadata
import store.StoredEvent
import support.CallbackSource
import support.ExecutorProvider
import transport.TransportContext
import video.StreamUpdateCallback
import work.CancelFlagSetter
import work.DirectExecutor
import work.WorkResult
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.Objects
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Shared implementation of many callback interfaces; [kind] selects the behaviour
 * an instance performs, with [target] and [payload] as its captured values.
 */
class TaskDispatcher(
    val target: Any?,
    val kind: Int,
    val payload: Any?
) : CompleterResolver, SourceListener, ComponentFactory, BasicMessageChannel.Reply<Any?>, InputFormatListener,
    FutureTransform, GuardedWork, DatabaseFunction,
    OnCompleteListener<Any?>, Continuation<Any?, Any?>, HintUtils.SentryConsumer<Any>,
    Scope.IWithTransaction, ScopeCallback, Sentry.OptionsConfiguration<SentryOptions> {

    /**
     * Fixes kind 8, so attach posts GL renderer initialisation for this processor onto its GL
     * thread.
     */
    constructor(target: GlProcessor, payload: RendererConfig) : this(target, 8, payload)

    /**
     * Fixes kind 9, the same GL initialisation path as kind 8 but for an overlay processor.
     */
    constructor(target: OverlayProcessor, payload: RendererConfig) : this(target, 9, payload)

    /**
     * Fixes kind 23, so attach runs the action on this executor service and returns
     * UnitValue.INSTANCE instead of a label.
     */
    constructor(target: ExecutorService, payload: Action) : this(
        target,
        23,
        payload
    )

    /**
     * Ignores kind. It forwards the captured scope, the supplied transaction and the listener, in
     * that order, to a static helper on the listener class.
     */
    override fun accept(transaction: ITransaction?) {
        val listener = target as SentryGestureListener
        SentryGestureListener.d(payload as IScope?, transaction, listener)
    }

    /**
     * Fills one batch of at most batchLimit events. Events at the context's own priority are
     * loaded first, and each other priority then tops up the batch in enum order. For example,
     * with a limit of 100 and 60 events loaded first, the next priority may add up to 40; if it
     * adds 40, the following pass computes 0 remaining and stops. Metadata rows for every
     * collected id are then merged into the events.
     */
    override fun applyToDatabase(input: Any?): Any {
        val database = input as SQLiteDatabase
        val store = target as EventStore
        val config = store.config
        val batchLimit = config.batchLimit
        val context = payload as TransportContext
        val list = store.loadEvents(database, context, batchLimit)
        val priorities = Priority.values()
        var index = 0
        val len = priorities.size
        while (index < len) {
            val priority = priorities[index]
            index++
            if (priority == context.priority) continue
            val size = list.size
            // Remaining space is recomputed from the list's current size on every pass, because
            // each top-up grows the list.
            val remaining = batchLimit - size
            if (remaining <= 0) {
                break
            }
            // Builds a context that differs from the original only in priority, keeping backend
            // name and extras.
            val contextBuilder = TransportContext.builder()
            contextBuilder.setBackendName(context.backendName)
            contextBuilder.priority = priority
            contextBuilder.extras = context.extras
            list.addAll(store.loadEvents(database, contextBuilder.build(), remaining))
        }

        // Groups metadata rows by event id, with one set per event that has any rows.
        val map: MutableMap<Long, MutableSet<Metadata>> = HashMap()

        // Event ids are written directly into the selection, separated by commas. For example, ids
        // 4, 7 and 9 give the selection event_id IN (4,7,9).
        val builder = StringBuilder("event_id IN (")
        run {
            var position = 0
            val size = list.size
            while (position < size) {
                builder.append(list[position].id)
                if (position < list.size - 1) {
                    builder.append(',')
                }
                position++
            }
        }

        builder.append(')')

        // No selection arguments are passed, because the ids are already part of the selection
        // text.
        val cursor: Cursor = database.query(
            "event_metadata", arrayOf("event_id", "name", "value"),
            builder.toString(), null, null, null, null
        )
        // The finally block closes the cursor even if reading a row throws.
        try {
            while (cursor.moveToNext()) {
                val eventId = cursor.getLong(0)
                // A set is created only the first time an event id appears among the rows.
                var set = map[eventId]
                if (set == null) {
                    set = HashSet()
                    map[eventId] = set
                }
                set.add(
                    Metadata(cursor.getString(1), cursor.getString(2))
                )
            }
        } finally {
            cursor.close()
        }
        // A list iterator is used so each enriched event replaces the original in place,
        // preserving the batch order.
        val iterator = list.listIterator()
        while (iterator.hasNext()) {
            val storedEvent = iterator.next()
            // Events with no metadata rows are kept exactly as loaded.
            if (!map.containsKey(storedEvent.id)) {
                continue
            }
            val eventBuilder = storedEvent.event.toBuilder()
            for (metadata in map[storedEvent.id]!!) {
                eventBuilder.addMetadata(metadata.name, metadata.value)
            }
            val record = eventBuilder.build()
            // Keeps the stored id and context and swaps in the event rebuilt with its metadata.
            iterator.set(
                StoredEvent(
                    storedEvent.id, storedEvent.context, record
                )
            )
        }
        // Returns the same list object that the first load produced, now holding the enriched
        // events.
        return list
    }

    /**
     * Distinguished from the transaction overload by its parameter type. It casts the hint to an
     * ANR hint and hands it, together with the captured cache and options, to a static helper on
     * the cache class.
     */
    override fun accept(hint: Any) {
        val anrHint = hint as AnrV2Integration.AnrV2Hint
        AndroidEnvelopeCache.d(
            target as AndroidEnvelopeCache?,
            payload as SentryAndroidOptions?, anrHint
        )
    }

    /**
     * Produces a future per kind: 10 takes a picture, 24 prepares and opens a session, 26 wraps a
     * source with a timeout, and any other kind validates resolved surfaces.
     */
    override fun apply(input: Any?): FutureResult {
        when (kind) {
            10 -> {
                val controller = target as CaptureController
                val stages = payload as ArrayList<*>
                // Quality and rotation are read only from the first stage's options, with defaults
                // of 100 and 0. requireNonNull throws if the lookup still yields null.
                val quality: Int = Objects.requireNonNull<Int>(
                    (stages[0] as CaptureStage).options.retrieve(
                        CaptureStage.QUALITY,
                        100
                    ) as Int?
                )
                val rotation: Int = Objects.requireNonNull<Int>(
                    (stages[0] as CaptureStage).options.retrieve(
                        CaptureStage.ROTATION, 0
                    ) as Int?
                )
                val pipeline = controller.host.node.pipeline

                val future: FutureResult
                // A missing pipeline is reported as an already failed future rather than thrown,
                // so callers always receive a future.
                if (pipeline != null) {
                    val processor = pipeline.processor
                    val resolver = SnapshotResolver(
                        processor,
                        quality, rotation
                    )
                    val resolved = FutureUtils.toFuture(resolver)
                    future = FutureHelpers.wrap(resolved)
                } else {
                    val error: Throwable = Exception("Failed to take picture: pipeline is not ready.")
                    future = ImmediateFuture(1, error)
                }
                return future
            }
            24 -> {
                val session = target as CaptureSession
                // prepare runs before the payload barrier is released, and open runs only after
                // the release.
                session.prepare()
                (payload as Barrier).release()
                return session.open()
            }
            26 -> {
                val flash = target as FlashControl
                // Three seconds converts to 3000 milliseconds, which becomes the limit given to
                // the resolver.
                val timeoutMillis: Long = TimeUnit.SECONDS.toMillis(3)
                val source = payload as FutureSource
                val executor = flash.executor
                val resolver = TimeoutResolver(
                    source, executor, timeoutMillis, 0
                )
                return FutureUtils.toFuture(resolver)
            }
            else -> {
                // Here the input holds the resolved surfaces, and the payload holds the deferred
                // surfaces in the same order, so the indexes line up.
                val list = input as List<*>
                val session = target as SyncCaptureSession
                Logger.debug(
                    "SyncCaptureSessionBase", ("[" + session
                            + "] getSurface done with results: " + list)
                )

                val future: ImmediateFuture

                // An empty result yields a failed future with an IllegalArgumentException instead
                // of opening a session.
                if (list.isEmpty()) {
                    val error: Throwable =
                        IllegalArgumentException("Unable to open capture session without surfaces")
                    future = ImmediateFuture(
                        1, error
                    )
                } else if (list.contains(null)) {
                    // Only the first null is reported. For example, results [s0, null, null]
                    // report the deferred surface at index 1 as closed.
                    val surfaceIndex = list.indexOf(null)
                    val surface = (payload as ArrayList<*>)[surfaceIndex] as DeferredSurface
                    val error: Throwable =
                        SurfaceClosedException("Surface closed", surface)
                    future = ImmediateFuture(
                        1, error
                    )
                } else {
                    // When every surface resolved, the same list is passed on in a succeeded
                    // future.
                    future = FutureHelpers.succeeded(list)
                }
                return future
            }
        }
    }

    /**
     * The source passed in is not used. The payload listener is told that the captured target
     * changed instead: an ObservedValue for kind 1, and a CallbackSource for every other kind.
     */
    override fun onSourceChanged(source: Source) {
        when (kind) {
            1 -> {
                val observed = target as ObservedValue
                (payload as SourceListener).onSourceChanged(observed)
                return
            }
            else -> {
                val callbackSource = target as CallbackSource
                (payload as SourceListener).onSourceChanged(callbackSource)
                return
            }
        }
    }

    /**
     * Runs store work and always returns null. Kind 12 deletes events by id; any other kind
     * records drop counts.
     */
    override fun execute(): Any? {
        when (kind) {
            12 -> {
                val store = (target as Uploader).store
                val ids = payload as Iterable<*>
                // When there are no ids, no statement is compiled, so nothing touches the
                // database.
                if (ids.iterator().hasNext()) {
                    val sql = "DELETE FROM events WHERE _id in " + EventStore.toIdList(ids)
                    store.getDatabase().compileStatement(sql).execute()
                }
                return null
            }
            else -> {
                val uploader = target as Uploader
                // Each map entry pairs a name with an Int count. Every entry is recorded as its
                // own drop, with the count widened to Long and the same reason.
                for (entry in (payload as HashMap<*, *>).entries) {
                    val count = (entry.value as Int).toLong()
                    val reason = DropReason.INVALID_PAYLOD
                    val key = entry.key as String
                    uploader.metricsStore.recordDrop(
                        count, reason, key
                    )
                }
                return null
            }
        }
    }

    /**
     * Picks YUV input only when the requested spec supports it and the new input info prefers it;
     * otherwise it picks the default format.
     */
    override fun onInputChanged(info: InputInfo) {
        val processor = target as GlProcessor
        var format = InputFormat.DEFAULT
        val request = payload as RequestedSurface
        if (request.spec.supportsYuv() && info.prefersYuv) {
            format = InputFormat.YUV
        }
        val renderer = processor.renderer
        // Both checks run before any renderer field is touched, so a call on an uninitialised
        // renderer or on the wrong thread is rejected first.
        GlChecks.checkInitialized(renderer.initialized, true)
        GlChecks.checkGlThread(renderer.glThread as Thread)
        // The format is reapplied to the output surface only when it actually changes, so repeated
        // identical notifications do no GL work.
        if (renderer.inputFormat !== format) {
            renderer.inputFormat = format
            renderer.applyFormat(renderer.outputSurface)
        }
    }

    /**
     * The options cast to the Android variant fails for any other options type. The arguments map
     * and options are then handed to a static helper on the plugin class.
     */
    override fun configure(options: SentryOptions) {
        val arguments = payload as Map<String, Any>
        val androidOptions = options as SentryAndroidOptions
        SentryFlutterPlugin.b(
            target as SentryFlutterPlugin?, arguments,
            androidOptions
        )
    }

    /**
     * Kind 3 builds a LibraryVersion named by the target string, with a value read from the
     * Android context. Any other kind runs the definition's factory inside a trace section named
     * by the target.
     */
    override fun create(container: Container): Any? {
        when (kind) {
            3 -> {
                val context = container.get(Context::class.java) as Context
                val value: String
                // The extractor's own kind chooses the value: 13 gives the target SDK, 14 the
                // minimum SDK, 15 the device type, and anything else the installer. Each falls
                // back to an empty string when the information is missing.
                when ((payload as InfoExtractor).kind) {
                    13 -> {
                        val applicationInfo = context.applicationInfo
                        value = if (applicationInfo != null) {
                            applicationInfo.targetSdkVersion.toString()
                        } else ""
                    }

                    14 -> {
                        val applicationInfo = context.applicationInfo
                        value =
                            if (applicationInfo != null) applicationInfo.minSdkVersion.toString() else ""
                    }

                    15 -> {
                        // Features are checked in a fixed order and the first match wins. A device
                        // reporting both the television and automotive features yields "tv".
                        value = if (context.packageManager.hasSystemFeature(
                                "android.hardware.type.television"
                            )
                        ) {
                            "tv"
                        } else if (context.packageManager
                                .hasSystemFeature("android.hardware.type.watch")
                        ) {
                            "watch"
                        } else if (context.packageManager
                                .hasSystemFeature("android.hardware.type.automotive")
                        ) {
                            "auto"
                        } else if (context.packageManager
                                .hasSystemFeature("android.hardware.type.embedded")
                        ) {
                            "embedded"
                        } else {
                            ""
                        }
                    }

                    else -> {
                        // The platform returns null when no installer is recorded for the package,
                        // and the value then falls back to an empty string.
                        val installerPackageName = context.packageManager
                            .getInstallerPackageName(context.packageName)
                        value = if (installerPackageName != null) FirebaseCommonRegistrar.a(
                                installerPackageName
                            )
                        else
                            ""
                    }
                }
                return LibraryVersion(target as String, value)
            }

            else -> {
                val sectionName = target as String
                val definition = payload as ComponentDefinition
                // The finally block keeps beginSection and endSection paired on this thread even
                // when the factory throws.
                try {
                    Trace.beginSection(sectionName)
                    return definition.factory.create(container)
                } finally {
                    Trace.endSection()
                }
            }
        }
    }

    /**
     * Each branch starts asynchronous work that will complete the given completer later. Each
     * returns a label string, except kind 23, which returns UnitValue.INSTANCE.
     */
    override fun attach(completer: Completer): Any? {
        when (kind) {
            0 -> {
                val camera = target as CameraSystem
                // The timestamp is taken before posting, so the init task's start time includes
                // any time spent queued on the executor.
                val elapsedRealtime = SystemClock.elapsedRealtime()
                val context = payload as Context?

                val executor = camera.executor
                executor.execute(
                    InitTask(
                        camera, context, executor, 1,
                        completer, elapsedRealtime
                    )
                )
                return "CameraX initInternal"
            }

            2 -> {
                val request = target as RequestedSurface
                (payload as AtomicReference<Any?>).set(completer)
                return "SurfaceRequest-surface-recreation(" + request.hashCode() + ")"
            }

            8 -> {
                val processor = target as GlProcessor
                val config = payload as RendererConfig?
                processor.runOnGlThread(
                    TaskRunnable(
                        processor, config, completer
                    ), FailureCallback(2)
                )
                return "Init GlRenderer"
            }

            9 -> {
                val processor = target as OverlayProcessor
                val config = payload as RendererConfig?
                processor.runOnGlThread(
                    TaskRunnable(
                        processor, config, completer
                    ), FailureCallback(2)
                )
                return "Init GlRenderer"
            }

            11 -> {
                // The completer's hash is written into the session's tag bundle and into the
                // returned label. A hash of 0x1a2b gives the label
                // androidx.camera.video.VideoCapture.streamUpdate[0x1a2b].
                val hashCode = completer.hashCode()
                val binding = payload as StreamBinding
                binding.sessionBuilder.tagBundle.values.put(
                    "androidx.camera.video.VideoCapture.streamUpdate",
                    hashCode
                )
                // The same flag object is given to both the stream callback and the completion
                // listener task.
                val cancelled = AtomicBoolean(false)
                val callback = StreamUpdateCallback(
                    cancelled, completer, binding
                )
                // The listener runs on a direct executor when the completer finishes. It is
                // registered before the callback is added to the session builder.
                completer.addListener(
                    TaskRunnable(
                        cancelled, binding, callback, 9
                    ), ExecutorProvider.directExecutor()
                )
                binding.sessionBuilder.addCallback(callback)
                return String.format(
                    "%s[0x%x]", "androidx.camera.video.VideoCapture.streamUpdate",
                    completer.hashCode()
                )
            }

            22 -> {
                // The listener wires the completer's outcome to this flag, which the runnable
                // receives along with the foreground request.
                val cancelled = AtomicBoolean(false)
                completer.addListener(
                    CancelFlagSetter(cancelled, 0), DirectExecutor.INSTANCE
                )

                val request = payload as ForegroundRequest?

                val runnable = TaskRunnable(
                    cancelled, completer, request, 25
                )

                (target as Executor).execute(runnable)

                return "setForegroundAsync"
            }

            23 -> {
                val cancelled = AtomicBoolean(false)
                // Same flag wiring as kind 22, using a different CancelFlagSetter mode, before the
                // action is submitted to the executor service.
                completer.addListener(
                    CancelFlagSetter(cancelled, 1), DirectExecutor.INSTANCE
                )

                val action = payload as Action?
                val runnable = TaskRunnable(
                    cancelled, completer, action
                )
                (target as ExecutorService).execute(runnable)
                return UnitValue.INSTANCE
            }

            25 -> {
                val flash = target as FlashControl
                // The flash task is posted to the main executor with the shared reference and the
                // completer.
                ExecutorProvider.mainExecutor().execute(
                    TaskRunnable(
                        flash, payload as AtomicReference<*>?, completer, 29
                    )
                )
                return "OnScreenFlashStart"
            }

            else -> {
                // Every kind not matched above starts focus and metering on the focus control's
                // own executor.
                val focus = target as FocusControl
                val action = payload as FocusAction?
                val task = FocusTask(
                    focus, completer, action, 0
                )
                focus.executor.execute(task)
                return "startFocusAndMetering"
            }
        }
    }

    /**
     * The completed task is ignored. Only the captured intent is handed to the target.
     */
    override fun onComplete(task: Task<Any?>) {
        (target as com.google.firebase.messaging.g_2).a(payload as Intent?)
    }

    /**
     * A list reply ends the worker with success or a channel error. Any other reply, including
     * null, ends it with a connection error that names the channel.
     */
    override fun reply(response: Any?) {
        val handle = target as WorkerHandle
        val worker = handle.worker
        if (response is List<*>) {
            // A list with more than one element is treated as an error reply of code, message and
            // optional details. In every branch the worker is then given a result, carrying any failure.
            if (response.size > 1) {
                val code = response[0] as String
                val message = response[1] as String
                val details = response[2] as String?
                val failure = FutureUtils.createFailure(
                    ChannelError(code, message, details)
                )
                worker!!.d(
                    WorkResult(failure)
                )
                return
            }
            // A list of zero or one element counts as success and gives an empty WorkResult.
            worker!!.d(
                WorkResult()
            )
            return
        }
        val channelName = payload as String
        // For a channel named sync, the message reads: Unable to establish connection on channel:
        // 'sync'.
        val message = Strings.concat(
            "Unable to establish connection on channel: '",
            channelName, "'."
        )
        val failure = FutureUtils.createFailure(
            ChannelError(
                "channel-error", message, ""
            )
        )
        worker!!.d(
            WorkResult(failure)
        )
    }

    /**
     * Kind 19 forwards the scope and captured transaction to a static helper on the listener
     * class. Other kinds forward the target string and method result to a static helper on the
     * plugin class.
     */
    override fun run(scope: IScope) {
        when (kind) {
            19 -> {
                val listener = target as SentryGestureListener
                SentryGestureListener.a(
                    scope, payload as ITransaction?,
                    listener
                )
                return
            }

            else -> {
                SentryFlutterPlugin.a(
                    target as String?, payload as MethodChannel.Result?, scope
                )
                return
            }
        }
    }

    /**
     * The captured key is removed while holding the target's monitor, so it does not interleave
     * with other code locking that object. The input task is returned unchanged, so the
     * continuation passes the original outcome through.
     */
    override fun then(task: Task<Any?>): Any? {
        val deduplicator = target as com.google.firebase.messaging.j_2
        val key = payload as String?
        synchronized(deduplicator) {
            deduplicator.b.remove(key)
            return task
        }
    }
}
