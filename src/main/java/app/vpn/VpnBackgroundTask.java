/*
 * One Runnable whose action picks the job. Action 0 stops tun2socks, waits for the static
 * vpnThread, clears it and posts action 1, which calls closeTunnel on the main looper. Any other
 * action runs the heartbeat loop while service.connected holds, sharing the failures and attempts
 * counters on the service and reporting a dead session through CoreManager.
 */
package app.vpn;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.core.CoreManager;

import com.telderio.core.android.Android;
import com.quabevex.app.vpn.TelderioVpnService;

import org.json.JSONObject;

public final class VpnBackgroundTask implements Runnable {
    public final int action;
    public final TelderioVpnService service;

    public VpnBackgroundTask(TelderioVpnService service, int action) {
        this.action = action;
        this.service = service;
    }

    @Override
    public void run() {
        switch (action) {
            case 0: {
                try {
                    String result = Android.tun2SocksStop();
                    Log.d("TelderioVpnService", "tun2SocksStop result: " + result);
                    Thread thread = TelderioVpnService.vpnThread;
                    if (thread != null) {
                        // The timed join caps the wait at 15 s so stopping cannot block forever; a
                        // thread still alive after that is only logged.
                        thread.join(15000L);
                    }
                    Thread remaining = TelderioVpnService.vpnThread;
                    if (remaining != null && remaining.isAlive()) {
                        Log.w("TelderioVpnService", "tun2socks thread did not exit within 15s");
                    }
                    TelderioVpnService.vpnThread = null;
                } catch (Exception error) {
                    Log.e("TelderioVpnService", "tun2SocksStop failed", error);
                }
                (new Handler(Looper.getMainLooper())).post(new VpnBackgroundTask(service, 1));
                break;
            }
            case 1: {
                service.closeTunnel();
                break;
            }
            default: {
                Log.i("TelderioVpnService", "Heartbeat thread started");

                // The flag is read on each pass, so clearing it from another thread ends the loop
                // at the next check.
                while (service.connected) {
                    long currentInterval;
                    try {
                        String rawJson = Android.boostHeartbeat();
                        JSONObject response = new JSONObject(rawJson);
                        // A missing code reads as -1 and a missing message as heartbeat failed;
                        // text that is not JSON throws and lands in the catch below.
                        int code = response.optInt("code", -1);
                        String message = response.optString("message", "heartbeat failed");

                        // Success clears both counters and waits 60 s before the next beat.
                        if (code == 0) {
                            service.failures = 0;
                            service.attempts = 0;
                            currentInterval = 60000L;
                        } else {
                            // A code in sessionErrorCodes is a session error and two in a row end
                            // the loop; any other code counts as transient and ends it at five.
                            if (TelderioVpnService.sessionErrorCodes.contains(code)) {
                                // attempts resets only on code 0, so a transient error in between
                                // does not reset it: session, transient, session reaches 2 and
                                // stops.
                                service.attempts++;
                                Log.w("TelderioVpnService", "Heartbeat session error (" + service.attempts + "/" + 2 + "): [" + code + "] " + message);
                                if (service.attempts >= 2) {
                                    Log.e("TelderioVpnService", "Session confirmed dead, notifying Flutter");
                                    CoreManager.INSTANCE.reportHeartbeatFailure("{\"code\":" + code + ",\"message\":" + JSONObject.quote(message) + "}");
                                    // Leaves the while loop, not the switch, so connected is still
                                    // cleared below.
                                    break;
                                }
                            } else {
                                service.failures++;
                                Log.w("TelderioVpnService", "Heartbeat transient error (" + service.failures + "/" + 5 + "): [" + code + "] " + message);
                                if (service.failures >= 5) {
                                    Log.e("TelderioVpnService", "Too many transient failures, notifying Flutter");
                                    CoreManager.INSTANCE.reportHeartbeatFailure("{\"code\":" + code + ",\"message\":" + JSONObject.quote(message) + "}");
                                    break;
                                }
                            }
                            // Any nonzero code that did not end the loop retries after 15 s.
                            currentInterval = 15000L;
                        }
                    } catch (Exception error) {
                        // Exceptions share the failures counter with transient codes: three
                        // transient codes then two exceptions make 5 and stop with code -1.
                        service.failures++;
                        Log.w("TelderioVpnService", "Heartbeat network exception (" + service.failures + "/" + 5 + "): " + error.getMessage());
                        if (service.failures >= 5) {
                            String errorMessage = error.getMessage();
                            CoreManager.INSTANCE.reportHeartbeatFailure("{\"code\":-1,\"message\":" + JSONObject.quote(errorMessage == null ? "heartbeat exception" : errorMessage) + "}");
                            break;
                        }
                        currentInterval = 15000L;
                    }

                    // Checked again before sleeping so a disconnect during the call does not wait
                    // out a full interval.
                    if (!service.connected) break;
                    try {
                        Thread.sleep(currentInterval);
                    } catch (InterruptedException e) {
                        break;
                    }
                }

                // Every exit from the loop lands here, so the service is also marked disconnected
                // after a reported failure.
                service.connected = false;
                Log.i("TelderioVpnService", "Heartbeat thread stopped");
            }
        }
    }
}
