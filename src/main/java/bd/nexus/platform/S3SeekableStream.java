/*
 * Serves block reads from an S3 object. The object's size comes from one metadata request, and
 * each block the base class reads becomes one ranged GET. That response is closed once the block
 * has been copied.
 */
package bd.nexus.platform;

import com.amazonaws.SdkClientException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3URI;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;

import htsjdk.samtools.util.RuntimeIOException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Provides an inputstream for reading chunks of data once to support sequence reading by HtsJdk from S3 file.
 */
public class S3SeekableStream extends RemoteSeekableStream {
  private final AmazonS3 s3Client;
  private final AmazonS3URI s3URI;

  public S3SeekableStream(AmazonS3 s3Client, AmazonS3URI s3URI) {
    this.s3Client = s3Client;
    this.s3URI = s3URI;
  }

  @Override
  long loadContentLength() {
    try {
      return s3Client.getObjectMetadata(s3URI.getBucket(), s3URI.getKey()).getContentLength();
    } catch (SdkClientException e) {
      // SDK client failures are rethrown as the unchecked RuntimeIOException, since this override
      // declares no checked exceptions.
      throw new RuntimeIOException(e);
    }
  }

  @Override
  StreamResource loadRange(final long start, final long length) {
    // S3 ranges include both ends, so a block of length 100 at start 0 asks for bytes 0 to 99. The
    // base class never asks for a zero length, so end is never below start.
    final long end = start + length - 1;
    final com.amazonaws.services.s3.model.GetObjectRequest rangeRequest = new GetObjectRequest(s3URI.getBucket(), s3URI.getKey())
        .withRange(start, end);
    final S3Object objectRange = s3Client.getObject(rangeRequest);

    return new StreamResource() {
      @Override
      public InputStream getStream() {
        return objectRange.getObjectContent();
      }
      @Override
      public void close() throws IOException {
        // Closing the S3Object releases the ranged response once the base read has finished with
        // its stream.
        objectRange.close();
      }
    };
  }

  @Override
  public String getSource() {
    return s3URI.toString();
  }
}
