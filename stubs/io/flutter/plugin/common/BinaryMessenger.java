// Stand-in for Flutter's BinaryMessenger (Flutter's engine is not served): no codec and no Dart; it routes
// what the Flutter side sends on a channel name to the handler registered there.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    /** The Flutter side calls a method; a channel nobody registered answers not implemented. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            // Handler exceptions reach the caller here; Flutter's method channel catches them and
            // replies with an error result.
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }

    /** The Flutter side listens on an event channel; the sink receives every event. */
    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        streamHandlers.get(channel).onListen(arguments, events);
    }

    /** The Flutter side stops listening on an event channel. */
    public void cancel(String channel, Object arguments) {
        streamHandlers.get(channel).onCancel(arguments);
    }
}
