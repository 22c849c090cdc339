/*
 * Holds the magic-line check shared by the file and stream readers. readMagicVersion pulls bytes
 * through a MagicByteReader, whose subclasses supply the bytes and call the throw helpers on end
 * of data; it compares them with "#BinaryPlainRegions-", collects the version text up to the
 * newline, and accepts only LATEST_VERSION, recording it in the shared BinaryPlainRegions.
 */
package bd.nexus.srbam;

import java.io.IOException;
import java.util.Arrays;

import legacy.bd.util.CompletionException;

class BinaryPlainRegionsReader {

	abstract static class MagicByteReader {
		final String fileName;

		MagicByteReader(String fileName) {
			this.fileName = fileName;
		}

		/**
		 * Each throw helper always throws, so a subclass that calls one on end of data never
		 * returns a byte.
		 */
		void throwFirstByteException() {
			throw new CompletionException("Empty file (" + fileName + ")");
		}

		void throwMagicPrefixException(int mpb) {
			// The message shows the identifier up to and including the byte expected at mpb, e.g.
			// mpb 2 shows "#Bi".
			String msg = "File ends within file format identifier at '"
					+ new String(Arrays.copyOf(BinaryPlainRegions.MAGIC_PREFIX_BYTES, mpb + 1),
							BinaryPlainRegions.MAGIC_CHARSET) + "' (" + fileName + ")";
			throw new CompletionException(msg);
		}

		void throwVersionException(StringBuilder versionBuffer) {
			String msg = "File ends within file format version at '" + BinaryPlainRegions.MAGIC_PREFIX + versionBuffer
					+ "' (" + fileName + ")";
			throw new CompletionException(msg);
		}

		abstract int readFirstByte() throws IOException;

		abstract int readMagicPrefixByte(int mpb) throws IOException;

		abstract int readVersionByte(StringBuilder versionBuffer) throws IOException;
	}

	final BinaryPlainRegions bpr;

	BinaryPlainRegionsReader(BinaryPlainRegions bpr) {
		this.bpr = bpr;
	}

	void readMagicVersion(MagicByteReader in, String fileName) throws IOException {
		// The first byte is read on its own so an empty file gets a distinct "Empty file" message.
		int b = in.readFirstByte();
		if (b != BinaryPlainRegions.MAGIC_PREFIX_BYTES[0]) {
			String msg = "Mismatch in first byte of file format identifier: " + (char) b + "' != '"
					+ (char) BinaryPlainRegions.MAGIC_PREFIX_BYTES[0] + "' (" + fileName + ")";
			throw new CompletionException(msg);
		}
		for (int mpb = 1; mpb < BinaryPlainRegions.MAGIC_PREFIX_BYTES.length; mpb++) {
			b = in.readMagicPrefixByte(mpb);
			if (b != BinaryPlainRegions.MAGIC_PREFIX_BYTES[mpb]) {
				String msg = "Unexpected file format identifier: mismatch ('" + (char) b + "' != '"
						+ (char) BinaryPlainRegions.MAGIC_PREFIX_BYTES[mpb] + "') at '"
						+ new String(Arrays.copyOf(BinaryPlainRegions.MAGIC_PREFIX_BYTES, mpb + 1),
								BinaryPlainRegions.MAGIC_CHARSET) + "' (" + fileName + ")";
				throw new CompletionException(msg);
			}
		}
		StringBuilder versionBuffer = new StringBuilder();
		// Every byte before the newline counts as version text; the newline is consumed but not
		// stored, so "0\n" gives version 0.
		while ((b = in.readVersionByte(versionBuffer)) != '\n') {
			versionBuffer.append((char) b);
		}
		int version;
		try {
			version = Integer.parseInt(versionBuffer.toString());
		} catch (NumberFormatException e) {
			String msg = "Unable to parse file format version as integer '" + versionBuffer.toString() + "' ("
					+ fileName + ")";
			throw new CompletionException(msg);
		}
		if (version != BinaryPlainRegions.LATEST_VERSION) {
			String msg = "Unsupported file format version: " + version + " != " + BinaryPlainRegions.LATEST_VERSION
					+ " (" + fileName + ")";
			throw new CompletionException(msg);
		}
		bpr.setVersion(version);
	}

}
