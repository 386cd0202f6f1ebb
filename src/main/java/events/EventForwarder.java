package events;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import bridge.BridgeCallback;

import com.quabevex.app.MainActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends core events to the Dart side as {type, data} through the event channel's sink. Sinks are
 * only used on the main thread, so each event is posted there.
 */
public final class EventForwarder {
    private final BridgeCallback sink;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public EventForwarder(BridgeCallback sink) {
        this.sink = sink;
    }

    public void emit(String type, String data) {
        // Events keep their call order, since the handler runs posted tasks first in, first out.
        mainHandler.post(() -> {
            // A fresh map per event, so no two events share one.
            HashMap<String, Object> event = new HashMap<>();
            event.put("type", type);
            try {
                // Parsing runs inside the posted task, on the main thread.
                event.put("data", MainActivity.jsonToMap(new JSONObject(data)));
            } catch (JSONException e) {
                // Data that is not a JSON object still reaches Dart, as the text it came as.
                Log.w("EventForwarder", "Event data is not a JSON object: " + type);
                event.put("data", data);
            }
            sink.success(event);
        });
    }
}
