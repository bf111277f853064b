/*
 * Wraps an InputStream so callers can tell how far they have read. read, skip and skipFully add to
 * position, starting from 0, and available passes straight through. Only bytes consumed through
 * this wrapper are counted.
 */
package app.exif;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

// Reads from a markable stream and counts in position every byte read or skipped.
public class ByteOrderedDataInput extends InputStream {
  protected final InputStream stream;
  public int position;

  public ByteOrderedDataInput(InputStream stream) {
    this.stream = stream;
  }

  public ByteOrderedDataInput(byte[] bytes) {
    this(new ByteArrayInputStream(bytes));
  }

  @Override
  public int read() throws IOException {
    int value = stream.read();
    if (value >= 0) {
      position++;
    }
    return value;
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    int count = stream.read(buffer, offset, length);
    if (count > 0) {
      position += count;
    }
    return count;
  }

  @Override
  public long skip(long n) throws IOException {
    long skipped = stream.skip(n);
    position += (int) skipped;
    return skipped;
  }

  @Override
  public int available() throws IOException {
    return stream.available();
  }

  // Skips exactly n bytes, or throws EOFException when the stream ends first.
  public void skipFully(int n) throws IOException {
    int total = 0;
    while (total < n) {
      int skipped = (int) stream.skip(n - total);
      // skip may return 0 before the end, so one byte is read to tell a pause from EOF. Example:
      // to skip 5, skip returns 3 and then 0, a byte is read (total 4), and a last skip of 1
      // reaches 5.
      if (skipped <= 0) {
        if (stream.read() < 0) {
          // The bytes already skipped are still counted before throwing, so position shows where
          // the stream ended.
          position += total;
          throw new EOFException("Reached EOF while skipping " + n + " bytes.");
        }
        skipped = 1;
      }
      total += skipped;
    }
    position += total;
  }
}
