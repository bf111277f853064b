/*
 * Holds one outcome; callers check value for an ErrorEnvelope to tell failure from success.
 */
package result;

// A call's outcome: the value itself, or an ErrorEnvelope on failure.
public final class ResultEnvelope {
  public final Object value;

  public ResultEnvelope(Object value) {
    this.value = value;
  }
}
