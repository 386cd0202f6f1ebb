/*
 * Holds process-wide core state and relays core events to one optional EventForwarder. onEvent
 * forwards each incoming event unchanged, reportHeartbeatFailure emits heartbeat_failed, and
 * notifyInitComplete drains the queued init callbacks before emitting core_init_complete. All
 * fields are static and shared, and while eventSink is null every emit is skipped.
 */
package app.core;

import android.util.Log;

import com.telderio.core.android.EventListener;

import events.EventForwarder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.SupervisorKt;
import kotlinx.coroutines.internal.ContextScope;
import kotlinx.coroutines.scheduling.DefaultIoScheduler;

import org.json.JSONObject;

public final class CoreManager implements EventListener {
    public static final CoreManager INSTANCE = new CoreManager();
    public static EventForwarder eventSink;
    public static final ContextScope scope;


    public static final ArrayList pendingCallbacks;
    public static InitState state;
    public static String pendingMessage;
    public static boolean initialized;

    public static final void notifyInitComplete(InitResult result) {
        // Callbacks run from a copy taken before clearing, so a callback that enqueues another
        // adds it to the live list for the next call instead of disturbing this loop.
        List snapshot = new ArrayList<>(pendingCallbacks);
        pendingCallbacks.clear();
        Iterator iterator = snapshot.iterator();

        while (iterator.hasNext()) {
            Object element = iterator.next();
            Function1 callback = (Function1) element;
            callback.invoke(result);
        }

        EventForwarder eventSink = CoreManager.eventSink;
        if (eventSink != null) {
            // JSONObject.quote escapes the message and adds its quotes; success true with message
            // ok gives {"success":true,"message":"ok"}.
            eventSink.emit("core_init_complete", "{\"success\":" + result.success + ",\"message\":" + JSONObject.quote(result.message) + "}");
        }

    }

    public static final void reportHeartbeatFailure(String eventData) {
        Intrinsics.checkNotNullParameter(eventData, "eventData");
        EventForwarder sink = eventSink;
        if (sink != null) {
            sink.emit("heartbeat_failed", eventData);
        }

    }

    @Override
    public void onEvent(String eventType, String eventData) {
        Intrinsics.checkNotNullParameter(eventType, "eventType");
        Intrinsics.checkNotNullParameter(eventData, "eventData");
        Log.d("CoreManager", "Received event: type=" + eventType);
        // Reading the field once into a local keeps the null check and the call on the same
        // forwarder if the field is reassigned meanwhile.
        EventForwarder sink = eventSink;
        if (sink != null) {
            sink.emit(eventType, eventData);
        }

    }

    static {
        // SupervisorJob keeps one failed child from cancelling the scope or its siblings; work
        // runs on the IO dispatcher.
        scope = (ContextScope) CoroutineScopeKt.CoroutineScope(CoroutineContext.DefaultImpls.plus(DefaultIoScheduler.INSTANCE, SupervisorKt.SupervisorJob(null)));
        state = InitState.PENDING;
        pendingCallbacks = new ArrayList();
    }
}
