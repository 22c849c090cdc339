package bd.common.io;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File stream helpers.
 */
public class IOUtil {
    /**
     * @return a buffered binary output to the file, replacing what it held
     */
    public static DataOutputStream openDataOutput(File file) throws IOException {
        return new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
    }
}
