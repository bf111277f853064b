/*
 * Stream helpers: a close that keeps an earlier failure as the primary one, and a buffered copy
 * that leaves both streams open.
 */
package files;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Streams {
  private Streams() {}

  // Closes, adding a failure of the close to cause as suppressed.
  public static void closeFinally(Closeable closeable, Throwable cause) {
    if (closeable == null) {
      return;
    }
    // With no earlier failure, an IOException from close is rethrown unchecked rather than lost.
    if (cause == null) {
      try {
        closeable.close();
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
      return;
    }
    try {
      closeable.close();
    } catch (Throwable closeFailure) {
      cause.addSuppressed(closeFailure);
    }
  }

  public static long copy(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[8192];
    long total = 0;
    int count;
    // Copies in chunks of up to 8192 bytes until read returns -1 and returns the byte count; 20000
    // bytes take three reads.
    while ((count = in.read(buffer)) >= 0) {
      out.write(buffer, 0, count);
      total += count;
    }
    return total;
  }
}
