/*
 * Wraps a failure's Throwable so a ResultEnvelope can carry it as its value.
 */
package result;

public final class ErrorEnvelope {
  public final Throwable exception;

  public ErrorEnvelope(Throwable exception) {
    this.exception = exception;
  }
}
