/*
 * Coroutine tests for a preferences data store built as DataStoreImpl from version 1, a list of
 * init tasks and the test scope. They cover the init and read path, updates that run under the
 * coordinator's mutex, the actor that drains queued update messages, and the collectors that turn
 * store states into values for downstream. Each test runs inside runTest, so advanceUntilIdle
 * drives the launched work in a fixed order. The helpers build stores, create increment updates,
 * call handleUpdate directly, and turn a thrown exception into a value that can be asserted.
 */
package datastore

import androidx.datastore.preferences.core.preferencesOf
import androidx.datastore.preferences.core.stringPreferencesKey
import app.core2.CoreInitializer
import app.core2.ExceptionHandlingCollector
import app.core2.ScopedCoroutine
import app.core2.ScopedCoroutineBlock
import datastore.flow.SuspendBlock
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import messaging.MessageChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@Suppress("UNCHECKED_CAST")
@OptIn(ExperimentalCoroutinesApi::class)
// runTest looks up Dispatchers.Main, which needs Android's classes, so this runs in the sandbox.
@RunWith(RobolectricTestRunner::class)
class PreferencesStoreTest {
    private fun TestScope.store(vararg tasks: suspend (InitContext) -> Unit) = DataStoreImpl(1, tasks.toList(), this)
    /**
     * An update that adds one to the current Int; last is the state the caller saw, which decides
     * whether a stored error is read again or rethrown.
     */
    private fun inc(last: StoreState?) = UpdateMessage({ it as Int + 1 }, last, EmptyCoroutineContext)
    private suspend fun update(s: DataStoreImpl, m: UpdateMessage) =
        suspendCoroutineUninterceptedOrReturn<Any?> { DataStoreImpl.handleUpdate(s, m, it) }
    private suspend fun failure(block: suspend () -> Any?) = runCatching { block() }.exceptionOrNull()

    @Test
    fun actorAppliesQueuedUpdatesUntilNonePending() = runTest {
        val s = store()
        // Reading first puts Data 1 in the cache, the value the later increments build on.
        s.readState(false)
        val channel = Channel<Any?>(Channel.UNLIMITED)
        repeat(2) { channel.send(inc(null)) }
        // The counter starts at the two queued messages, so the actor applies both before it
        // stops.
        val actor = MessageChannel(this, SuspendBlock(s, null, 4), channel, Holder(AtomicInteger(2)))
        launch(block = SuspendBlock(actor, null, 5) as suspend CoroutineScope.() -> Unit).join()
        // 1 plus two increments gives 3.
        assertEquals(3, s.stored)
        assertEquals(3, (s.cache.currentState as Data).value)
    }

    @Test
    fun readStateKeepsClosedReportsInitFailureElseReads() = runTest {
        val boom = Exception("boom")
        val closed = store({ throw boom })
        closed.cache.currentState = FinalState(boom)
        // A store that is already in its final state hands back that same state without reading.
        assertSame(closed.cache.currentState, CoreInitializer(closed, 2)(null))
        val failed = CoreInitializer(store({ throw boom }), 2)(null) as ErrorState
        // An init failure surfaces as an ErrorState with version -1 that carries the task's
        // exception.
        assertEquals("boom" to -1, failed.error.message to failed.version)
        var runs = 0
        val s = store({ runs++ })
        repeat(2) { assertEquals(1, (CoreInitializer(s, 2)(null) as Data).value) }
        // The init task ran only once across two reads; the second read reuses the initialized
        // state.
        assertEquals(1, runs)
    }

