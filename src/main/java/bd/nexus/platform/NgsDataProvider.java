package bd.nexus.platform;

import htsjdk.samtools.SamInputResource;
import htsjdk.samtools.util.RuntimeIOException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the sequencing data files of samples; the hosting program supplies it.
 */
public interface NgsDataProvider {
    InputStream createInputStream(ClientURI uri) throws IOException;

    /** A read of the file for htsjdk, over a new stream from createInputStream. */
    default SamInputResource createSamInputResource(ClientURI uri) {
        try {
            return SamInputResource.of(createInputStream(uri));
        } catch (IOException e) {
            throw new RuntimeIOException(e);
        }
    }
}
