/*
 * Robolectric tests that drive the VPN service through the harness's channel calls. Each test
 * connects with vpnConnect and runs the services the harness started, then checks the foreground
 * notification, the static running flag, the tunnel and monitor threads and the status JSON. Setup
 * waits until the recorded events include core_init_complete. Teardown sends vpnDisconnect and
 * runs started services again before closing, so a tunnel left by one test does not reach the
 * next. The heartbeat test builds the service directly and runs VpnBackgroundTask on it to check
 * how its two failure counters lead to reports to Dart.
 */
package app.vpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;

import com.quabevex.app.vpn.TelderioVpnService;
import com.telderio.core.android.Android;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

import testing.AppHarness;

@RunWith(RobolectricTestRunner.class)
public class VpnServiceTest {
    /**
     * A fresh harness for each test, created in start and closed in close.
     */
    AppHarness app;

    @Before
    public void start() {
        app = new AppHarness();
        // The tests assume the core is up, so setup idles until the init event has been recorded.
        AppHarness.idleUntil(() -> app.events.toString().contains("core_init_complete"));
    }

    @After
    public void close() {
        // Disconnect is sent even when the test already disconnected, and runStartedServices then
        // delivers the resulting start intent to the service before the harness is closed.
        app.call("vpnDisconnect", null);
        app.runStartedServices();
        app.close();
    }

    TelderioVpnService connect(Map<String, ?> args) {
        app.call("vpnConnect", args);
        // vpnConnect only asks for a service start; running the started services is what makes the
        // service run, so vpnThread is set before it is read below.
        app.runStartedServices();
        // A stop that comes before tun2socks has started finds nothing to stop, so wait for it.
        Thread tun = TelderioVpnService.vpnThread;
        // A thread that has already died also ends the wait, so the loop cannot hang on a tunnel
        // that exited early.
        AppHarness.idleUntil(() -> tun.getState() == Thread.State.WAITING || !tun.isAlive());
        return app.service;
    }

    @Test
    public void prepareReportsWhetherConsentIsNeeded() {
        // By default prepare yields a consent intent, so needPermission is true; a null prepare
        // result models consent already given.
        assertEquals("{\"code\":0,\"data\":{\"needPermission\":true}}", app.call("vpnPrepare", null));
        ShadowVpnService.setPrepareResult(null);
        assertEquals("{\"code\":0,\"data\":{\"needPermission\":false}}", app.call("vpnPrepare", null));
    }

