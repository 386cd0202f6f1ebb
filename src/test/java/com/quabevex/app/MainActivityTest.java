/*
 * Robolectric tests for app start-up and shutdown, seen through CoreManager's static state. The
 * harness launches the activity, which registers its channels and starts core init; the tests then
 * check the init state, the callback and event sink fields, and the first event sent to Dart. Init
 * failure is forced by launching CoreInitializer in CoreManager's scope with a context whose files
 * directory is a plain file or throws. The result reaches the test through a callback queued in
 * pendingCallbacks. Shutdown tests close the harness and check that the activity's coroutine scope
 * is cancelled, and that the core is destroyed only when it was marked initialized.
 */
package com.quabevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import app.core.CoreManager;
import app.core.InitResult;
import app.core.InitState;
import app.core2.CoreInitializer;

import com.telderio.core.android.Android;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.JobKt;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.AppHarness;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Null when no harness is running; tests that close it themselves set it to null so that
     * closeApp does not close it a second time.
     */
    private AppHarness app;

    @After
    public void closeApp() {
        if (app != null) {
            app.close();
        }
    }

    private AppHarness startInitialized() {
        app = new AppHarness();
        // The init report is the first recorded event, so any event at all means init has
        // finished.
        AppHarness.idleUntil(() -> !app.events.isEmpty());
        return app;
    }

    @Test
    public void startRegistersChannelsAndReportsCoreInit() {
        startInitialized();
        assertEquals(27, app.activity.scopeHolder.kind);
        assertTrue(app.activity.pendingCallback != null && CoreManager.eventSink != null);
        assertEquals(InitState.INITIALIZED, CoreManager.state);
        assertTrue(CoreManager.initialized);
        // A successful init reports success true with an empty message.
        assertEquals(Map.of("type", "core_init_complete", "data", Map.of("success", true, "message", "")), app.events.get(0));
    }

    private InitResult initWith(Context context) {
        List<InitResult> results = new ArrayList<>();
        // Registered before the launch, so the result that the init run hands to pending callbacks
        // is captured here.
        CoreManager.pendingCallbacks.add((Function1<InitResult, Unit>) result -> {
            results.add(result);
            return Unit.INSTANCE;
        });
        // CoreInitializer is cast to a raw Function2 so Java can launch it as the coroutine block
        // on CoreManager.scope.
        BuildersKt.launch(CoreManager.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (Function2) new CoreInitializer(context, 3));
        AppHarness.idleUntil(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void failedReplyAndExceptionMarkInitFailed() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A regular temp file stands in as the files directory, and init then reports failure.
        File notADir = File.createTempFile("core", ".tmp");
        InitResult failed = initWith(new ContextWrapper(app) {
            @Override
            public File getFilesDir() {
                return notADir;
            }
        });
        assertFalse(failed.success);
        // The failure message in the result is the same one held in CoreManager.pendingMessage.
        assertEquals(CoreManager.pendingMessage, failed.message);
        assertEquals(InitState.FAILED, CoreManager.state);
        assertFalse(CoreManager.initialized);

        InitResult thrown = initWith(new ContextWrapper(app) {
            @Override
            public File getFilesDir() {
                // The exception is turned into a failed result that carries its message, not
                // rethrown to the test.
                throw new IllegalStateException("no files dir");
            }
        });
        // InitResult is compared by value: the message first, then the success flag.
        assertEquals(new InitResult("no files dir", false), thrown);
        assertEquals(InitState.FAILED, CoreManager.state);
    }

    @Test
    public void coreEventsReachDartOnlyWhileASinkIsSet() {
        startInitialized();
        app.call("authLogin", Map.of("email", "a@b.co", "password", "pw"));
        app.call("authLogout", null);
        // Three events in all: the init report, then one auth_state for each call.
        AppHarness.idleUntil(() -> app.events.size() == 3);
        Map<?, ?> login = (Map<?, ?>) app.events.get(1);
        assertEquals("auth_state", login.get("type"));
        assertEquals("a@b.co", ((Map<?, ?>) login.get("data")).get("email"));
        Map<?, ?> logout = (Map<?, ?>) ((Map<?, ?>) app.events.get(2)).get("data");
        // Logout sends the token key with a null value instead of leaving it out.
        assertTrue(logout.containsKey("token") && logout.get("token") == null);

        // With the sink cleared, core events no longer reach Dart, so the later login adds no
        // event.
        CoreManager.eventSink = null;
        app.call("authLogin", Map.of("email", "a@b.co", "password", "pw"));
        assertEquals(3, app.events.size());
    }

    @Test
    public void destroyCancelsCallsAndDestroysTheCore() throws Exception {
        startInitialized();
        // Read before close, since the scope's job is checked after the harness has gone.
        CoroutineScope scope = (CoroutineScope) app.activity.scopeHolder.secondary;
        app.close();
        app = null;
        assertFalse(JobKt.isActive(scope.getCoroutineContext()));
        assertFalse(CoreManager.initialized);
        assertEquals(InitState.PENDING, CoreManager.state);
        // Once destroyed, the core answers configGet with a non-zero code.
        assertTrue(new JSONObject(Android.configGet()).getInt("code") != 0);

        // Not initialized: destroy is skipped and the core stays up
        startInitialized();
        // Clearing the flag makes close skip destroy; configGet still returning 0 shows the core
        // is up, and it is destroyed by hand at the end.
        CoreManager.initialized = false;
        app.close();
        app = null;
        assertEquals(0, new JSONObject(Android.configGet()).getInt("code"));
        Android.destroy();
    }
}
