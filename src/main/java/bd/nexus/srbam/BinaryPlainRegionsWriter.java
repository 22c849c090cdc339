/*
 * Writes a BinaryPlainRegions to a file in the layout the readers expect: the magic line with its
 * version, the notes, then for each name in the chromosome order the name, array length and
 * big-endian ints. Files.newOutputStream replaces any existing content by default.
 */
package bd.nexus.srbam;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import legacy.bd.util.CompletionException;

class BinaryPlainRegionsWriter {

	private final BinaryPlainRegions bpr;

	BinaryPlainRegionsWriter(BinaryPlainRegions bpr) {
		this.bpr = bpr;
	}

	void write(Path file) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(file)))) {
			writeMagic(out);
			writeNotes(out);
			writeRawPackedRegions(out);
		}
	}

	private void writeMagic(DataOutputStream out) throws IOException {
		// Only the latest version is written, since the readers reject every other version as
		// unsupported.
		if (bpr.getVersion() != BinaryPlainRegions.LATEST_VERSION) {
			String msg = "Unable to write BPR format version " + bpr.getVersion() + " != "
					+ BinaryPlainRegions.LATEST_VERSION;
			throw new CompletionException(msg);
		}
		String magicLine = BinaryPlainRegions.MAGIC_PREFIX + bpr.getVersion() + '\n';
		out.write(magicLine.getBytes(BinaryPlainRegions.MAGIC_CHARSET));
	}

	private void writeNotes(DataOutputStream out) throws IOException {
		out.writeUTF(bpr.getNotes());
	}

	private void writeRawPackedRegions(DataOutputStream out) throws IOException {
		for (String chromosomeName : bpr.getChromosomeOrder()) {
			int[] packedRegions = bpr.getRawPackedRegions().get(chromosomeName);
			out.writeUTF(chromosomeName);
			out.writeInt(packedRegions.length);
			for (int prValue : packedRegions) {
				out.writeInt(prValue);
			}
		}
	}

}
