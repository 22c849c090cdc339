/*
 * Reads a bead pool manifest in one forward pass over a stream. The pass reads a three-byte
 * header, then a major and a minor version, then the manifest name and control configuration. Next
 * come a run of locus indices that must count 1 to N, then N locus names, N normalization IDs and
 * N locus entries. Locus entries may come in any order: each is stored at the position of its name
 * in the names block, so loci, assay types and addresses line up with names. Finally each
 * normalization ID is combined with its assay type and ranked, and parsing is complete once the
 * constructor returns.
 */
package bd.nexus.io.gtc;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A class for parsing Illumina's *.bpm file.
 * Only major version 1 with minor versions 3 to 5 is supported.
 */
public class BeadPoolManifest {

	/**
	 * These lists run in parallel, with one element per locus, indexed by the position of the
	 * locus name in the names block.
	 */
	List<String> names;
	ArrayList<Integer> addresses;
	List<Integer> normalizationIds;
	ArrayList<Byte> assayTypes;
	List<Integer> normalizationLookups;
	private ArrayList<LocusEntry> loci;

	private int numLoci;
	private String manifestName;

	String controlConfig;

	private final byte[] HEADER_BYTES = new byte[] { 0x42, 0x50, 0x4D };

	/**
	 * Every list must exist before parseFile runs, because parseFile appends to or overwrites them
	 * in place. A malformed file raises IllegalArgumentException, and a stream that ends early
	 * raises an IOException.
	 */
	public BeadPoolManifest(InputStream inputStream) throws IOException {

		names = new ArrayList<String>();
		addresses = new ArrayList<Integer>();
		normalizationIds = new ArrayList<Integer>();
		assayTypes = new ArrayList<Byte>();
		normalizationLookups = new ArrayList<Integer>();
		loci = new ArrayList<LocusEntry>();

		parseFile(inputStream);
	}

