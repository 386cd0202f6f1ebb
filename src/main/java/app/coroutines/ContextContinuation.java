/*
 * Continuation that createCoroutineUnintercepted builds when the completion has a non-empty
 * context; invokeSuspend rethrows a failed result and returns a successful one unchanged.
 */
package app.coroutines;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Straightforward continuation with a non-empty context.
 */
public final class ContextContinuation extends ContinuationImpl {
    @Override
    public Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        return result;
    }

    public ContextContinuation(Continuation continuation, CoroutineContext context) {
        super(continuation, context);
    }
}
