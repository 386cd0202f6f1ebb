package flowinternal

import flow.Sink
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job

// The sink a start action emits into: only from the collecting coroutine, and only until released.
class CheckedSink(private val collector: Sink, private val context: CoroutineContext) : Sink {
    private var released = false

    override suspend fun emit(value: Any?) {
        // Compares Job identity, so emitting from a child coroutine or another job fails too.
        check(!released && coroutineContext[Job] === context[Job]) { "Emission from another coroutine or after the start action" }
        collector.emit(value)
    }

    fun release() {
        // From here on every emit throws IllegalStateException.
        released = true
    }
}

// Ends a collection early; [owner] is the sink that threw it.
class AbortSignal(@JvmField val owner: Any) : CancellationException("Flow was aborted, no more elements needed")
