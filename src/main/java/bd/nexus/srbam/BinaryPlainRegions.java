package bd.nexus.srbam;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.model.ChromosomeInfo;

/**
 * ============================== File Format Specification ============================
 * 
 * Byte order: - big endian (java.io.DataOutputStream)
 * 
 * Character encoding of the first line: US ASCII
 * 
 * character encoding of notes and chromosome names: modified UTF-8
 * 
 * structure:
 * 
 * The first line contains magic (a file format identifier and version number) as specified below.
 * 
 * The next record contains:
 * 
 * - notes (string): any human readable notes
 * 
 * The subsequent records contain "raw packed regions" for each chromosome:
 * 
 * - chromosome name (string)
 * - raw packed regions (int32 array)
 *   - array size (int32)
 *   - values (int32...)
 * 
 * 
 * The exact format is:
 * FORMAT		VALUE
 * --------------------------------------- file format starts here ------------------------
 * ---------- the first line is identifiable file format version magic as a string:
 * "#BinaryPlainRegions-" VERSION U8[0x0a]
 * ---------- the next field is a string value:
 * NOTES UTF
 * ---------- the next fields are repeated until the end of file is reached and represent the raw packed regions for each
 * chromosome:
 * CHROMOSOME_NAME UTF RAW_PACKED_REGIONS_LENGTH int32 RAW_PACKED_REGIONS int32[RAW_PACKED_REGIONS_LENGTH]
 */
class BinaryPlainRegions {

	/**
	 * Holds one BPR file in memory: notes plus packed int regions per chromosome, kept in a fixed
	 * chromosome order.
	 */
	static final String FILE_SUFFIX = "bpr";
	static final Charset MAGIC_CHARSET = StandardCharsets.US_ASCII;
	static final String MAGIC_PREFIX = "#BinaryPlainRegions-";
	static final byte[] MAGIC_PREFIX_BYTES = MAGIC_PREFIX.getBytes(StandardCharsets.US_ASCII);
	static final int LATEST_VERSION = 0;

	private int version = LATEST_VERSION;
	private String notes = "";

	/**
	 * Defines write order; every name here must have an entry in rawPackedRegions or the writer
	 * fails on a null array.
	 */
	private final ArrayList<String> chromosomeOrder = new ArrayList<>();
	private final HashMap<String, int[]> rawPackedRegions = new HashMap<>();

	int getVersion() {
		return version;
	}

	void setVersion(int version) {
		this.version = version;
	}

	String getNotes() {
		return notes;
	}

	void setNotes(String notes) {
		this.notes = notes;
	}

	List<String> getChromosomeOrder() {
		return chromosomeOrder;
	}

	void setChromosomeOrder(List<String> chromosomeOrder) {
		this.chromosomeOrder.clear();
		this.chromosomeOrder.addAll(chromosomeOrder);
	}

	/**
	 * Returns the live map, not a copy; callers' changes alter this object.
	 */
	Map<String, int[]> getRawPackedRegions() {
		return rawPackedRegions;
	}

	/**
	 * Copies the entries but not the arrays; the int[] values stay shared with the caller's map.
	 */
	void setRawPackedRegions(Map<String, int[]> rawPackedRegions) {
		this.rawPackedRegions.clear();
		this.rawPackedRegions.putAll(rawPackedRegions);
	}

	/**
	 * Keeps only chromosomes with non-empty regions, in the order of the chromosomes array, so the
	 * written file follows genome order.
	 */
	void assimilateRawPackedRegions(ChromosomeInfo[] chromosomes, Map<String, int[]> rawPackedRegions) {
		chromosomeOrder.clear();
		this.rawPackedRegions.clear();
		for (ChromosomeInfo chromosome : chromosomes) {
			int[] packedRegions = rawPackedRegions.get(chromosome.name);
			if (packedRegions != null && packedRegions.length > 0) {
				chromosomeOrder.add(chromosome.name);
				this.rawPackedRegions.put(chromosome.name, packedRegions);
			}
		}
	}

	/**
	 * Same as above, but looks up regions by chromosome index instead of by name.
	 */
	void assimilateBinnableRegions(ChromosomeInfo[] chromosomes, SrBamBinnableRegions binnableRegions) {
		chromosomeOrder.clear();
		rawPackedRegions.clear();
		for (int chromosomeIndex = 0; chromosomeIndex < chromosomes.length; chromosomeIndex++) {
			int[] packedRegions = binnableRegions.ofChromosome(chromosomeIndex);
			if (packedRegions != null && packedRegions.length > 0) {
				String chromosomeName = chromosomes[chromosomeIndex].name;
				chromosomeOrder.add(chromosomeName);
				rawPackedRegions.put(chromosomeName, packedRegions);
			}
		}
	}

}
