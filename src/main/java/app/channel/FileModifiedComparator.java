package app.channel;

import java.io.File;
import java.util.Comparator;

// Orders files by last modification time, newest first.
public final class FileModifiedComparator implements Comparator {
  @Override
  public final int compare(Object object, Object object2) {
    // The second file is compared against the first, which reverses the order so larger timestamps
    // come first.
    Comparable<Long> lastModified = ((File) object2).lastModified();
    Long lastModified2 = ((File) object).lastModified();
    if (lastModified == lastModified2) return 0;
    return lastModified.compareTo(lastModified2);
  }
}
