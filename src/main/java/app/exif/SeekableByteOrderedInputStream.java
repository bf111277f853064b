/*
 * Byte-ordered reader that marks its stream's start with an unlimited read limit, so any seek can
 * rewind there.
 */
package app.exif;

import java.io.IOException;
import java.io.InputStream;

public final class SeekableByteOrderedInputStream extends ByteOrderedDataInput {
  public SeekableByteOrderedInputStream(InputStream inputStream) {
    super(inputStream);
    if (!inputStream.markSupported()) {
      throw new IllegalStateException("Cannot create SeekableByteOrderedDataInputStream with stream that does not support mark/reset");
    }
    stream.mark(Integer.MAX_VALUE);
  }

  public SeekableByteOrderedInputStream(byte[] bs) {
    super(bs);
    stream.mark(Integer.MAX_VALUE);
  }

  // Seeking backwards rewinds to the marked start; seeking forwards skips from the current position.
  public final void seek(long target) throws IOException {
    long currentPosition = position;
    if (currentPosition > target) {
      this.position = 0;
      stream.reset();
    } else {
      target -= currentPosition;
    }
    // Target is now the distance to skip: e.g. at position 10, seek(4) resets and skips 4, while
    // seek(25) skips 15.
    skipFully((int) target);
  }
}
