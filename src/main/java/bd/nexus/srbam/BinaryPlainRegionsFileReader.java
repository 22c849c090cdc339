/*
 * Reads a whole BinaryPlainRegions file by memory-mapping it and consuming the mapped buffer in
 * format order: the magic line through the shared readMagicVersion check, then the notes string,
 * then chromosome records until the buffer is empty. Chromosome order and regions are stored into
 * the shared BinaryPlainRegions only after every record has parsed, so a failure part way leaves
 * them unchanged, though version and notes may already be set. IOExceptions are rethrown as
 * CompletionException.
 */
package bd.nexus.srbam;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;

import legacy.bd.util.CompletionException;

class BinaryPlainRegionsFileReader extends BinaryPlainRegionsReader {

	BinaryPlainRegionsFileReader(BinaryPlainRegions bpr) {
		super(bpr);
	}

	void readFile(Path file) {
		String fileName = file.getFileName().toString();
		try (FileInputStream fis = new FileInputStream(file.toFile()); FileChannel inChannel = fis.getChannel()) {
			long fileSize = inChannel.size();
			// A single mapped buffer is indexed by int, so files over Integer.MAX_VALUE bytes are
			// rejected before mapping.
			if (fileSize > Integer.MAX_VALUE) {
				throw new CompletionException("File is too large to map (" + fileSize + "): " + fileName);
			}
			ByteBuffer byteBuffer = inChannel.map(FileChannel.MapMode.READ_ONLY, 0, fileSize);
			readMagicVersion(new MagicByteBufferReader(byteBuffer, fileName), fileName);
			readNotes(byteBuffer, fileName);
			readRawPackedRegions(byteBuffer, fileName);
		} catch (IOException e) {
			throw new CompletionException("Unable to read raw packed regions (" + file + "): " + e.getMessage());
		}
	}

	/**
	 * Feeds the magic check from the mapped buffer; on an exhausted buffer it calls the base
	 * class's throw helpers, which never return, so the get after them runs only when a byte
	 * remains.
	 */
	private static class MagicByteBufferReader extends MagicByteReader {

		private final ByteBuffer byteBuffer;

		private MagicByteBufferReader(ByteBuffer byteBuffer, String fileName) {
			super(fileName);
			this.byteBuffer = byteBuffer;
		}

		@Override
		int readFirstByte() {
			if (!byteBuffer.hasRemaining()) {
				throwFirstByteException();
			}
			return byteBuffer.get();
		}

		@Override
		int readMagicPrefixByte(int mpb) {
			if (!byteBuffer.hasRemaining()) {
				throwMagicPrefixException(mpb);
			}
			return byteBuffer.get();
		}

		@Override
		int readVersionByte(StringBuilder versionBuffer) {
			if (!byteBuffer.hasRemaining()) {
				throwVersionException(versionBuffer);
			}
			return byteBuffer.get();
		}

	}

	private String readModifiedUTF(ByteBuffer byteBuffer, String fileName) throws IOException {
		if (!byteBuffer.hasRemaining()) {
			String msg = "End of file before first length byte of UTF string (" + fileName + ")";
			throw new CompletionException(msg);
		}
		byte nBytesHi = byteBuffer.get();
		if (!byteBuffer.hasRemaining()) {
			String msg = "End of file before second length byte of UTF string (" + fileName + ")";
			throw new CompletionException(msg);
		}
		byte nBytesLo = byteBuffer.get();
		// The two length bytes form an unsigned big-endian count, e.g. 0x01 and 0x02 give 258
		// bytes of encoded text.
		int nBytes = (0xff & nBytesHi) << 8 | (0xff & nBytesLo);
		// The length bytes are copied back in front of the payload because DataInputStream.readUTF
		// reads them itself before decoding.
		byte[] bytes = new byte[nBytes + 2];
		bytes[0] = nBytesHi;
		bytes[1] = nBytesLo;
		byteBuffer.get(bytes, 2, bytes.length - 2);
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
			return in.readUTF();
		}
	}

	private void readNotes(ByteBuffer byteBuffer, String fileName) throws IOException {
		bpr.setNotes(readModifiedUTF(byteBuffer, fileName));
	}

	private void readRawPackedRegions(ByteBuffer byteBuffer, String fileName) throws IOException {
		ArrayList<String> chromosomeOrder = new ArrayList<>();
		HashMap<String, int[]> rawPackedRegions = new HashMap<>(32);
		while (byteBuffer.hasRemaining()) {
			String chromosomeName = readModifiedUTF(byteBuffer, fileName);
			chromosomeOrder.add(chromosomeName);
			// The int view starts at the byte buffer's current position and uses its byte order,
			// big endian by default like DataOutputStream; reading the view does not move the byte
			// buffer's position.
			IntBuffer intBuffer = byteBuffer.asIntBuffer();
			if (!intBuffer.hasRemaining()) {
				throw new CompletionException("End of file before raw packed regions length of chromosome '"
						+ chromosomeName + "' (" + fileName + ")");
			}
			int nValues = intBuffer.get();
			// Once the length is taken, remaining() counts the ints left in the file, so a length
			// larger than that is rejected before the array is allocated.
			if (nValues < 0 || nValues > intBuffer.remaining()) {
				throw new CompletionException("Invalid raw packed regions length " + nValues + " of chromosome '"
						+ chromosomeName + "' (" + fileName + ")");
			}
			int[] values = new int[nValues];
			intBuffer.get(values);
			if (rawPackedRegions.put(chromosomeName, values) != null) {
				throw new CompletionException("Duplicate chromosome name '" + chromosomeName + "' (" + fileName + ")");
			}
			// skip the length and the values read through the int view
			byteBuffer.position(byteBuffer.position() + Integer.BYTES * (nValues + 1));
		}
		bpr.setChromosomeOrder(chromosomeOrder);
		bpr.setRawPackedRegions(rawPackedRegions);
	}

}
