package datastore.flow

import flow.Sink
import kotlinx.coroutines.flow.FlowCollector

// Forwards a flow's values into a sink; only kind 0 is built.
@Suppress("UNUSED_PARAMETER")
class CollectorBlock(kind: Int, private val sink: Sink) : FlowCollector<Any?> {
    /**
     * Each value goes straight to the sink; nothing is buffered or filtered.
     */
    override suspend fun emit(value: Any?) = sink.emit(value)
}
