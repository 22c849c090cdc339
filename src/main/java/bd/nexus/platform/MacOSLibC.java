/*
 * JNA binding to the C library's statfs$INODE64, which fills a StatFSStructure.
 */
package bd.nexus.platform;

import com.sun.jna.Library;
import com.sun.jna.Native;

public interface MacOSLibC extends Library {
   MacOSLibC INSTANCE = Native.loadLibrary("c", MacOSLibC.class);
   int statfs$INODE64(String path, StatFSStructure buf);
}
