// Stand-in for the Flutter embedding (no registry serves it): the messenger between the app and a
// Dart side that a test or the example plays. The app registers handlers and sends messages; the
// Dart side calls those handlers and answers what the app sends.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MessageHandler> appHandlers = new ConcurrentHashMap<>();
    private final Map<String, MessageHandler> dartHandlers = new ConcurrentHashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, MessageHandler handler) {
        if (handler == null) {
            appHandlers.remove(channel);
        } else {
            appHandlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        MessageHandler handler = dartHandlers.get(channel);
        BinaryReply reply = callback != null ? callback : answer -> { };
        if (handler == null) {
            // Nothing listens on the Dart side: the reply is empty, as in Flutter.
            reply.reply(null);
        } else {
            // The Dart handler runs on the caller's thread before send returns, unlike Flutter,
            // which delivers replies asynchronously on the platform thread.
            handler.onMessage(message, reply);
        }
    }

    /** Dart side: answers the messages the app sends on channel (null stops answering). */
    public void setDartMessageHandler(String channel, MessageHandler handler) {
        if (handler == null) {
            dartHandlers.remove(channel);
        } else {
            dartHandlers.put(channel, handler);
        }
    }

    /** Dart side: answers the method calls the app makes on channel. */
    public void setDartMethodHandler(String channel, MethodChannel.MethodCallHandler handler) {
        setDartMessageHandler(channel, (message, reply) ->
                handler.onMethodCall((MethodCall) message, MethodChannel.answerTo(reply)));
    }

    /** Dart side: calls method on the app's handler of channel; the answer may come later. */
    public Answer invokeMethod(String channel, String method, Object arguments) {
        Answer answer = new Answer();
        MessageHandler handler = appHandlers.get(channel);
        if (handler == null) {
            answer.notImplemented();
        } else {
            handler.onMessage(new MethodCall(method, arguments), reply -> MethodChannel.deliver(reply, answer));
        }
        return answer;
    }

    /** What the app answered to a call from the Dart side. */
    public static final class Answer implements MethodChannel.Result {
        public volatile boolean answered;
        public volatile boolean implemented = true;
        public volatile Object value;
        public volatile String errorCode;
        public volatile String errorMessage;
        public volatile Object errorDetails;

        @Override
        public void success(Object result) {
            value = result;
            answered = true;
        }

        @Override
        public void error(String code, String message, Object details) {
            errorCode = code;
            errorMessage = message;
            errorDetails = details;
            answered = true;
        }

        @Override
        public void notImplemented() {
            implemented = false;
            answered = true;
        }

        @Override
        public String toString() {
            if (!answered) return "(no answer yet)";
            if (!implemented) return "not implemented";
            return errorCode != null ? "error " + errorCode + ": " + errorMessage : "success " + value;
        }
    }
}
