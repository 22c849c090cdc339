package bd.common.util;

import java.io.File;

/**
 * File helpers.
 */
public class FileUtil {
    public static final String SYS_TEMP_DIR = System.getProperty("java.io.tmpdir");

    /**
     * Deletes the directory with its files, and with its subdirectories when recursive.
     */
    public static void deleteDirectory(File dir, boolean recursive) {
        File[] children = dir.listFiles();
        if (children != null)
            for (File child : children) {
                if (child.isDirectory() && recursive)
                    deleteDirectory(child, true);
                else
                    child.delete();
            }
        dir.delete();
    }
}