	private void parseFile(InputStream stream) throws IOException {

		BPMInputStream inputStream = new BPMInputStream(stream);

		// A single read may return fewer than three bytes, and the stream is then rejected as
		// invalid even if more bytes follow.
		byte[] header = new byte[HEADER_BYTES.length];
		int readCount = inputStream.read(header);
		if (readCount != HEADER_BYTES.length || !Arrays.equals(header, HEADER_BYTES)) {
			throw new IllegalArgumentException("Invalid BPM format");
		}

		byte majorVersion = inputStream.readByte();
		if (majorVersion != 0x01) {
			throw new IllegalArgumentException(String.format("Unknown BPM major version (%d)", majorVersion));
		}
		// The minor version is little-endian, and bit 0x1000 is cleared before the range check. A
		// stored 0x1004 is read as 4 and accepted, while 0x1006 becomes 6 and is rejected.
		int minorVersion = inputStream.readSwappedInt();
		final int VERSION_MASK = 0x1000; // equivalent to 0b00000001000000000000;
		if ((minorVersion & VERSION_MASK) == VERSION_MASK) {
			minorVersion ^= VERSION_MASK;
		}
		
		if (minorVersion < 3 || 5 < minorVersion)
			throw new IllegalArgumentException(String.format("Unsupported BPM minor version (%d)", minorVersion));

		manifestName = inputStream.readString();
		if (minorVersion > 1) {
			this.controlConfig = inputStream.readString();
		}

		// Each of the N indices must equal its 1-based position: for N = 3 the ints must be 1, 2,
		// 3. They are only checked, not kept.
		this.numLoci = inputStream.readSwappedInt();
		for (int i=1; i <= this.numLoci; ++i) {
			int locusInt = inputStream.readSwappedInt();
			if (locusInt != i) {
				throw new IllegalArgumentException(String.format("offset %d doesn't match locusInt %d", i, locusInt));
			}
		}

		// Maps each name to its 0-based position. If a name occurs twice, the later position wins,
		// so both entries with that name land in the same slot.
		Map<String, Integer> nameLookup = new HashMap<String, Integer>();
		for (int i = 0; i < numLoci; ++i) {
			String locusName = inputStream.readString();
			names.add(locusName);
			nameLookup.put(locusName, i);
		}

		for (int i = 0; i < numLoci; ++i) {
			byte normalizationId = inputStream.readByte();
			// Values of 100 or more are rejected, so that adding the assay type as hundreds below
			// cannot make two different pairs collide.
			if (normalizationId >= 100) {
				throw new IllegalArgumentException(String.format("Manifest format error: invalid normalization ID: %d", normalizationId));
			}
			normalizationIds.add((int)normalizationId);
		}

		// Both lists are filled with placeholders so the loop below can set entries by name index,
		// whatever order the entries arrive in.
		this.assayTypes.ensureCapacity(numLoci);
		this.assayTypes.addAll(Collections.nCopies(numLoci, (byte)0));

		this.addresses.ensureCapacity(numLoci);
		this.addresses.addAll(Collections.nCopies(numLoci, 0));


		// Starts as numLoci nulls for the same reason. A slot stays null only if no entry carries
		// that locus name.
		this.loci = new ArrayList<LocusEntry>(Arrays.asList(new LocusEntry[numLoci]));
		for (int i=0; i < numLoci; ++i) {
			LocusEntry locusEntry = LocusEntry.parseFromStream(inputStream);
			// Unboxing the lookup result throws NullPointerException when an entry's name is
			// absent from the names block.
			int indexByName = nameLookup.get(locusEntry.name);
			this.loci.set(indexByName, locusEntry);
			this.assayTypes.set(indexByName, locusEntry.assayType);
			this.addresses.set(indexByName, locusEntry.addressA);
		}

		if (normalizationIds.size() != assayTypes.size()) {
			throw new IllegalArgumentException("Manifest format error: read invalid number of assay entries");
		}


		// combine assay types and normalization ids
		Set<Integer> allNormalizationIds = new TreeSet<Integer>();
		for (int locusIndex=0; locusIndex < numLoci; ++locusIndex) {
			// Each ID becomes normalizationId + 100 * assayType: ID 7 with assay type 2 gives 207.
			// The TreeSet keeps the distinct results in ascending order.
			int transformedId = this.normalizationIds.get(locusIndex) + (100 * this.assayTypes.get(locusIndex).byteValue());
			this.normalizationIds.set(locusIndex, transformedId);
			allNormalizationIds.add(transformedId);
		}

		// Gives each distinct combined ID its rank: the set {3, 105, 207} maps to 0, 1, 2. The
		// loop below then stores, for every locus, the rank of its combined ID in
		// normalizationLookups.
		Map<Integer, Integer> lookupDictionary = new HashMap<Integer, Integer>();
		int  sortedIndex = 0;
		for (int normId: allNormalizationIds) {
			lookupDictionary.put(normId, sortedIndex);
			sortedIndex += 1;
		}

		for (int normId: this.normalizationIds) {
			this.normalizationLookups.add(lookupDictionary.get(normId));
		}
	}

	/**
	 * Returns the internal list itself, so changes a caller makes are seen by this manifest.
	 */
	public List<LocusEntry> getLoci() {
		return this.loci;
	}

	public Iterator<LocusEntry> getLocusIterator() {
		return this.loci.iterator();
	}

	public int getNumLoci() {
		return numLoci;
	}

	public String getManifestName() {
		return manifestName;
	}


	/**
	 * One locus record. Only the fields below are kept; the rest of the record is read and
	 * discarded so the stream stays aligned.
	 */
	public static class LocusEntry {
		String ilmnId;
		String name;
		byte assayType;
		int addressA;
		int addressB;

		String genomeBuild;
		String mapInfo;
		String chrName;

		public String getIlmnId() {
			return ilmnId;
		}

		public String getChrName() {
			return chrName;
		}

		public String getMapInfo() {
			return mapInfo;
		}

		public String getName() {
			return name;
		}

