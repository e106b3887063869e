// Stand-in for Flutter's MethodChannel: a named channel on the messenger. A handler answers calls
// from the Dart side; invokeMethod hands a call to the Dart side (the messenger's receivedByDart).
package io.flutter.plugin.common;

import java.util.ArrayList;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.handlers.put(name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        messenger.receivedByDart.computeIfAbsent(name, k -> new ArrayList<>()).add(new MethodCall(method, arguments));
    }
}
