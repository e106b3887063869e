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

    /**
     * Calls the channel's handler and returns what it answered with success. As Dart's awaited
     * future, it fails on an error or notImplemented answer, and on no answer, where Dart would wait
     * forever.
     */
    public Object callFromDart(String channel, String method, Map<String, Object> arguments) {
        Object[] answer = {null};
        boolean[] answered = {false};
        handlers.get(channel).onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
                answered[0] = true;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                throw new IllegalStateException(errorCode + ": " + errorMessage);
            }

            @Override
            public void notImplemented() {
                throw new UnsupportedOperationException(method + " on " + channel);
            }
        });
        if (!answered[0]) throw new IllegalStateException(method + " on " + channel + " was never answered");
        return answer[0];
    }
}
