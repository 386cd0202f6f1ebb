package app.core2

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext

// The store and its states are datastore's; these are this package's names for them.
typealias PersistentStore = datastore.DataStoreImpl
typealias StoreState = datastore.StoreState
typealias StateWithData = datastore.Data
typealias StateReadFailed = datastore.ErrorState
typealias StateClosed = datastore.FinalState
typealias StateUninitialized = datastore.Uninitialized
typealias StateInitializing = datastore.StateInitializing

// A block bound to a context; once [closed] is set it must not start.
class ScopedCoroutine(@JvmField val context: CoroutineContext, private val block: suspend () -> Any?) {
    @JvmField
    val closed = AtomicBoolean()

    /**
     * Does not check [closed] itself; whoever starts the block must look first.
     */
    suspend fun runBlock(): Any? = block()
}
