/*
 * Equality that accepts null on either side; only first's equals is ever called, never second's.
 */
package app.runtime;

public final class ObjectChecks {
  private ObjectChecks() {}

  // Null-safe equality: two nulls are equal, and null never equals a value.
  public static boolean areEqual(Object first, Object second) {
    return first == null ? second == null : first.equals(second);
  }
}
