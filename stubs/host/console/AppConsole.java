// The start: runs the app under Robolectric and acts on the console as its Dart side and as the
// Android system. Each line `METHOD {json args}` is sent on the method channel and its reply
// printed; events print as they arrive; `consent yes|no`, `disconnect` (the notification's action),
// `revoke` and `close` stand for the user. End of input closes the app.
package console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import testing.AppHarness;

@RunWith(RobolectricTestRunner.class)
public final class AppConsole {
    private static final String END = "\uffff"; // marks end of input; trim() keeps it

    @Test
    public void run() throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.put(line);
                }
            } catch (Exception ignored) {
                // treated as end of input
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();
        AppHarness app = new AppHarness();
        ShadowActivity activity = shadowOf(app.activity);
        int printed = 0;
        Notification notified = null; // the foreground notification printed last
        int draining = -1; // passes left after close; -1 while input is read
        boolean[] awaiting = {false}; // the next line waits for the reply under way
        System.out.println("app started; files dir " + app.activity.getFilesDir());
        System.out.println("type METHOD {json}, consent yes|no, disconnect, revoke, close");
        while (draining != 0) {
            String line = null;
            if (draining > 0) {
                draining--;
                Thread.sleep(10);
            } else if (awaiting[0]) {
                Thread.sleep(5);
            } else {
                line = lines.poll(50, TimeUnit.MILLISECONDS);
            }
            // Posted main-thread work runs only when the looper is idled here, unlike a device,
            // where the main looper runs it on its own.
            shadowOf(Looper.getMainLooper()).idle();
            app.runStartedServices();
            Notification foreground = app.service == null ? null : shadowOf(app.service).getLastForegroundNotification();
            if (foreground != null && foreground != notified) {
                notified = foreground;
                StringBuilder actions = new StringBuilder();
                for (Notification.Action action : foreground.actions) {
                    actions.append(" [").append(action.title).append(']');
                }
                System.out.println("notification: " + foreground.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                        + foreground.extras.getCharSequence(Notification.EXTRA_TEXT) + actions);
            }
            for (Intent started; (started = activity.getNextStartedActivity()) != null; ) {
                System.out.println("started activity: " + started);
                // a screen such as the VPN consent waits for the user's answer
                awaiting[0] = false;
            }
            for (; printed < app.events.size(); printed++) {
                System.out.println("event " + app.events.get(printed));
            }
            if (line == null || line.trim().isEmpty()) {
                continue;
            }
            line = line.trim();
            if (line.equals(END) || line.equals("close")) {
                // a short while more for events still under way
                draining = 20;
            } else if (line.startsWith("consent ")) {
                app.activity.onActivityResult(1000, line.endsWith("yes") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            } else if (line.equals("disconnect")) {
                if (foreground == null) {
                    System.out.println("no notification");
                } else {
                    // The action's saved intent goes straight to onStartCommand with flags 0 and
                    // start id 1 every time, unlike Android, which gives each start request its
                    // own start id.
                    app.service.onStartCommand(shadowOf(foreground.actions[0].actionIntent).getSavedIntent(), 0, 1);
                }
            } else if (line.equals("revoke") && app.service != null) {
                app.service.onRevoke();
            } else {
                int space = line.indexOf(' ');
                String method = space < 0 ? line : line.substring(0, space);
                Object args;
                try {
                    args = space < 0 ? null : toValue(new JSONObject(line.substring(space + 1)));
                } catch (JSONException e) {
                    System.out.println(method + ": bad arguments: " + e.getMessage());
                    continue;
                }
                awaiting[0] = true;
                app.send(method, (Map<String, ?>) args, reply -> {
                    awaiting[0] = false;
                    System.out.println(method + " -> " + reply);
                });
            }
        }
        app.close();
        System.out.println("app closed");
    }

    private static Object toValue(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toValue(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toValue(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