		/**
		 * A little-endian version int precedes every record and picks its layout. Each newer
		 * layout reads the older one first, then consumes its own extra trailing bytes.
		 */
		static LocusEntry parseFromStream(BPMInputStream inputStream) throws IOException {
			int version = inputStream.readSwappedInt();
			switch (version) {
				case 6:
					return parseV6FromStream(inputStream);
				case 7:
					return parseV7FromStream(inputStream);
				case 8:
					return parseV8FromStream(inputStream);
				default:
					throw new IllegalArgumentException(String.format("Manifest format error: unknown LocusEntry version (%d)", version));
			}
		}

		/**
		 * The reads and skips follow the record layout exactly. Removing or reordering any of them
		 * shifts every later field and every following record.
		 */
		static LocusEntry parseV6FromStream(BPMInputStream inputStream) throws IOException {
			LocusEntry locusEntry = new LocusEntry();

			locusEntry.ilmnId = inputStream.readString();
			locusEntry.name = inputStream.readString();

			// unused fields are read and discarded
			LocusEntry.skipStrings(inputStream, 1);
			LocusEntry.skipStrings(inputStream, 1);
			LocusEntry.skipStrings(inputStream, 1);

			inputStream.skipBytes(4);

			LocusEntry.skipStrings(inputStream, 1);
			LocusEntry.skipStrings(inputStream, 1);
			LocusEntry.skipStrings(inputStream, 1);

			locusEntry.chrName = inputStream.readString();
			LocusEntry.skipStrings(inputStream, 1);
			LocusEntry.skipStrings(inputStream, 1);
			locusEntry.mapInfo = inputStream.readString();
			LocusEntry.skipStrings(inputStream, 1);
			LocusEntry.skipStrings(inputStream, 1);

			locusEntry.addressA = inputStream.readSwappedInt();
			locusEntry.addressB = inputStream.readSwappedInt();

			LocusEntry.skipStrings(inputStream, 1);
			LocusEntry.skipStrings(inputStream, 1);

			locusEntry.genomeBuild = inputStream.readString();

			LocusEntry.skipStrings(inputStream, 1);
			LocusEntry.skipStrings(inputStream, 1);
			LocusEntry.skipStrings(inputStream, 1);
			LocusEntry.skipStrings(inputStream, 1);

			inputStream.skipBytes(3);
			locusEntry.assayType = inputStream.readByte();
			// Only assay types 0 to 2 are accepted. Type 0 must go with addressB == 0, and types 1
			// and 2 need a nonzero addressB: type 1 with addressB 0 is rejected.
			switch (locusEntry.assayType) {
				case 0x00:
				case 0x01:
				case 0x02:
					if (locusEntry.addressB == 0 && locusEntry.assayType != 0) {
						throw new IllegalArgumentException("Manifest format error: assayType != 0 inconsistent with AddressB == 0");
					}
					if (locusEntry.addressB != 0 && locusEntry.assayType == 0) {
						throw new IllegalArgumentException("Manifest format error: assayType == 0 inconsistent with AddressB != 0");
					}
					break;
				default:
					throw new IllegalArgumentException(String.format("Manifest format error: unknown LocusEntry assayType (%d)", locusEntry.assayType));
			}

			return locusEntry;
		}

		static LocusEntry parseV7FromStream(BPMInputStream inputStream) throws IOException {
			LocusEntry locusEntry = LocusEntry.parseV6FromStream(inputStream);
			// Version 7 adds 16 bytes after the version 6 fields, and they are skipped here.
			inputStream.skipBytes(16);
			return locusEntry;
		}

		static LocusEntry parseV8FromStream(BPMInputStream inputStream) throws IOException {
			LocusEntry locusEntry = LocusEntry.parseV7FromStream(inputStream);
			// Version 8 adds one more length-prefixed string after the version 7 layout.
			LocusEntry.skipStrings(inputStream, 1);
			return locusEntry;
		}

		/**
		 * Length-prefixed strings are skipped by reading them in full, because their sizes are
		 * known only from their prefixes.
		 */
		static void skipStrings(BPMInputStream inputStream, int count) throws IOException {
			for (int i = 0; i < count; i++) {
				inputStream.readString();
			}
		}
	}
}
