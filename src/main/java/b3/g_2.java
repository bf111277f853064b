package b3;

public final class g_2 {
  private g_2() {}

  // The text after the last delimiter, or missing when there is none.
  public static String P(String text, char delimiter, String missing) {
    int index = text.lastIndexOf(delimiter);
    return index < 0 ? missing : text.substring(index + 1);
  }
}
