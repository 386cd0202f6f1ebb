// Stand-in for the Dart side and the Android system around the app, shared by the start
// (console.AppConsole) and the tests: launches MainActivity as the host does, plays the Dart side
// of its two channels and starts the services that the app asks for.
package testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import base.FlutterEngine;

import com.quabevex.app.MainActivity;
import com.quabevex.app.vpn.TelderioVpnService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public final class AppHarness {
    public static final String NATIVE = "com.quabevex.app/native";
    public static final String EVENTS = "com.quabevex.app/events";

    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    public final MainActivity activity;
    public final List<Object> events = new ArrayList<>();
    public TelderioVpnService service;

    public AppHarness() {
        // Dart listens as soon as the engine runs, before the first main-looper pass can deliver
        // core_init_complete.
        activity = controller.create().get();
        activity.engine.dart = (channel, message, reply) -> {
            if (EVENTS.equals(channel)) {
                events.add(FlutterEngine.decodeEnvelope(false, message));
            }
            if (reply != null) {
                reply.reply(null);
            }
        };
        activity.engine.dartSend(EVENTS, FlutterEngine.encodeCall(false, "listen", null), reply -> { });
        controller.start().postCreate(null).resume().visible();
    }

    /** Sends one call on the native channel; its decoded reply goes to answer when it comes. */
    public void send(String method, Map<String, ?> args, Consumer<Object> answer) {
        activity.engine.dartSend(NATIVE, FlutterEngine.encodeCall(false, method, args),
                reply -> answer.accept(FlutterEngine.decodeEnvelope(false, reply)));
    }

    /** Sends one call on the native channel and waits for its decoded reply. */
    public Object call(String method, Map<String, ?> args) {
        List<Object> replies = new ArrayList<>();
        send(method, args, replies::add);
        idleUntil(() -> !replies.isEmpty());
        return replies.get(0);
    }

    /** Runs the main looper until done holds; background threads post their answers there. */
    public static void idleUntil(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!done.getAsBoolean()) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Starts the services that the app asked for: onCreate once, then onStartCommand per intent. */
    public void runStartedServices() {
        Intent intent;
        // Requested services run only when this is called, never on their own as under Android.
        while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(TelderioVpnService.class, intent).create().get();
            }
            // Always passes startId 1; Android gives each start a higher one.
            service.onStartCommand(intent, 0, 1);
        }
    }

    public void close() {
        controller.pause().stop().destroy();
    }
}
