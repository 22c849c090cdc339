/*
 * Reads the same format as the file reader from any InputStream through a buffered
 * DataInputStream, which also decodes the notes and chromosome names with readUTF. Chromosome
 * records are read until no byte is left, and the order and region map reach the shared
 * BinaryPlainRegions only after all of them succeed. The given stream is closed when reading ends,
 * and a truncated record or other IOException surfaces as a CompletionException.
 */
package bd.nexus.srbam;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import legacy.bd.util.CompletionException;

class BinaryPlainRegionsStreamReader extends BinaryPlainRegionsReader {

	BinaryPlainRegionsStreamReader(BinaryPlainRegions bpr) {
		super(bpr);
	}

	void readStream(InputStream inputStream, String fileName) {
		// The buffering also supplies the mark and reset support that hasMoreData relies on.
		try (DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(inputStream))) {
			readMagicVersion(new MagicDataInputStreamReader(dataInputStream, fileName), fileName);
			readNotes(dataInputStream);
			readRawPackedRegions(dataInputStream, fileName);
		} catch (IOException e) {
			throw new CompletionException("Unable to read genome masking (" + fileName + "): " + e.getMessage());
		}
	}

	private static class MagicDataInputStreamReader extends MagicByteReader {

		private final DataInputStream in;

		private MagicDataInputStreamReader(DataInputStream in, String fileName) {
			super(fileName);
			this.in = in;
		}

		@Override
		int readFirstByte() throws IOException {
			int b = in.read();
			if (b == -1) {
				throwFirstByteException();
			}
			return b;
		}

		@Override
		int readMagicPrefixByte(int mpb) throws IOException {
			int b = in.read();
			if (b == -1) {
				throwMagicPrefixException(mpb);
			}
			return b;
		}

		@Override
		int readVersionByte(StringBuilder versionBuffer) throws IOException {
			int b = in.read();
			if (b == -1) {
				throwVersionException(versionBuffer);
			}
			return b;
		}

	}

	private void readNotes(DataInputStream in) throws IOException {
		bpr.setNotes(in.readUTF());
	}

	private void readRawPackedRegions(DataInputStream in, String fileName) throws IOException {
		ArrayList<String> chromosomeOrder = new ArrayList<>();
		HashMap<String, int[]> rawPackedRegions = new HashMap<>(32);
		// The end of data is found by reading ahead one byte; available() may report 0 before the end.
		while (hasMoreData(in)) {
			String chromosomeName = in.readUTF();
			chromosomeOrder.add(chromosomeName);
			int nValues = in.readInt();
			if (nValues < 0) {
				throw new CompletionException("Invalid raw packed regions length " + nValues + " of chromosome '"
						+ chromosomeName + "' (" + fileName + ")");
			}
			int[] values = readInts(in, nValues);
			if (rawPackedRegions.put(chromosomeName, values) != null) {
				throw new CompletionException("Duplicate chromosome name '" + chromosomeName + "' (" + fileName + ")");
			}
		}
		bpr.setChromosomeOrder(chromosomeOrder);
		bpr.setRawPackedRegions(rawPackedRegions);
	}

	private static boolean hasMoreData(DataInputStream in) throws IOException {
		// mark(1) allows a reset after one byte, so the peeked byte is pushed back and readUTF
		// still sees the whole record.
		in.mark(1);
		boolean hasMore = in.read() != -1;
		in.reset();
		return hasMore;
	}

	private static int[] readInts(DataInputStream in, int nValues) throws IOException {
		// Capacity starts at min(nValues, 65536) and doubles, capped at nValues, only as values
		// actually arrive; for 200000 values it grows 65536, 131072, 200000, so a corrupt length
		// fails at end of data instead of allocating the full array up front.
		int[] values = new int[Math.min(nValues, 1 << 16)];
		for (int valueIndex = 0; valueIndex < nValues; valueIndex++) {
			if (valueIndex == values.length) {
				values = Arrays.copyOf(values, (int) Math.min(nValues, 2L * values.length));
			}
			values[valueIndex] = in.readInt();
		}
		return values;
	}

}