    @Test
    public void connectRunsTunnelBehindOngoingNotification() throws Exception {
        // Port 1081 differs from the 1080 seen when no port is passed, which shows the socksPort
        // argument reaching the static field.
        TelderioVpnService s = connect(Map.of("socksPort", 1081));
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("vpn_service_channel", n.getChannelId());
        assertEquals("示例 VPN 已连接", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("点击打开应用", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(1, n.actions.length);
        assertEquals("Disconnect", n.actions[0].title.toString());
        assertNotNull(n.actions[0].getIcon());
        // Both threads are captured now, because the reconnect below replaces the static vpnThread
        // and clears monitorThread.
        Thread tun = TelderioVpnService.vpnThread, monitor = s.monitorThread;
        assertTrue(TelderioVpnService.running && s.connected && tun.isAlive() && monitor.isAlive());
        assertEquals(1081, TelderioVpnService.socksPort);

        // A second connect first tears the running tunnel down; other protocols get no monitor.
        connect(Map.of("protocol", "socks"));
        // The timed joins keep a stalled teardown from hanging the suite; the assertion after them
        // then fails instead.
        tun.join(5000);
        monitor.join(5000);
        assertFalse(tun.isAlive() || monitor.isAlive());
        assertNull(s.monitorThread);
    }

    @Test
    public void notificationActionAndRevokeDisconnect() {
        TelderioVpnService s = connect(Map.of());
        PendingIntent action = shadowOf(s).getLastForegroundNotification().actions[0].actionIntent;
        // The saved intent of the Disconnect action is delivered by hand, as a tap on the action
        // would deliver it.
        s.onStartCommand(shadowOf(action).getSavedIntent(), 0, 2);
        // Teardown finishes asynchronously, so the test waits for tunDescriptor to become null
        // before checking the stop state.
        AppHarness.idleUntil(() -> s.tunDescriptor == null);
        assertTrue(shadowOf(s).isForegroundStopped() && shadowOf(s).isStoppedBySelf());
        assertFalse(TelderioVpnService.running || s.connected);

        // A second disconnect on a stopped service must only log and return, which the log lookup
        // below confirms.
        s.disconnect();
        assertTrue(ShadowLog.getLogsForTag("TelderioVpnService").stream()
                .anyMatch(l -> l.msg.equals("Already disconnected, skipping")));

        connect(Map.of());
        // onRevoke must tear the tunnel down the same way the notification action does.
        s.onRevoke();
        AppHarness.idleUntil(() -> s.tunDescriptor == null);
        assertFalse(TelderioVpnService.running || s.connected);
    }

    @Test
    public void statusFollowsConnectAndChannelDisconnect() {
        TelderioVpnService s = connect(Map.of());
        // tunFd is read from the static field because it is assigned at run time; 1080 is the port
        // reported when connect gets no socksPort.
        assertEquals("{\"code\":0,\"data\":{\"running\":true,\"tunFd\":" + TelderioVpnService.tunFd
                + ",\"socksPort\":1080}}", app.call("vpnGetStatus", null));
        app.call("vpnDisconnect", null);
        // Status already reads stopped, with -1 for fd and port, before the service has run; the
        // service itself only stops after runStartedServices.
        assertEquals("{\"code\":0,\"data\":{\"running\":false,\"tunFd\":-1,\"socksPort\":-1}}",
                app.call("vpnGetStatus", null));
        app.runStartedServices();
        assertNull(s.tunDescriptor);
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void heartbeatCountsErrorsAndReportsFailure() throws Exception {
        // Built directly instead of through connect, so the counters can be set without a running
        // tunnel.
        TelderioVpnService s = Robolectric.buildService(TelderioVpnService.class).create().get();
        // With no boost session the second session error in a row reports to Dart.
        s.connected = true;
        s.attempts = 1;
        // run() executes on the calling thread here: one earlier attempt plus this session error
        // makes two, which clears connected.
        new VpnBackgroundTask(s, 2).run();
        assertFalse(s.connected);

        // A success clears both counters, and the loop ends on disconnect with connected cleared.
        Android.boostStart();
        s.connected = true;
        s.attempts = 1;
        s.failures = 4;
        // On a real thread, because a successful task keeps looping until disconnect.
        s.monitorThread = new Thread(new VpnBackgroundTask(s, 2));
        Thread monitor = s.monitorThread;
        monitor.start();
        AppHarness.idleUntil(() -> s.attempts == 0 && s.failures == 0);
        s.disconnect();
        monitor.join(5000);
        assertFalse(monitor.isAlive() || s.connected);

        // Other codes count as transient, and the fifth in a row reports to Dart.
        Android.destroy();
        s.connected = true;
        s.failures = 4;
        new VpnBackgroundTask(s, 2).run();
        List<Object> expected = List.of(
                Map.of("type", "heartbeat_failed", "data", Map.of("code", 40402, "message", "boost session not found")),
                Map.of("type", "heartbeat_failed", "data", Map.of("code", 1, "message", "core not initialized")));
        AppHarness.idleUntil(() -> app.events.containsAll(expected));
        // Only heartbeat_failed events are kept, leaving the two reports in order: the session
        // error from the first run, then the core error from this one.
        app.events.removeIf(e -> !((Map<?, ?>) e).get("type").equals("heartbeat_failed"));
        assertEquals(expected, app.events);
    }
}
