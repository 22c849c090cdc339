package bd.common.io;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Data that can be read as a stream.
 */
public interface Streamable {
    InputStream inputStream();

    /**
     * @return the number of bytes, or -1 when unknown
     */
    long dataLength();

    /**
     * Frees what the stream holds once the caller is done with it.
     */
    void release();

    /**
     * @return the data as UTF-8 text
     */
    default BufferedReader reader() {
        return new BufferedReader(new InputStreamReader(inputStream(), StandardCharsets.UTF_8));
    }
}
