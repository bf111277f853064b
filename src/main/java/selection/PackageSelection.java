/*
 * Passes a selection ordinal through unchanged as the case number; the class cannot be
 * instantiated.
 */
package selection;

public final class PackageSelection {
  private PackageSelection() {}

  // Maps a selection ordinal to PackageCandidates' case: 0 all three packages, 1 this app alone,
  // 2 the two others.
  public static int mode(int ordinal) {
    return ordinal;
  }
}
