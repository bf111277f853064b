/*
 * Static text helpers that either scan a CharSequence char by char or defer to String methods;
 * none checks for null, so a null text throws.
 */
package text;

public final class TextUtil {
  private TextUtil() {}

  // True when the text is empty or holds only whitespace.
  public static boolean isBlank(CharSequence text) {
    for (int i = 0; i < text.length(); i++) {
      if (!Character.isWhitespace(text.charAt(i))) {
        return false;
      }
    }
    // An empty text never enters the loop, so it counts as blank.
    return true;
  }

  /**
   * Compares each char with == and returns at the first match; empty text gives false.
   */
  public static boolean contains(CharSequence text, char c) {
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == c) {
        return true;
      }
    }
    return false;
  }

  // The text after the last delimiter, or missing when there is none.
  public static String substringAfterLast(String text, char delimiter, String missing) {
    int index = text.lastIndexOf(delimiter);
    return index < 0 ? missing : text.substring(index + 1);
  }

  /**
   * With ignoreCase the trailing region is compared case-insensitively; a suffix longer than text
   * gives a negative offset, which regionMatches answers false.
   */
  public static boolean endsWith(String text, String suffix, boolean ignoreCase) {
    return ignoreCase
        ? text.regionMatches(true, text.length() - suffix.length(), suffix, 0, suffix.length())
        : text.endsWith(suffix);
  }
}
