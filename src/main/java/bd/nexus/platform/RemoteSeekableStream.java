package bd.nexus.platform;

import htsjdk.samtools.seekablestream.SeekableStream;
import htsjdk.samtools.util.Lazy;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Provides an inputstream for reading chunks of data once to support sequence reading by HtsJdk
 * without any random access in the file (all READ_ONCE)
 * implementations may be provided for url, s3 or some storage external from the computer.
 */
abstract class RemoteSeekableStream extends SeekableStream {
  /**
   * The length is fetched once, on the first call to length() or eof(), and then cached.
   */
  private final Lazy<Long> lazyContentLength = new Lazy<>(this::loadContentLength);
  private long position;

  abstract long loadContentLength();

  @Override
  public long length() {
    return lazyContentLength.get();
  }

  @Override
  public long position() {
    return position;
  }

  @Override
  public void seek(final long position) {
    // Seeking only moves the position; no data is fetched until the next read.
    this.position = position;
  }

  @Override
  public int read(byte[] buffer, final int offset, int len) throws IOException {
    // Rejects bad ranges before any remote request is made.
    if (offset < 0 || len < 0 || (offset + len) > buffer.length) {
      throw new IndexOutOfBoundsException("Offset=" + offset + ",len=" + len + ",buflen=" + buffer.length);
    }
    if (len == 0) {
      return 0;
    }
    if (eof()) {
      return -1;
    }

    //TODO Do we need to cache these? Do we always read sequentially? Investigate.
    final long loadLength = Math.min(len, length() - position);
    try (StreamResource streamResource = loadRange(position, loadLength);
         final InputStream is = streamResource.getStream()) {
      int n = 0;
      // A remote stream may return fewer bytes per read, so keep reading until len is filled or
      // the range ends.
      while (n < len) {
        final int count = is.read(buffer, offset + n, len - n);
        if (count < 0) {
          // -1 is returned only when nothing was read; a short range ends the loop with a partial
          // count.
          if (n == 0) {
            return -1;
          }
          break;
        }
        n += count;
      }
      // The position moves only by the bytes actually copied, so a short read resumes at the right
      // offset.
      position += n;
      return n;
    }
  }

  abstract StreamResource loadRange(long start, long length);

  @Override
  public void close() {
  }

  /**
   * Determine if the stream is exhausted
   *
   * Uses the lazily loaded content length; a negative (unknown) length never reports the end.
   *
   * @return true if the stream has been exhausted.
   */
  @Override
  public boolean eof() {
    long contentLength = lazyContentLength.get();
    return (contentLength >= 0) && (position >= contentLength);
  }

  @Override
  public int read() throws IOException {
    throw new UnsupportedOperationException("Single-byte read() is not supported on RemoteSeekableStream.  Must read in blocks.");
  }


  /**
   * Pairs a range's stream with the cleanup its source needs once the read is done.
   */
  interface StreamResource extends Closeable {
    InputStream getStream() throws IOException;
  }
}
