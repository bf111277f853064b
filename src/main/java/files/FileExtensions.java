/*
 * Static helper that reads the extension from a file's name, ignoring its folders.
 */
package files;

import java.io.File;

public final class FileExtensions {
  private FileExtensions() {}

  // The text after the name's last '.', or "" when the name has none.
  public static String extensionOf(File file) {
    String name = file.getName();
    int dot = name.lastIndexOf('.');
    // The last dot wins: "a.tar.gz" gives "gz", and "notes." gives "".
    return dot < 0 ? "" : name.substring(dot + 1);
  }
}
