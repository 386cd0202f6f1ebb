// Stands in for the Flutter engine's binary messenger (DartExecutor) and the Dart side behind it.
package base;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import messaging.BinaryHandler;
import messaging.JsonCallCodec;
import messaging.StandardCallCodec;
import org.json.JSONArray;
import org.json.JSONObject;
import transport.BinaryReply;
import transport.MessageBus;

public final class FlutterEngine implements MessageBus {
    /** The Dart side's end: what the app sends arrives here. */
    public interface DartListener {
        void onMessage(String channel, ByteBuffer message, BinaryReply reply);
    }

    /** An error envelope as the Dart side reads it. */
    public static final class DartError {
        public final String code;
        public final String message;
        public final Object details;

        DartError(String code, String message, Object details) {
            this.code = code;
            this.message = message;
            this.details = details;
        }

        @Override
        public String toString() {
            return "error " + code + ": " + message;
        }
    }

    private final Map<String, BinaryHandler> handlers = new HashMap<>();

    public DartListener dart;

    @Override
    public void setMessageHandler(String channel, BinaryHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply reply) {
        // Reaches the listener at once on this thread; Flutter's DartExecutor passes it to the
        // Dart isolate and replies asynchronously.
        if (dart != null) dart.onMessage(channel, message, reply);
        else if (reply != null) reply.reply(null);
    }

    /** A message from the Dart side to the app's handler for [channel]. */
    public void dartSend(String channel, ByteBuffer message, BinaryReply reply) {
        BinaryHandler handler = handlers.get(channel);
        if (handler == null) reply.reply(null);
        else handler.onMessage(message, reply);
    }

    public static ByteBuffer encodeCall(boolean json, String method, Object args) {
        if (!json) return StandardCallCodec.INSTANCE.encodeValues(method, args);
        Map<String, Object> call = new HashMap<>();
        call.put("method", method);
        call.put("args", args);
        return JsonCallCodec.INSTANCE.encode(call);
    }

    /** The success value, a DartError, or null for "not implemented". */
    public static Object decodeEnvelope(boolean json, ByteBuffer envelope) {
        if (envelope == null) return null;
        if (json) {
            JSONArray values = (JSONArray) JsonCallCodec.INSTANCE.decode(envelope);
            if (values.length() == 1) return unwrap(values.opt(0));
            return new DartError(values.optString(0), (String) unwrap(values.opt(1)), unwrap(values.opt(2)));
        }
        StandardCallCodec codec = StandardCallCodec.INSTANCE;
        // The tag byte reads as the value null (success) or true (error).
        if (codec.decode(envelope) == null) return codec.decode(envelope);
        return new DartError((String) codec.decode(envelope), (String) codec.decode(envelope), codec.decode(envelope));
    }

    private static Object unwrap(Object value) {
        return value == JSONObject.NULL ? null : value;
    }
}
