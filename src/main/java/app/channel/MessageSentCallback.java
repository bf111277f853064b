/*
 * Lets one class act as either the success or the failure continuation of a message send, chosen
 * by kind at construction. resume ignores its argument for kind 1, needs a Status for every other
 * kind, and always returns NoValue.INSTANCE.
 */
package app.channel;

import app.core.NoValue;
import app.function.UnaryFunction;

import com.xiaomi.xms.wearable.Status;
import com.xiaomi.xms.wearable.message.IMessageCallback;

/**
 * Answers a message callback. Kind 1 handles success and reports RESULT_SUCCESS; any other kind
 * handles failure and forwards the Status. A null callback hears nothing.
 */
public final class MessageSentCallback implements UnaryFunction {
  public final int kind;
  public final IMessageCallback callback;

  public MessageSentCallback(IMessageCallback callback, int kind) {
    this.kind = kind;
    this.callback = callback;
  }

  @Override
  public final Object resume(Object value) {
    IMessageCallback callback = this.callback;
    switch (kind) {
      case 1:
        if (callback != null) {
          callback.onMessageSent(Status.RESULT_SUCCESS);
        }
        break;
      default:
        if (callback != null) {
          // The cast runs only when a callback exists, so with a null callback any value is
          // accepted.
          callback.onMessageSent((Status) value);
        }
        break;
    }
    return NoValue.INSTANCE;
  }
}
