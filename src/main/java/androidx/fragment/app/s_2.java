package androidx.fragment.app;

public final class s_2 {
  private s_2() {}

  public static void j(String message) {
    throw new IllegalStateException(message);
  }

  public static void n(String message, Object value) {
    throw new IllegalArgumentException(message + value);
  }
}