    @Test
    fun collectorsWatchUpdateNoticesOnlyAfterInit() = runTest {
        val s = store()
        // The casts expose the start and completion blocks as onStart and onCompletion actions, so
        // watching lasts as long as the flow.
        val start = CoreInitializer(s, 0) as suspend FlowCollector<Any?>.() -> Unit
        val end = ScopedCoroutineBlock(s) as suspend FlowCollector<Any?>.(Throwable?) -> Unit
        flowOf(0).onStart(start).onCompletion(end).collect {
            s.stored = 2
            advanceUntilIdle()
            // This notice comes before init, so the cache stays Uninitialized.
            s.coordinator.updates.emit(Unit)
            advanceUntilIdle()
            assertSame(Uninitialized, s.cache.currentState)
            s.initialize()
            advanceUntilIdle()
            s.coordinator.updates.emit(Unit)
            advanceUntilIdle()
            // After init, a notice reloads the stored 2.
            assertEquals(2, (s.cache.currentState as Data).value)
        }
        advanceUntilIdle()
        s.stored = 3
        s.coordinator.updates.emit(Unit)
        advanceUntilIdle()
        // Once the flow has completed, a new notice leaves the cache at 2 instead of loading 3.
        assertEquals(2, (s.cache.currentState as Data).value)
    }

    @Test
    fun collectorsUnwrapStatesAndEmitPreferenceKeys() = runTest {
        val got = mutableListOf<Any?>()
        val down = FlowCollector<Any?> { got += it }
        // With 0, ExceptionHandlingCollector passes a Data state's value downstream, and an
        // ErrorState is thrown as its exception.
        flowOf(Data(7)).collect(ExceptionHandlingCollector(down, 0))
        assertEquals("boom", failure { flowOf(ErrorState(Exception("boom"), 0)).collect(ExceptionHandlingCollector(down, 0)) }?.message)
        for (state in listOf(FinalState(Exception()), Uninitialized, StateInitializing)) {
            // Final, uninitialized and initializing states must never reach a collector; each one
            // raises an error beginning with "This is a bug".
            assertTrue(failure { ExceptionHandlingCollector(down, 0).emit(state) }!!.message!!.startsWith("This is a bug"))
        }
        val key = stringPreferencesKey("a")
        flowOf(preferencesOf(key to "x")).collect(ExceptionHandlingCollector(down, 1))
        // With 1 it emits the key set of a Preferences object.
        assertEquals(listOf(7, setOf(key)), got)
    }

    @Test
    fun updateLocksReloadsSeenErrorAndThrowsOthers() = runTest {
        val s = store()
        s.readState(false)
        // The mutex is held while the transform runs, and 1 becomes 2.
        assertEquals(2, update(s, UpdateMessage({ assertTrue(s.coordinator.mutex.isLocked); it as Int + 1 }, null, EmptyCoroutineContext)))
        val seen = ErrorState(Exception("seen"), 0)
        s.cache.currentState = seen
        // An error the caller has already seen is replaced by a fresh read, so the update applies
        // to 2 and yields 3.
        assertEquals(3, update(s, inc(seen)))
        s.cache.currentState = ErrorState(Exception("newer"), 1)
        // An error newer than the one the caller saw is thrown to the caller.
        assertEquals("newer", failure { update(s, inc(seen)) }?.message)
        s.cache.currentState = FinalState(Exception("closed"))
        // A closed store rethrows its final exception to any update.
        assertEquals("closed", failure { update(s, inc(null)) }?.message)
        var fails = 1
        val once = store({ if (fails-- > 0) throw Exception("read") })
        assertEquals("read", failure { once.initialize() }?.message)
        // After a failed init, the next update reads again and succeeds: 1 plus 1.
        assertEquals(2, update(once, inc(once.cache.currentState)))
    }

    @Test
    fun scopedBlockRunsInScopeContextUnlessClosed() = runTest {
        val scope = ScopedCoroutine(CoroutineName("s")) { currentCoroutineContext()[CoroutineName]?.name }
        // The block runs inside the scope's context, so the coroutine name can be seen from inside
        // it.
        assertEquals("s", ScopedCoroutineBlock()(scope, null))
        scope.closed.set(true)
        // Once closed is set, the block refuses to run.
        assertTrue(failure { ScopedCoroutineBlock()(scope, null) } is IllegalStateException)
    }
}
