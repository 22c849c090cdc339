package bd.common.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads binary data from a file at any position.
 */
public class SeekableDataInputStream extends RandomAccessFile {
    public SeekableDataInputStream(File file) throws FileNotFoundException {
        super(file, "r");
    }

    /**
     * Moves to the given byte offset from the start of the file.
     */
    public void moveTo(long position) throws IOException {
        seek(position);
    }
}
