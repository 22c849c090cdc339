/*
 * Parses a GTC file from a forward-only stream in one pass. It reads the header and version, then
 * the table of contents, then visits only the wanted entries in ascending offset order, skipping
 * the bytes in between. By default it keeps the SNP manifest name, the B allele frequencies and
 * the LogR ratios. Subclasses can ask for more IDs through the protected constructor and handle
 * them by overriding parseData. All reading happens in the constructor, and the getters return
 * what was stored.
 */
package bd.nexus.io.gtc;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.io.input.CountingInputStream;

public class GTCStreamParser extends AbstractGTCParser {

	/**
	 * Maps entry IDs to offsets, except that the ID_NUM_SNPS entry holds the SNP count itself.
	 */
	Map<Short, Integer> tocTable;
	private byte version;
	private String snpManifest;
	private List<Float> logRRatios;
	private List<Float> bAlleleFrequencies;
	private Set<Short> requiredIDs;

	public GTCStreamParser(InputStream gtcStream, boolean ignoreVersion) throws IOException {
		this(gtcStream, ignoreVersion, Collections.<Short>emptySet());
	}

	protected GTCStreamParser(InputStream gtcStream, boolean ignoreVersion, Set<Short> additionalIdsToParse) throws IOException {

		// These three entries must be present. planParseSequence throws IllegalArgumentException
		// if the TOC lacks any of them.
		requiredIDs = new HashSet<Short>(){{
			add(ID_SNP_MANIFEST);
			add(ID_B_ALLELE_FREQS);
			add(ID_LOGR_RATIOS);
		}};

		/**
		 *  We want to have access to the stream with InputStream operations, and also keep track of how many
 		 *  bytes we've read.
		 */
		CountingInputStream countingInput = new CountingInputStream(gtcStream);
		// One counting wrapper is shared by every step, so its count is the absolute file position
		// used to compute skips. The header and the TOC must be read first because the stream
		// cannot move back.
		this.version = parseHeader(countingInput, ignoreVersion);
		this.tocTable = parseToc(countingInput);

		Set<Short> toParse = new HashSet<Short>(this.requiredIDs);
		toParse.addAll(additionalIdsToParse);
		// Ordering by offset lets the stream only ever move forward.
		SortedMap<Integer, Short> plan = planParseSequence(this.tocTable, toParse);
		parseGTCStream(countingInput, plan);
	}

	private byte parseHeader(CountingInputStream gtcStream, boolean ignoreVersion) throws IOException {

		BPMInputStream in = new BPMInputStream(gtcStream);
		byte[] header = new byte[HEADER_BYTES.length];
		in.readFully(header);

		if (!Arrays.equals(header, HEADER_BYTES)) {
			throw new IllegalArgumentException("GTC format error: bad format identifier");
		}

		byte readVersion = in.readByte();
		if (!supportedVersions.contains(readVersion) && !ignoreVersion) {
			throw new GTCVersionException(readVersion);
		}

		return readVersion;
	}

	private Map<Short, Integer> parseToc(CountingInputStream gtcStream) throws IOException {

		BPMInputStream in = new BPMInputStream(gtcStream);
		Map<Short, Integer> toc = new HashMap<Short, Integer>();
		int entryCount = in.readSwappedInt();

		for (int i = 0; i < entryCount; i++) {
			short id = in.readSwappedShort();
			int offset = in.readSwappedInt();
			toc.put(id, offset);
		}

		return toc;
	}

	private SortedMap<Integer, Short> planParseSequence(Map<Short, Integer> toc, Set<Short> requiredIDs) {
		// Keyed by offset, so when two IDs share an offset, only the one put last is kept.
		TreeMap<Integer, Short> plan = new TreeMap<Integer, Short>(); // sorted by integer
		Map<Short, Integer> requiredOffsets = new HashMap<Short, Integer>(toc);
		Set<Short> offsetKeys = requiredOffsets.keySet();
		offsetKeys.retainAll(requiredIDs);
		for (short reqId: requiredIDs) {
			if (!toc.containsKey(reqId)) {
				throw new IllegalArgumentException("GTC file TOC entry ID " + reqId + " not found.");
			} else {
				plan.put(toc.get(reqId), reqId);
			}
		}

		return plan;
	}

