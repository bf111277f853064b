// Stand-in for the Flutter embedding (no registry serves it): method calls over the stand-in
// messenger. An answer travels as a list: ["success", value] or ["error", code, message, details];
// null means not implemented, as in Flutter.
package io.flutter.plugin.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

public class MethodChannel {
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            Result result = answerTo(reply);
            try {
                handler.onMethodCall((MethodCall) message, result);
            } catch (RuntimeException e) {
                // As in Flutter, a handler's exception becomes an error answer.
                StringWriter trace = new StringWriter();
                e.printStackTrace(new PrintWriter(trace));
                result.error("error", e.getMessage(), trace.toString());
            }
        });
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        // Arguments and answers pass as plain objects with no codec, so values that Flutter's
        // StandardMethodCodec cannot encode do not fail here as they would in Flutter.
        messenger.send(name, new MethodCall(method, arguments),
                callback == null ? null : reply -> deliver(reply, callback));
    }

    /** A Result that sends its answer back through reply. */
    public static Result answerTo(BinaryMessenger.BinaryReply reply) {
        return new Result() {
            @Override
            public void success(Object result) {
                reply.reply(Arrays.asList("success", result));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply.reply(Arrays.asList("error", errorCode, errorMessage, errorDetails));
            }

            @Override
            public void notImplemented() {
                reply.reply(null);
            }
        };
    }

    /** Hands an answer made by answerTo to result. */
    public static void deliver(Object reply, Result result) {
        if (reply == null) {
            result.notImplemented();
            return;
        }
        List<?> answer = (List<?>) reply;
        if ("success".equals(answer.get(0))) {
            result.success(answer.get(1));
        } else {
            result.error((String) answer.get(1), (String) answer.get(2), answer.get(3));
        }
    }
}
