/*
 * Each argument is cast to File, so sorting anything else throws ClassCastException; comparing
 * second against first puts larger timestamps ahead.
 */
package app.channel;

import java.io.File;
import java.util.Comparator;

// Orders files by last modification time, newest first.
public final class FileModifiedComparator implements Comparator {
  @Override
  public final int compare(Object first, Object second) {
    Long secondModified = ((File) second).lastModified();
    Long firstModified = ((File) first).lastModified();
    if (secondModified == firstModified) return 0;
    return secondModified.compareTo(firstModified);
  }
}
