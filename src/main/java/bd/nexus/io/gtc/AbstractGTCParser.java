/*
 * Holds the constants the GTC parsers share. The table-of-contents entry IDs are the keys of each
 * parser's offset map. The set lists the version bytes a parser accepts, and the header array
 * holds the three bytes every GTC file must start with.
 */
package bd.nexus.io.gtc;

import java.util.HashSet;
import java.util.Set;

public abstract class AbstractGTCParser implements GenotypeCalls {

	/**
	* Table of contents entry IDs used in GTC files.
	*/
	static final short ID_NUM_SNPS = 1;
	static final short ID_PLOIDY = 2;
	static final short ID_PLOIDY_TYPE = 3;

	static final short ID_SAMPLE_NAME = 10;
	static final short ID_SAMPLE_PLATE = 11;
	static final short ID_SAMPLE_WELL = 12;

	static final short ID_CLUSTER_FILE = 100;
	static final short ID_SNP_MANIFEST = 101;

	static final short ID_IMAGING_DATE = 200;
	static final short ID_AUTOCALL_DATE = 201;
	
	static final short ID_AUTOCALL_VERSION = 300;
	static final short ID_NORMALIZATION_TRANSFORMS = 400;

	static final short ID_CONTROLS_X = 500;
	static final short ID_CONTROLS_Y = 501;

	static final short ID_RAW_X = 1000;
	static final short ID_RAW_Y = 1001;

	static final short ID_GENOTYPES = 1002;
	static final short ID_BASE_CALLS = 1003;
	static final short ID_GENOTYPE_SCORES = 1004;
	static final short ID_SCANNER_DATA = 1005;
	static final short ID_CALL_RATE = 1006;

	static final short ID_GENDER = 1007;
	static final short ID_LOGR_DEV = 1008;
	static final short ID_GC10 = 1009;
	static final short ID_GC50 = 1011; /* No 1010. */

	static final short ID_B_ALLELE_FREQS = 1012;
	static final short ID_LOGR_RATIOS = 1013;

	static final short ID_PERCENTILES_X = 1014;
	static final short ID_PERCENTILES_Y = 1015;

	static final short ID_SLIDE_IDENTIFIER = 1016;


	/**
	 * Only versions 4 and 5 are accepted. A parser built with ignoreVersion goes on with any other
	 * value instead of throwing GTCVersionException.
	 */
	static final Set<Byte> supportedVersions = new HashSet<Byte>(){{
		add((byte)0x04);
		add((byte)0x05);
	}};
	
	/**
	 * Compared byte for byte with the first three bytes of a GTC file before anything else is
	 * read.
	 */
	protected final byte[] HEADER_BYTES = new byte[] { 0x67, 0x74, 0x63 };

}
