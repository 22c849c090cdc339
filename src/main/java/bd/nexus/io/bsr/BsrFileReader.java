/*
 * Parses the binary SNP resource format into a LinkedHashMap from chromosome name to BsrChromSnps,
 * keeping the order in the file. The layout, all big-endian through DataInputStream, is: magic
 * bytes, int version, int chromosome count, then for each chromosome a modified-UTF-8 name, an int
 * SNP count and that many records of (int position, byte A base, byte B base). Each field is
 * validated as soon as it is read, and any violation stops parsing with a CompletionException.
 */
package bd.nexus.io.bsr;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;

import legacy.bd.util.CompletionException;

public class BsrFileReader {

    /**
     * Opens and closes the file. Any IOException, including EOFException from a truncated int, is
     * rewrapped as a CompletionException that names the file.
     */
    LinkedHashMap<String, BsrChromSnps> read(Path inFile) {

        try (DataInputStream in = newDataInputStream(inFile)) {
            return read(in);
        } catch (IOException e) {
            String msg = "Unable to read file (" + inFile + "): " + e.getMessage();
            throw new CompletionException(msg);
        }
    }

    private DataInputStream newDataInputStream(Path inFile) throws IOException {
        return new DataInputStream(new BufferedInputStream(Files.newInputStream(inFile)));
    }

    public LinkedHashMap<String, BsrChromSnps> read(DataInputStream in) throws IOException {

        // Initial capacity 32 only sizes the map; there is no limit on the number of chromosomes.
        LinkedHashMap<String, BsrChromSnps> snpsByChrom = new LinkedHashMap<>(32);

        // These reads must follow the writer's order exactly, because the stream carries no field
        // tags.
        readAndCheckHeader(in);

        readAndCheckVersion(in);

        int nChromosomes = readAndCheckChromosomesCount(in);

        for (int chromIndex = 0; chromIndex < nChromosomes; chromIndex++) {

            // readUTF expects a two-byte length prefix followed by modified UTF-8, which matches
            // DataOutputStream.writeUTF.
            String chromName = in.readUTF();

            int nSnps = readAndCheckSnpsCount(in);

            BsrChromSnps chromSnps = readAndCheckSnps(in, chromName, nSnps);

            // A duplicate is caught only after that chromosome's SNPs have been fully read, and
            // the later entry has already replaced the earlier one in the map when the error is
            // thrown.
            if (snpsByChrom.put(chromName, chromSnps) != null) {
                String msg = "Duplicate chromosome name in BSR file (" + chromName + ")";
                throw new CompletionException(msg);
            }
        }

        return snpsByChrom;
    }

    private void readAndCheckHeader(DataInputStream in) throws IOException {
        int magicLen = BsrFile.FILE_FORMAT_MAGIC.length;
        byte[] magic = new byte[magicLen];

        try {
            // readFully throws EOFException when the stream ends before the header is full. It is
            // rethrown here with the expected length.
            in.readFully(magic);
        } catch (EOFException e) {
            throw new CompletionException("End-of-file before all " + magicLen + " magic bytes read");
        }

        if (!Arrays.equals(magic, BsrFile.FILE_FORMAT_MAGIC)) {
            String msg = "Expected BSR file to start with magic header ("
                    + new String(BsrFile.FILE_FORMAT_MAGIC, StandardCharsets.US_ASCII) + ")";
            throw new CompletionException(msg);
        }
    }

    private void readAndCheckVersion(DataInputStream in) throws IOException {
        int fileFormatVersion = in.readInt();
        if (fileFormatVersion != BsrFile.FILE_FORMAT_VERSION) {
            String msg = "Unsupported file format version (" + fileFormatVersion + ")";
            throw new CompletionException(msg);
        }
    }

    private int readAndCheckChromosomesCount(DataInputStream in) throws IOException {
        // Zero is allowed and yields an empty map.
        int nChromosomes = in.readInt();
        if (nChromosomes < 0) {
            String msg = "Incorrect BSR file or format: negative number of chromosomes ("
                    + nChromosomes + ")";
            throw new CompletionException(msg);
        }
        return nChromosomes;
    }

    private int readAndCheckSnpsCount(DataInputStream in) throws IOException {
        int nSnps = in.readInt();
        if (nSnps < 0) {
            String msg = "Incorrect BSR file or format: negative number of SNPs ("
                    + nSnps + ")";
            throw new CompletionException(msg);
        }
        return nSnps;
    }

    private BsrChromSnps readAndCheckSnps(DataInputStream in, String chromName, int nSnps)
            throws IOException {

        // Exact preallocation means addSnp never has to grow the arrays during reading.
        BsrChromSnps chromSnps = new BsrChromSnps(nSnps);
        // Starting from 0 with the <= check below means the first position must be at least 1.
        // Each later position must be strictly greater than the one before: 10, 12 passes, while
        // 10, 10 fails.
        int prevPos = 0;
        for (int snpIndex = 0; snpIndex < nSnps; snpIndex++) {

            int pos = readAndCheckSnpPos(in, prevPos, chromName);

            // The A base is read before the B base, which mirrors the order used by the writer.
            byte aBase = readAndCheckSnpBase(in, chromName, pos);
            byte bBase = readAndCheckSnpBase(in, chromName, pos);

            chromSnps.addSnp(pos, aBase, bBase);
            prevPos = pos;
        }
        return chromSnps;
    }

    private int readAndCheckSnpPos(DataInputStream in, int prevPos, String chromName)
            throws IOException {

        int snpPos = in.readInt();

        // The negative check comes first so that a negative value gets its own message instead of
        // the ordering one.
        if (snpPos < 0) {
            String msg = "Incorrect BSR file or format: negative SNP position ("
                    + chromName + ":" + snpPos + ")";
            throw new CompletionException(msg);
        }

        if (snpPos <= prevPos) {
            String msg = "Unexpected BSR format: SNP positions must be unique and in ascending order ("
                    + chromName + ":" + snpPos + " <= " + prevPos + ")";
            throw new CompletionException(msg);
        }
        return snpPos;
    }

    private byte readAndCheckSnpBase(DataInputStream in, String chromName, int pos)
            throws IOException {
        // read() returns -1 at end of stream instead of throwing, so EOF is checked explicitly
        // here.
        int base = in.read();

        if (base == -1) {
            String msg = "End-of-file reading SNP base for " + chromName + ":" + pos;
            throw new CompletionException(msg);
        }

        // Only the uppercase bytes A, C, G and T are accepted. Lowercase or other codes are
        // rejected, and the message shows the character and its numeric value.
        if (base != 'A'
                && base != 'C'
                && base != 'G'
                && base != 'T') {
            String msg = "Unexpected SNP base '"
                    + (char) base
                    + "' (" + base
                    + ") for "
                    + chromName
                    + ":"
                    + pos;
            throw new CompletionException(msg);
        }

        return (byte) base;
    }
}
