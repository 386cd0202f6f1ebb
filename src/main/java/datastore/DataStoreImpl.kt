package datastore

import app.core2.CoreInitializer
import datastore.flow.SuspendBlock
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// An in-memory store: [stored] is the kept data, [cache] the state last read from it. [tasks] run
// once before the first read; watchers of update notices run on [scope].
@Suppress("UNCHECKED_CAST")
class DataStoreImpl(@Volatile @JvmField var stored: Any?, private val tasks: List<*>, private val scope: CoroutineScope) {
    val cache = Cache()
    val coordinator = Coordinator()
    val initTask = InitTask()
    /**
     * Atomic, as collections may start and complete on different threads.
     */
    private val collectors = AtomicInteger()
    /**
     * Set by the first collector and cancelled by the last; never cleared.
     */
    private var watcher: Job? = null

    class Cache {
        @Volatile
        var currentState: StoreState = Uninitialized
    }

    class Coordinator {
        val mutex = Mutex()
        // Notices of writes made elsewhere; each one makes the watching store read again.
        val updates = MutableSharedFlow<Unit>()

        /**
         * The block runs holding the mutex, so two updates never interleave.
         */
        fun lock(block: UpdateBlock, cont: Continuation<Any?>): Any? =
            suspend { mutex.withLock { block() } }.startCoroutineUninterceptedOrReturn(cont)
    }

    class InitTask {
        /**
         * Completed only once every startup task has succeeded; a failure leaves it open.
         */
        val completion = Job()
    }

    // A failing task leaves the init task open, so the next call runs the tasks again; its error
    // is cached as a read failure, which an update that saw it retries by reloading.
    suspend fun initialize() {
        // Once complete, later calls return at once and the tasks never run again.
        if (initTask.completion.isCompleted) return
        try {
            (SuspendBlock(tasks, null, 1) as suspend (Any?) -> Any?)(InitContext())
        } catch (e: Throwable) {
            cache.currentState = ErrorState(e, -1)
            // Rethrown, so the caller sees the failure as well as the cache.
            throw e
        }
        initTask.completion.complete()
    }

    // Reads the kept data into the cache; with [requireLock] it waits for a running update.
    suspend fun readState(requireLock: Boolean): StoreState {
        // Without the lock the read may run alongside an update and see [stored] before or after
        // it.
        val state = if (requireLock) coordinator.mutex.withLock { Data(stored) } else Data(stored)
        // Each read replaces the cached state, including an earlier error.
        cache.currentState = state
        return state
    }

    // The first collector starts watching update notices, the last one stops it.
    fun onCollectStart() {
        // Only the step from 0 to 1 launches; e.g. counts 1, 2, 1, 0 launch once and cancel once.
        if (collectors.incrementAndGet() == 1) watcher = scope.launch { CoreInitializer(this@DataStoreImpl, 1)(null) }
    }

    fun onCollectComplete() {
        // Cancelling leaves [watcher] set; the next first collector replaces it.
        if (collectors.decrementAndGet() == 0) watcher?.cancel()
    }

    suspend fun onUpdateNotified() {
        // Takes the lock, so it waits for a running update before reading again.
        readState(true)
    }

    // Both take the caller's continuation and return COROUTINE_SUSPENDED when they suspend.
    companion object {
        fun reload(store: DataStoreImpl, cont: Continuation<Any?>): Any? =
            suspend { store.initialize(); store.readState(true) }.startCoroutineUninterceptedOrReturn(cont)

        fun handleUpdate(store: DataStoreImpl, message: UpdateMessage, cont: Continuation<Any?>): Any? =
            SuspendBlock(store, message, null, 2).invoke(null, cont)
    }
}

// Store states; the collectors' `when` over them stays exhaustive.
sealed class StoreState

/**
 * Wraps whatever [stored] held, null included.
 */
class Data(@JvmField val value: Any?) : StoreState()

// A failed read; [version] is -1 when the store never initialized.
open class ErrorState(@JvmField val error: Throwable, @JvmField val version: Int) : StoreState()

// A failed re-read of data read before; handled like any read failure.
class StaleState(error: Throwable, version: Int) : ErrorState(error, version)

class FinalState(@JvmField val error: Throwable) : StoreState()

object Uninitialized : StoreState()

object StateInitializing : StoreState()

// An update waiting in the store's queue; [lastState] is the state its caller last saw.
class UpdateMessage(
    @JvmField val transform: suspend (Any?) -> Any?,
    @JvmField val lastState: StoreState?,
    @JvmField val callerContext: CoroutineContext
)

// The update run under the coordinator lock: the transform runs in the caller's context and a
// changed result is kept. Callers pass null for [completion], which is unused.
@Suppress("UNUSED_PARAMETER")
class UpdateBlock(
    private val store: DataStoreImpl,
    private val context: CoroutineContext,
    private val transform: Function2<Any?, Any?, Any?>,
    completion: Continuation<Any?>?
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        // Needs Data in the cache; any other state makes this cast throw.
        val data = store.cache.currentState as Data
        val value = withContext(context, SuspendBlock(transform, data, null) as suspend CoroutineScope.() -> Any?)
        // Compared with equals: an equal result writes nothing and keeps the cached state.
        if (value != data.value) {
            // Written before the cache, so the cache never shows a value [stored] does not hold.
            store.stored = value
            store.cache.currentState = Data(value)
        }
        return value
    }
}

class Holder(@JvmField var value: Any?)

// Handed to each startup task; the in-memory store puts nothing in it.
class InitContext
