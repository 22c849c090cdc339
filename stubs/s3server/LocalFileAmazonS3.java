// Stand-in for the S3 server (outside service): see the class comment.
package s3server;

import com.amazonaws.services.s3.AbstractAmazonS3;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.commons.io.input.BoundedInputStream;

/**
 * Stands in for the S3 server: an AmazonS3 that serves object (bucket, key) from the local file
 * root/bucket/key. Only the calls S3SeekableStream makes are served: object metadata (length) and
 * getting an object or an inclusive byte range of it.
 */
public class LocalFileAmazonS3 extends AbstractAmazonS3 {
    private final File root;

    public LocalFileAmazonS3(File root) {
        this.root = root;
    }

    @Override
    public ObjectMetadata getObjectMetadata(String bucketName, String key) {
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentLength(new File(new File(root, bucketName), key).length());
        return metadata;
    }

    @Override
    public S3Object getObject(GetObjectRequest request) {
        File file = new File(new File(root, request.getBucketName()), request.getKey());
        long[] range = request.getRange();
        long start = range == null ? 0 : range[0];
        long end = range == null ? file.length() - 1 : Math.min(range[1], file.length() - 1);
        try {
            FileInputStream in = new FileInputStream(file);
            in.getChannel().position(start);
            S3Object object = new S3Object();
            object.setBucketName(request.getBucketName());
            object.setKey(request.getKey());
            object.setObjectContent(new BoundedInputStream(in, end - start + 1));
            object.getObjectMetadata().setContentLength(end - start + 1);
            return object;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
