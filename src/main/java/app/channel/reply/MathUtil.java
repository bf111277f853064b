/*
 * Integer clamping; for example clamp(-3, 5) is 0 and clamp(9, 5) is 5.
 */
package app.channel.reply;

public final class MathUtil {
  private MathUtil() {}

  // Keeps value within 0..max.
  public static int clamp(int value, int max) {
    return value < 0 ? 0 : Math.min(value, max);
  }
}
