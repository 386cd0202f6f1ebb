/*
 * Two-argument suspend function whose kind is set by the constructor used: the store constructor
 * selects 0, and the no-argument constructor selects 1. Kind 1 ignores its second argument and
 * treats the first as a ScopedCoroutine.
 */
package app.core2

import kotlinx.coroutines.withContext

// Kind 0 runs when a store collection completes; kind 1 runs a block in a scope's context.
class ScopedCoroutineBlock private constructor(
    private val kind: Int,
    private val target: Any?
) : suspend (Any?, Any?) -> Any? {

    constructor() : this(1, null)

    constructor(store: PersistentStore) : this(0, store)

    override suspend fun invoke(first: Any?, second: Any?): Any? {
        when (kind) {
            0 -> {
                (target as PersistentStore).onCollectComplete()
                return Unit
            }
            else -> {
                val scope = first as ScopedCoroutine
                // A closed scope throws before any context switch. Otherwise runBlock's result is
                // returned after it runs in scope.context.
                if (scope.closed.get()) {
                    throw IllegalStateException("This scope has already been closed.")
                }
                return withContext(scope.context) { scope.runBlock() }
            }
        }
    }
}
