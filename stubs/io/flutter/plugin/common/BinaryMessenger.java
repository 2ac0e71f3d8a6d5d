// Stand-in for the Flutter engine's BinaryMessenger (engine not served): an in-process registry of the
// method channels. Android registers handlers and sends calls to Dart; the Dart side (an example or a
// test) calls a channel method with arguments, gets what the handler answers, and reads what Android sent.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The channels of one engine; Flutter's is an interface, this stand-in is the registry itself. */
public class BinaryMessenger {

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final Map<String, List<MethodCall>> sentToDart = new ConcurrentHashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    void send(String channel, MethodCall call) {
        sentToDart.computeIfAbsent(channel, c -> new CopyOnWriteArrayList<>()).add(call);
    }

    /**
     * The Dart side calls a method on a channel (call it on the main thread, as the engine does). The
     * answer arrives in the Reply, at once or later; a channel without handler answers not implemented,
     * as Flutter reports a missing plugin.
     */
    public Reply callFromDart(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    /** The calls Android made on a channel with invokeMethod, in order, as Dart receives them. */
    public List<MethodCall> receivedByDart(String channel) {
        return new ArrayList<>(sentToDart.getOrDefault(channel, List.of()));
    }

    /** What the Dart side receives as the answer to one call. */
    public static class Reply implements MethodChannel.Result {
        public volatile boolean done;
        public Object value;
        public String errorCode;
        public String errorMessage;
        public boolean notImplemented;

        @Override
        public void success(Object result) {
            // A second answer overwrites the first here, where Flutter's reply throws
            // IllegalStateException when answered twice.
            value = result;
            done = true;
        }

        @Override
        public void error(String code, String message, Object details) {
            errorCode = code;
            errorMessage = message;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }

        @Override
        public String toString() {
            return !done ? "(no answer yet)" : notImplemented ? "not implemented"
                    : errorCode != null ? "error " + errorCode + ": " + errorMessage : "success: " + value;
        }
    }
}
