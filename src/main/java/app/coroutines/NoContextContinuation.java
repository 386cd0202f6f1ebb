/*
 * Continuation for completions whose context is empty; it extends BaseContinuationImpl rather than
 * ContinuationImpl, so CoroutineIntrinsics.intercepted returns it unwrapped. invokeSuspend
 * rethrows a failed result and passes a successful one through.
 */
package app.coroutines;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.jvm.internal.BaseContinuationImpl;

/**
 * Continuation for restricted suspension whose
 * `getContext` is always `EmptyCoroutineContext`.
 */
public final class NoContextContinuation extends BaseContinuationImpl {
    public NoContextContinuation(Continuation uCont) {
        super(uCont);
    }

    @Override
    public CoroutineContext getContext() {
        return EmptyCoroutineContext.INSTANCE;
    }

    @Override
    public Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        return result;
    }
}
