package flow

import handlers.ValueTransform
import refs.ValueRef

// A cold stream: each collectInto runs it again into the given sink.
interface Stream {
    suspend fun collectInto(collector: Sink)
}

interface Sink {
    suspend fun emit(value: Any?)
}

// Emits each transform result; [holder] keeps the last one for the next call.
class ForwardingSink(private val holder: ValueRef, private val collector: Sink, private val transform: ValueTransform) : Sink {
    override suspend fun emit(value: Any?) {
        // The transform gets the previous result first; for the first value, whatever holder
        // started with.
        holder.value = transform.apply(holder.value, value)
        collector.emit(holder.value)
    }
}
