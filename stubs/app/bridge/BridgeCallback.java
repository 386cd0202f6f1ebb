// Stand-in for Flutter's EventChannel.EventSink: what the app sends down an event stream.
package bridge;

public interface BridgeCallback {
    /**
     * EventSink also has error and endOfStream; this stub offers only success.
     */
    void success(Object event);
}
