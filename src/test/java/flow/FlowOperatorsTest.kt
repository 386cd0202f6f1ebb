/*
 * Plain JUnit tests for stream operators that PlatformChannelPlugin builds around Stream and Sink:
 * a start action, a running transform, a stop predicate, and a block that collects the upstream of
 * a real ChannelFlowOperator. A source that emits 1 to 3 feeds most of the tests, and ListSink
 * records what reaches downstream.
 */
package flow

import app.plugin.channel.PlatformChannelPlugin
import datastore.flow.SuspendBlock
import flowinternal.AbortSignal
import handlers.StopPredicate
import handlers.ValueTransform
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class FlowOperatorsTest {
    private class ListSink : Sink {
        val got = mutableListOf<Any?>()
        override suspend fun emit(value: Any?) {
            got += value
        }
    }

    private val none = object : Stream {
        override suspend fun collectInto(collector: Sink) {}
    }
    /**
     * Emits 1, 2 and 3 into whichever sink collects it.
     */
    private val countToThree: suspend (Sink) -> Unit = { for (i in 1..3) it.emit(i) }
    /**
     * Wraps the counter around an empty stream, so collecting it yields exactly 1, 2, 3.
     */
    private val source = PlatformChannelPlugin(countToThree, 21, none)

    private suspend fun collect(stream: Stream) = ListSink().also { stream.collectInto(it) }.got

    @Test
    fun startActionEmitsBeforeUpstreamOnlyWhileRunning() = runBlocking {
        var leaked: Sink? = null
        val start: suspend (Sink) -> Unit = { leaked = it; it.emit(0) }
        assertEquals(listOf(0, 1, 2, 3), collect(PlatformChannelPlugin(start, 21, source)))
        // The sink given to the start action only works during collection; emitting into it
        // afterwards throws.
        assertTrue(runCatching { leaked!!.emit(9) }.exceptionOrNull() is IllegalStateException)
    }

    @Test
    fun transformStartsFreshForEachCollection() = runBlocking {
        val sums = PlatformChannelPlugin(source, 22, ValueTransform { sum, v -> (sum ?: 0) as Int + v as Int })
        // The running sums are 1, 1+2 and 1+2+3; the second collection starts again from null, not
        // from 6.
        repeat(2) { assertEquals(listOf(1, 3, 6), collect(sums)) }
    }

    @Test
    fun stopEndsQuietlyOnlyAtItsOwnAbort() = runBlocking {
        // The predicate matches 3, so 3 is dropped and the stream ends without an error.
        assertEquals(listOf(1, 2), collect(PlatformChannelPlugin(source, 23, StopPredicate { it == 3 })))
        val other = AbortSignal(Any())
        val thrower = object : Sink {
            override suspend fun emit(value: Any?) = throw other
        }
        val stream = PlatformChannelPlugin(source, 23, StopPredicate { false })
        // An abort signal raised elsewhere is not swallowed and reaches the caller unchanged.
        assertSame(other, runCatching { stream.collectInto(thrower) }.exceptionOrNull())
    }

    @Test
    fun operatorBlockCollectsTheOperatorsUpstream() = runBlocking {
        val got = mutableListOf<Any?>()
        // buffer() wraps a plain flow in a real ChannelFlowOperator.
        val block = SuspendBlock(flowOf(1, 2, 3).buffer(1), null, 7) as suspend (FlowCollector<Any?>) -> Any?
        block(FlowCollector { got += it })
        assertEquals(listOf(1, 2, 3), got)
    }
}
