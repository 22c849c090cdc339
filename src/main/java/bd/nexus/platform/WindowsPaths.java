/*
 * Uses the Windows networking and shell APIs through JNA. It maps a drive-letter path to its UNC
 * form and tests whether a path is already UNC.
 */
package bd.nexus.platform;

import com.sun.jna.Memory;
import com.sun.jna.platform.win32.Mpr;
import com.sun.jna.platform.win32.Shlwapi;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.Winnetwk;
import com.sun.jna.ptr.IntByReference;

import java.io.IOException;
import java.nio.file.Path;

public class WindowsPaths {
	static String GetUNCPath(java.nio.file.Path path) throws java.io.IOException {						
		Mpr mpr;
		 mpr = Mpr.INSTANCE;
		
		// A 1024-byte buffer is tried first. On ERROR_MORE_DATA, WNetGetUniversalName has put the
		// needed size into bufSize, and the call is repeated once with a buffer of exactly that
		// size.
		Memory buf = new Memory(1024);
		IntByReference bufSize = new IntByReference((int) buf.size());
		int result = mpr.WNetGetUniversalName(path.toString(),  Winnetwk.UNIVERSAL_NAME_INFO_LEVEL, buf, bufSize);
	               
	    if (result == WinError.ERROR_MORE_DATA) {
	    	buf = new Memory(bufSize.getValue());
			result = mpr.WNetGetUniversalName(path.toString(),  Winnetwk.UNIVERSAL_NAME_INFO_LEVEL, buf, bufSize);  
	    }
	    	    
	    // A path that is not on a connected network drive yields null instead of an exception, so
	    // callers must handle null.
	    if (result == WinError.ERROR_NOT_CONNECTED)
	    	return null;
	    
	    if (result == WinError.NO_ERROR) {
	    	// The filled buffer is read as a UNIVERSAL_NAME_INFO structure, whose string field
	    	// holds the UNC path.
	    	Winnetwk.UNIVERSAL_NAME_INFO info = new Winnetwk.UNIVERSAL_NAME_INFO(buf);
			return info.lpUniversalName;	
	    }
	    else {
	        // Any other result, including a failed second call, becomes an IOException that
	        // carries the raw result code.
	        throw new IOException("Unable to get UNC path for the mapped path " + path + ". " + "Result: " + result);
	    }	            		        
	}      
       
	static boolean isUNCPath(java.nio.file.Path localPath) {
		   Shlwapi shlwapi = Shlwapi.INSTANCE;
		   return shlwapi.PathIsUNC(localPath.toString());
	}
	
}
