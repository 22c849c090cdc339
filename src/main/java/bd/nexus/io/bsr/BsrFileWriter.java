/*
 * Writes a chromosome-to-SNPs map in the binary layout that BsrFileReader parses: magic bytes,
 * version, chromosome count, then for each chromosome its name, SNP count and (position, A base, B
 * base) records. Chromosomes are written in the map's iteration order, which LinkedHashMap keeps
 * as insertion order.
 */
package bd.nexus.io.bsr;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import legacy.bd.util.CompletionException;

public class BsrFileWriter {

    /**
     * Files.newOutputStream with no options creates the file or truncates an existing one. Closing
     * the stream flushes the buffer, and I/O failures become a CompletionException.
     */
    void write(Path outFile, LinkedHashMap<String, BsrChromSnps> snpsByChrom) {

        try (DataOutputStream out = newDataOutputStream(outFile)) {
            write(out, snpsByChrom);
        } catch (IOException e) {
            String msg = "Unable to write file (" + outFile + "): " + e.getMessage();
            throw new CompletionException(msg);
        }
    }

    private DataOutputStream newDataOutputStream(Path outFile) throws IOException {
        return new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(outFile)));
    }

    /**
     * For the output to read back, positions in each chromosome must be at least 1 and strictly
     * ascending, and the bases must be uppercase A, C, G or T.
     */
    public void write(DataOutputStream out, LinkedHashMap<String, BsrChromSnps> snpsByChrom)
            throws IOException {
        out.write(BsrFile.FILE_FORMAT_MAGIC);

        out.writeInt(BsrFile.FILE_FORMAT_VERSION);

        out.writeInt(snpsByChrom.size());

        for (Map.Entry<String, BsrChromSnps> entry : snpsByChrom.entrySet()) {
            String chromName = entry.getKey();
            BsrChromSnps chromSnps = entry.getValue();

            // writeUTF throws UTFDataFormatException if the encoded name exceeds 65535 bytes.
            out.writeUTF(chromName);

            int nSnps = chromSnps.size();
            out.writeInt(nSnps);

            for (int snpIndex = 0; snpIndex < nSnps; snpIndex++) {
                out.writeInt(chromSnps.getSnpPos(snpIndex));
                // write(int) writes the low 8 bits of the byte, which gives one byte per base.
                out.write(chromSnps.getSnpBaseA(snpIndex));
                out.write(chromSnps.getSnpBaseB(snpIndex));
            }
        }
    }
}
