package bd.dbentities.io.ivg;

import java.io.IOException;
import java.io.InputStream;

/**
 * The byte stream of a stored indexed valued genome (IVG) file.
 */
public class IvgDataStream {
    private final InputStream in;

    public IvgDataStream(InputStream in) {
        this.in = in;
    }

    public InputStream inputStream() throws IOException {
        return in;
    }

    public void close() throws IOException {
        in.close();
    }
}
