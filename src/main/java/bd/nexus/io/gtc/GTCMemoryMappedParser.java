/*
 * Parses a GTC file by memory-mapping the whole file. The constructor checks the header and
 * version, then loads the table of contents into tocTable as a map from entry ID to file offset.
 * Each accessor looks up an offset and reads from a duplicate of the mapped buffer, so the shared
 * buffer's position is left untouched and several readers can be open at once. The array accessors
 * return lazy iterators that read a little-endian count at the offset, followed by that many
 * values.
 */
package bd.nexus.io.gtc;

import com.fasterxml.jackson.databind.util.ByteBufferBackedInputStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GTCMemoryMappedParser extends AbstractGTCParser {

	String fileName;
	byte version;
	Map<Short, Integer> tocTable;
	ByteBuffer buffer;

	public GTCMemoryMappedParser(String fileName, boolean ignoreVersion) throws IOException {

		this.fileName = fileName;
		this.tocTable = new HashMap<Short, Integer>();
		FileChannel channel = FileChannel.open(Paths.get(fileName), StandardOpenOption.READ);
		// The mapping stays valid after the channel is closed, so the channel is not kept. A file
		// larger than Integer.MAX_VALUE bytes makes map throw.
		this.buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0L, channel.size());
		channel.close();
		this.parseToc(ignoreVersion);
	}

	private void parseToc(boolean ignoreVersion) {

		byte[] header = new byte[HEADER_BYTES.length];
		this.buffer.position(0);
		// The byte order must be set before the count and the TOC entries are read, because they
		// are stored little-endian.
		this.buffer.order(ByteOrder.LITTLE_ENDIAN);
		this.buffer.get(header);
		if (!Arrays.equals(header, HEADER_BYTES)) {
			throw new IllegalArgumentException("GTC format error: bad format identifier");
		}

		this.version = this.buffer.get();
		if (!supportedVersions.contains(version) && !ignoreVersion) {
			throw new GTCVersionException(version);
		}

		// Each entry is a 2-byte ID followed by a 4-byte offset, and a repeated ID keeps the last
		// offset.
		int tocEntryCount = this.buffer.getInt();

		this.tocTable.clear();
		for (int tocIndex = 0; tocIndex < tocEntryCount; ++tocIndex) {
			final short id = this.buffer.getShort();
			final int offset = this.buffer.getInt();
			this.tocTable.put(id, offset);
		}
	}

	@Override
	public byte getVersion() {
		return this.version;
	}

	@Override
	public int getNumSnps() {
		// For this ID the TOC holds the SNP count itself rather than an offset. A missing entry
		// makes the unboxing throw NullPointerException.
		return this.tocTable.get(GTCMemoryMappedParser.ID_NUM_SNPS);
	}

	@Override
	public String getSnpManifest() {

		// Reading through BPMInputStream decodes the string's 7-bit length prefix, and the
		// duplicate keeps this read from moving the shared buffer.
		ByteBuffer seekBuffer = this.buffer.duplicate();
		seekBuffer.position(this.tocTable.get(GTCMemoryMappedParser.ID_SNP_MANIFEST));
		try {
			BPMInputStream inputStream = new BPMInputStream(new ByteBufferBackedInputStream(seekBuffer));
			return inputStream.readString();
		} catch (IOException ioe) {
			throw new IllegalArgumentException("Can't parse SNP manifest name from GTC file");
		}
	}

	@Override
	public Iterator<Float> getBAlleleFrequencyIterator() {
		// A duplicate starts in big-endian order, which is why the iterator constructor sets
		// little-endian again.
		return new GTCFloatArrayIterator(this.buffer.duplicate(), tocTable.get(GTCMemoryMappedParser.ID_B_ALLELE_FREQS));
	}

	@Override
	public Iterator<Float> getLogRRatiosIterator() {
		if (this.tocTable.containsKey((GTCMemoryMappedParser.ID_LOGR_RATIOS))) {
			return new GTCFloatArrayIterator(this.buffer.duplicate(), tocTable.get(GTCMemoryMappedParser.ID_LOGR_RATIOS));
		} else {
			throw new IllegalArgumentException("GTC file TOC entry for LogR ratios not found");
		}
	}

	public Iterator<Byte> getGenotypesIterator() {
		if (this.tocTable.containsKey((ID_GENOTYPES))) {
			return new GTCByteArrayIterator(this.buffer.duplicate(), tocTable.get(ID_GENOTYPES));
		} else {
			throw new IllegalArgumentException("GTC file TOC entry for genotypes not found");
		}
	}

	public Iterator<Float> getGenotypeScoresIterator() {
		if (this.tocTable.containsKey((ID_GENOTYPE_SCORES))) {
			return new GTCFloatArrayIterator(this.buffer.duplicate(), tocTable.get(ID_GENOTYPE_SCORES));
		} else {
			throw new IllegalArgumentException("GTC file TOC entry for genotype scores not found");
		}
	}

	/**
	 * Owns its buffer, positioned just past the count, and each value read moves that position
	 * forward by one value.
	 */
	static abstract class GTCGenericArrayIterator<T> implements Iterator<T> {

		protected ByteBuffer buffer;

		private int itemCount;
		private int itemsRemaining;

		public GTCGenericArrayIterator(ByteBuffer buffer, int offset) {
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.position(offset);
			this.buffer = buffer;
			this.itemCount = buffer.getInt();
			this.itemsRemaining = this.itemCount;
		}

		@Override
		public boolean hasNext() {
			return this.itemsRemaining > 0;
		}

		@Override
		public T next() {
			// This only counts down. Subclasses call it first and then read their value type at
			// the current position, so hasNext turns false after exactly itemCount calls.
			this.itemsRemaining -= 1;
			return null;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	static class GTCIntegerArrayIterator extends GTCGenericArrayIterator<Integer> {

		public GTCIntegerArrayIterator(ByteBuffer buffer, int offset) {
			super(buffer, offset);
		}

		@Override
		public Integer next() {
			super.next();
			return this.buffer.getInt();
		}
	}

	static class GTCFloatArrayIterator extends GTCGenericArrayIterator<Float> {

		public GTCFloatArrayIterator(ByteBuffer buffer, int offset) {
			super(buffer, offset);
		}

		@Override
		public Float next() {
			super.next();
			return this.buffer.getFloat();
		}
	}

	static class GTCByteArrayIterator extends GTCGenericArrayIterator<Byte> {

		public GTCByteArrayIterator(ByteBuffer buffer, int offset) {
			super(buffer, offset);
		}

		@Override
		public Byte next() {
			super.next();
			return this.buffer.get();
		}
	}
}
