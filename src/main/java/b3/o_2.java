package b3;

public final class o_2 {
  private o_2() {}

  public static boolean E(String text, String suffix, boolean ignoreCase) {
    return ignoreCase
        ? text.regionMatches(true, text.length() - suffix.length(), suffix, 0, suffix.length())
        : text.endsWith(suffix);
  }
}
