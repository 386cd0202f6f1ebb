/*
 * Checks CoroutineIntrinsics helpers through what they return: when interception wraps, how sets
 * keep order, and which continuation type creation picks.
 */
package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.*
import org.junit.Test

class CoroutineIntrinsicsTest {
    private fun completion(context: kotlin.coroutines.CoroutineContext) = Continuation<Any?>(context) {}

    @Test
    fun interceptedWrapsOnceAndCaches() {
        val impl = ContextContinuation(completion(Dispatchers.Unconfined), Dispatchers.Unconfined)
        // Unconfined is an interceptor, so the continuation is wrapped, and a second call returns
        // that same wrapper.
        val wrapped = CoroutineIntrinsics.intercepted(impl)
        assertNotSame(impl, wrapped)
        assertSame(wrapped, CoroutineIntrinsics.intercepted(impl))
        val plain = completion(Dispatchers.Unconfined)
        // A plain continuation, or one whose context has no interceptor, comes back unchanged.
        assertSame(plain, CoroutineIntrinsics.intercepted(plain))
        val noInterceptor = ContextContinuation(plain, CoroutineName("x"))
        assertSame(noInterceptor, CoroutineIntrinsics.intercepted(noInterceptor))
    }

    @Test
    fun setOfKeepsFirstOccurrenceOrder() {
        assertSame(emptySet<Any>(), CoroutineIntrinsics.setOf())
        assertEquals(setOf(1), CoroutineIntrinsics.setOf(1))
        // Duplicates keep their first position, so 2, 1, 2 iterates as 2 then 1.
        assertEquals(listOf(2, 1), CoroutineIntrinsics.setOf(2, 1, 2).toList())
    }

    @Test
    fun createCoroutineUninterceptedKeepsCompletionContext() {
        val block: (Any?, Any?) -> Any? = { _, continuation -> continuation }
        val bare = CoroutineIntrinsics.createCoroutineUnintercepted(block, "r", completion(EmptyCoroutineContext))
        // An empty completion context yields the context-free type, and a named one yields a
        // continuation reporting that same context.
        assertTrue(bare is NoContextContinuation)
        val name = CoroutineName("n")
        val named = CoroutineIntrinsics.createCoroutineUnintercepted(block, "r", completion(name)) as Continuation<*>
        assertTrue(named is ContextContinuation)
        assertSame(name, named.context)
    }
}
