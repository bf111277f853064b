/*
 * Adapts a Flutter BasicMessageChannel reply to the continuation style used elsewhere. reply
 * inspects the decoded value, calls resultSink.resume once and drops what resume returns. The sink
 * receives either a failure built from a FlutterError or a success carrying NoValue.INSTANCE,
 * never the reply payload itself, so a value sent back on the channel is not passed on through
 * this class.
 */
package app.channel.reply;

import io.flutter.plugin.common.BasicMessageChannel;

import java.util.List;

import app.core.NoValue;
import app.function.UnaryFunction;

import result.ErrorEnvelope;
import result.ResultEnvelope;

/**
 * Each reply call passes exactly one ResultEnvelope to resultSink, either wrapping an
 * ErrorEnvelope or NoValue.INSTANCE.
 */
public final class ChannelReply implements BasicMessageChannel.Reply {
    public final int mode;
    public final UnaryFunction resultSink;
    public final String channelName;

    public ChannelReply(UnaryFunction function1, String channelName, int mode) {
        this.mode = mode;
        this.resultSink = function1;
        this.channelName = channelName;
    }

    // A reply is [code, message, details] on error, a shorter list on success.
    @Override // io.flutter.plugin.common.BasicMessageChannel.Reply
    public final void reply(Object obj) {
        int mode = this.mode;
        UnaryFunction function1 = this.resultSink;
        // All three branches run identical logic, so mode currently has no effect on how a reply
        // is handled.
        switch(mode) {
            case 0:
                boolean isList = obj instanceof List;
                // A null reply also fails the instanceof test and is reported as a channel-error
                // with empty details, the same as any non-List reply.
                if (!isList) {
                    // channelName only feeds into this message, so the channel can be identified
                    // when the reply is not a List.
                    String message = "Unable to establish connection on channel: '" + this.channelName + "'.";
                    // Example: with channelName app.demo and a null reply, the code is
                    // channel-error and the message is Unable to establish connection on channel:
                    // 'app.demo'.
                    function1.resume(new ResultEnvelope(new ErrorEnvelope(new FlutterError("channel-error", message, ""))));
                } else {
                    List list = (List) obj;
                    // Any list with more than one entry is treated as an error, so a successful
                    // reply must carry at most one entry. An empty list also counts as success.
                    if (list.size() > 1) {
                        // The entries are cast to String, so a non-String code, message or details
                        // throws ClassCastException out of reply, and resultSink is not called.
                        Object codeValue = list.get(0);
                        String code = (String) codeValue;
                        Object messageValue = list.get(1);
                        // Example: a reply of E1, bad input, x becomes a FlutterError with code
                        // E1, message bad input and details x, wrapped in ErrorEnvelope and then
                        // ResultEnvelope.
                        function1.resume(new ResultEnvelope(new ErrorEnvelope(new FlutterError(code, (String) messageValue, (String) list.get(2)))));
                    } else {
                        // Success carries NoValue.INSTANCE whatever single entry the list held, so
                        // a returned value is dropped here.
                        function1.resume(new ResultEnvelope(NoValue.INSTANCE));
                    }
                }
                break;
            // Same steps as case 0: a non-list gives channel-error, a longer list gives a
            // FlutterError, and anything else is success.
            case 1:
                boolean isList2 = obj instanceof List;
                if (!isList2) {
                    String message = "Unable to establish connection on channel: '" + this.channelName + "'.";
                    function1.resume(new ResultEnvelope(new ErrorEnvelope(new FlutterError("channel-error", message, ""))));
                } else {
                    List list = (List) obj;
                    if (list.size() > 1) {
                        Object codeValue = list.get(0);
                        String code = (String) codeValue;
                        Object messageValue = list.get(1);
                        function1.resume(new ResultEnvelope(new ErrorEnvelope(new FlutterError(code, (String) messageValue, (String) list.get(2)))));
                    } else {
                        // Empty and one-entry lists both end here as success.
                        function1.resume(new ResultEnvelope(NoValue.INSTANCE));
                    }
                }
                break;
            // Any mode other than 0 and 1 lands here and behaves exactly as case 0.
            default:
                boolean isList3 = obj instanceof List;
                if (!isList3) {
                    String message = "Unable to establish connection on channel: '" + this.channelName + "'.";
                    function1.resume(new ResultEnvelope(new ErrorEnvelope(new FlutterError("channel-error", message, ""))));
                } else {
                    List list = (List) obj;
                    if (list.size() > 1) {
                        Object codeValue = list.get(0);
                        String code = (String) codeValue;
                        Object messageValue = list.get(1);
                        // Only the first three entries are read, so any further ones are dropped.
                        function1.resume(new ResultEnvelope(new ErrorEnvelope(new FlutterError(code, (String) messageValue, (String) list.get(2)))));
                    } else {
                        function1.resume(new ResultEnvelope(NoValue.INSTANCE));
                    }
                }
                break;
        }
    }
}