	private void parseGTCStream(CountingInputStream countingInput, SortedMap<Integer, Short> plan) throws IOException {

		BPMInputStream dataInput = new BPMInputStream(countingInput);

		for (Map.Entry<Integer, Short> planEntry: plan.entrySet()) {
			int offset = planEntry.getKey();
			short dataID = planEntry.getValue();
			// With 1,000 bytes consumed and a target offset of 4,000, 3,000 bytes are skipped. If
			// an offset lies behind the current position, the skip count is negative and skipBytes
			// skips nothing.
			int pos = countingInput.getCount();
			dataInput.skipBytes(offset - pos);
			parseData(dataID, dataInput);
		}
	}

	/**
	 * IDs without a case are ignored. A case may read any amount, because the next skip is
	 * computed from the byte count, but reading past the next planned offset leaves that entry
	 * misaligned.
	 */
	protected void parseData(Short dataID, BPMInputStream dataInput) throws IOException {
		switch (dataID) {
			case ID_SNP_MANIFEST:
				this.snpManifest = dataInput.readString();
				break;
			case ID_B_ALLELE_FREQS:
				FloatArrayParser bafParser = new FloatArrayParser(dataInput);
				this.bAlleleFrequencies = bafParser.getItems();
				break;
			case ID_LOGR_RATIOS:
				FloatArrayParser logRParser = new FloatArrayParser(dataInput);
				this.logRRatios = logRParser.getItems();
				break;
			default:
				break;
		}
	}

	@Override
	public byte getVersion() {
		return this.version;
	}

	@Override
	public int getNumSnps() {
		// Throws NullPointerException on unboxing if the TOC has no ID_NUM_SNPS entry.
		return this.tocTable.get(GTCStreamParser.ID_NUM_SNPS);
	}

	@Override
	public String getSnpManifest() {
		return this.snpManifest;
	}

	@Override
	public Iterator<Float> getBAlleleFrequencyIterator() {
		return this.bAlleleFrequencies.iterator();
	}

	@Override
	public Iterator<Float> getLogRRatiosIterator() {
		return this.logRRatios.iterator();
	}

	/**
	 * Reads a little-endian count, then calls next that many times, all inside the constructor. As
	 * a result next runs before any subclass constructor body.
	 */
	protected abstract static class StreamArrayParser<T> {

		private List<T> items;
		protected StreamArrayParser(BPMInputStream in) throws IOException {
			int itemCount = in.readSwappedInt();
			// A negative count is rejected, and a count of zero gives an empty list.
			if (itemCount < 0) {
				throw new IllegalArgumentException("GTC format error: invalid array length (" + itemCount + ")");
			}
			this.items = new ArrayList<T>();
			for (int i = 0; i < itemCount; ++i) {
				items.add(this.next(in));
			}
		}

		protected abstract T next(BPMInputStream in) throws IOException;

		protected List<T> getItems() {
			return items;
		}
	}

	protected static class ByteArrayParser extends StreamArrayParser<Byte> {

		protected ByteArrayParser(BPMInputStream in) throws IOException {
			super(in);
		}

		/**
		 * A single byte needs no byte swap.
		 */
		protected Byte next(BPMInputStream in) throws IOException {
			return in.readByte();
		}
	}

	private static class IntegerArrayParser extends StreamArrayParser<Integer> {

		private IntegerArrayParser(BPMInputStream in) throws IOException {
			super(in);
		}

		protected Integer next(BPMInputStream in) throws IOException {
			return in.readSwappedInt();
		}
	}

	private static class FloatArrayParser extends StreamArrayParser<Float> {

		private FloatArrayParser(BPMInputStream in) throws IOException {
			super(in);
		}

		protected Float next(BPMInputStream in) throws IOException {
			return in.readSwappedFloat();
		}
	}
}
