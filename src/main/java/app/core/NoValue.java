/*
 * Singleton marker; the private constructor keeps INSTANCE the only object, so an identity
 * comparison with it suffices.
 */
package app.core;

// The value a function returns when it has nothing to return.
public final class NoValue {
  public static final NoValue INSTANCE = new NoValue();

  private NoValue() {}

  @Override
  public String toString() {
    return "NoValue";
  }
}
