package collect

import flow.Sink
import flowinternal.AbortSignal
import handlers.StopPredicate

// Forwards values until [predicate] says stop, then aborts the collection as its owner.
class StopSink(private val predicate: StopPredicate, private val collector: Sink) : Sink {
    override suspend fun emit(value: Any?) {
        // The value that triggers stopping is not forwarded, and the abort names this sink.
        if (predicate.shouldStop(value)) throw AbortSignal(this)
        collector.emit(value)
    }
}
