/*
 * Common read interface implemented by both GTC parsers, the stream-based one and the
 * memory-mapped one.
 */
package bd.nexus.io.gtc;

import java.util.Iterator;

public interface GenotypeCalls {

	byte getVersion();
	int getNumSnps();
	String getSnpManifest();
	Iterator<Float> getBAlleleFrequencyIterator();
	Iterator<Float> getLogRRatiosIterator();
}
