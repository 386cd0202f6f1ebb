/*
 * Coroutine and collection helpers: intercepted wraps a continuation with its dispatcher where
 * possible, setOf builds a set whose kind depends on the argument count, and
 * createCoroutineUnintercepted runs a two-argument suspend block at once on the calling thread
 * with a continuation picked by the completion's context.
 */
package app.coroutines;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.collections.EmptySet;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.jvm.internal.BaseContinuationImpl;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.TypeIntrinsics;

public abstract class CoroutineIntrinsics {
    public static final Continuation intercepted(Continuation continuation) {
        Intrinsics.checkNotNullParameter(continuation, "<this>");
        ContinuationImpl impl = continuation instanceof ContinuationImpl ? (ContinuationImpl) continuation : null;
        if (impl != null) {
            // Intercepts once and caches the result on the continuation, so a second call returns
            // the same wrapper rather than building a new DispatchedContinuation.
            return impl.intercepted();
        }

        // Continuations that are not ContinuationImpl, such as NoContextContinuation, come back
        // unchanged with no dispatcher applied.
        return continuation;
    }


    public static final Set setOf(Object... element) {
        int length = element.length;
        // Zero arguments give the shared EmptySet, one an immutable singleton, more a
        // LinkedHashSet sized by mapCapacity; setOf(a, b, a) keeps first-seen order and yields {a,
        // b}.
        if (length != 0) {
            if (length != 1) {
                LinkedHashSet set = new LinkedHashSet<>(MapsKt.mapCapacity(element.length));
                for (int i = 0; i < element.length; i++) {
                    set.add(element[i]);
                }
                return set;
            }
            Set set = Collections.singleton(element[0]);
            Intrinsics.checkNotNullExpressionValue(set, "singleton(...)");
            return set;
        }
        return EmptySet.INSTANCE;
    }

    public static final <T> Object createCoroutineUnintercepted(Function2 block, T receiver, Continuation completion) {
        Intrinsics.checkNotNullParameter(block, "<this>");

        CoroutineContext context = completion.getContext();
        BaseContinuationImpl continuation;
        if (context == EmptyCoroutineContext.INSTANCE) {
            continuation = new NoContextContinuation(completion);
            if (completion.getContext() != EmptyCoroutineContext.INSTANCE) {
                throw new IllegalArgumentException("Coroutines with restricted suspension must have EmptyCoroutineContext");
            }
        } else {
            continuation = new ContextContinuation(completion, context);
        }

        // Throws ClassCastException unless block is a function of two arguments.
        TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2);
        // Runs the block synchronously; the result is the block's value, or the
        // coroutine-suspended marker if it suspended.
        return block.invoke(receiver, continuation);
    }
}
