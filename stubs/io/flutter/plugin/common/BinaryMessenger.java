// Stand-in for Flutter's BinaryMessenger, where the Dart side meets Java. With no Dart code here,
// callFromDart plays the Dart side calling a channel, and receivedByDart keeps what Java invoked
// on each channel, for the example and the tests to read.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    public final Map<String, List<MethodCall>> receivedByDart = new HashMap<>();

    public boolean hasHandler(String channel) {
        return handlers.containsKey(channel);
    }

    /** Calls the channel's handler; returns what it answered with success, or null. */
    public Object callFromDart(String channel, String method, Map<String, Object> arguments) {
        Object[] answer = {null};
        handlers.get(channel).onMethodCall(new MethodCall(method, arguments), result -> answer[0] = result);
        return answer[0];
    }
}
