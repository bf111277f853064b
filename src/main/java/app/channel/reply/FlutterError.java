/*
 * Carries a Flutter channel error as an unchecked exception: code and details are fields, and the
 * message is the one getMessage returns.
 */
package app.channel.reply;

// An error answered on a Flutter channel, with its code and details.
public final class FlutterError extends RuntimeException {
  public final String code;
  public final Object details;

  public FlutterError(String code, String message, Object details) {
    super(message);
    this.code = code;
    this.details = details;
  }
}
