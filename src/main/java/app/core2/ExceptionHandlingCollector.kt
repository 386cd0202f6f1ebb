/*
 * Wraps a downstream FlowCollector and transforms each value before passing it on. Kind 0 turns
 * store states into their data or throws. Other kinds forward only the key set of Preferences.
 */
package app.core2

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

// Kind 0 unwraps store states into their data; any other kind emits the keys of Preferences.
class ExceptionHandlingCollector(
    private val downstream: FlowCollector<Any?>,
    private val kind: Int
) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> {
                // Only StateWithData reaches downstream. StateReadFailed rethrows its stored
                // error, and the remaining states throw IllegalStateException.
                val data = when (val state = value as StoreState) {
                    is StateReadFailed -> throw state.error
                    is StateWithData -> state.value
                    is StateClosed, is StateUninitialized, is StateInitializing ->
                        throw IllegalStateException("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                }
                downstream.emit(data)
            }
            else -> downstream.emit((value as Preferences).asMap().keys)
        }
    }
}
