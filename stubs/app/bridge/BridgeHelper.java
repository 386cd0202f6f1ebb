// Stand-in for Flutter's EventChannel: answers the Dart side's "listen"/"cancel" calls on its
// channel and, while listened to, sends each event as a success envelope of the standard codec.
package bridge;

import messaging.StandardCallCodec;

import transport.MessageBus;

public final class BridgeHelper {
    public interface StreamHandler {
        void onListen(BridgeCallback events);
    }

    private final MessageBus bus;
    private final String name;
    private volatile boolean listening;

    public BridgeHelper(MessageBus bus, String name) {
        this.bus = bus;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        bus.setMessageHandler(name, (message, reply) -> {
            String method = StandardCallCodec.INSTANCE.decodeCall(message).getMethod();
            // Every non-listen method cancels here; EventChannel replies null to unknown ones.
            listening = "listen".equals(method);
            if (listening) {
                handler.onListen(event -> {
                    if (listening) {
                        bus.send(name, StandardCallCodec.INSTANCE.encodeSuccess(event), null);
                    }
                });
            }
            reply.reply(StandardCallCodec.INSTANCE.encodeSuccess(null));
        });
    }
}
