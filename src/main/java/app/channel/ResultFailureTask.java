/*
 * Runnable that reports an Exception to a Flutter MethodChannel.Result: kind 0 sends READ_FAILED,
 * and any other kind sends SEND_FAILED.
 */
package app.channel;

import io.flutter.plugin.common.MethodChannel;

public final class ResultFailureTask implements Runnable {
  public final int kind;

  public final MethodChannel.Result result;

  public final Exception error;

  public ResultFailureTask(MethodChannel.Result result, Exception error, int kind) {
    this.kind = kind;
    this.result = result;
    this.error = error;
  }

  @Override
  public final void run() {
    switch (kind) {
      default:
        {
          // Falls back to toString so the SEND_FAILED message is never null; the READ_FAILED
          // branch may pass a null message.
          String message = error.getMessage();
          if (message == null) {
            message = error.toString();
          }
          result.error("SEND_FAILED", message, null);
          break;
        }
      case 0:
        {
          result.error("READ_FAILED", error.getMessage(), null);
          break;
        }
    }
  }
}
