package startup

import datastore.InitContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

object StartupTasks {
    // Runs each task in order; returns COROUTINE_SUSPENDED when one suspends.
    @Suppress("UNCHECKED_CAST")
    fun runAll(list: List<*>, context: InitContext, cont: Continuation<Any?>): Any? =
        suspend { for (task in list) (task as suspend (InitContext) -> Any?)(context) }.startCoroutineUninterceptedOrReturn(cont)
}
