/*
 * Reads a BSR file and writes its SNPs as gzip-compressed, tab-separated text, one line per SNP.
 * Lines follow the chromosome order of the map returned by BsrFileReader and the SNP index order
 * within each chromosome. There is no header line.
 */
package bd.nexus.io.bsr;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import legacy.bd.util.CompletionException;

/**
 Dump a BSR file as gzipped TSV.
 */
class TaskBsrFileToTsv extends Task {

    private static final Charset CHARSET = StandardCharsets.UTF_8;
    /**
     * Output buffer for GZIPOutputStream: 1024 * 1024 = 1,048,576 bytes.
     */
    private static final int GZIP_BUFFER_SIZE = 1024 * 1024;

    TaskBsrFileToTsv() {
        super("BsrFileToTsv");
    }

    @Override
    public void run(String[] args) {

        // The task name is checked before the argument count; three arguments means the name, the
        // input path and the output path.
        checkTaskName(args[0]);

        if (args.length != 3) {
            throw new CompletionException("Usage: $ ... " + getName() + " in.bsr out.tsv.gz");
        }

        Path inBsrFile = Paths.get(args[1]);
        Path outTsvGzFile = Paths.get(args[2]);

        LinkedHashMap<String, BsrChromSnps> snpsByChrom = new BsrFileReader().read(inBsrFile);

        // Closing the writer closes the gzip stream, which writes the gzip trailer. The whole file
        // is therefore finished only when this try block ends.
        try (BufferedWriter out = newBufferedWriter(outTsvGzFile)) {
            writeSnps(out, snpsByChrom);
        } catch (IOException e) {
            String msg = "Unable to write output (" + outTsvGzFile + "): " + e.getMessage();
            throw new CompletionException(msg);
        }
    }

    private BufferedWriter newBufferedWriter(Path outTsvGzFile) throws IOException {

        GZIPOutputStream out = new GZIPOutputStream(Files.newOutputStream(outTsvGzFile), GZIP_BUFFER_SIZE);

        return new BufferedWriter(new OutputStreamWriter(out, CHARSET));
    }

    private void writeSnps(BufferedWriter out, LinkedHashMap<String, BsrChromSnps> snpsByChrom) throws IOException {

        for (Map.Entry<String, BsrChromSnps> entry : snpsByChrom.entrySet()) {

            String chromName = entry.getKey();
            BsrChromSnps chromSnps = entry.getValue();

            appendTsvLinesTo(out, chromSnps, chromName);
        }
    }

    //------------------------------------------------------ package-private stuff -----------------------------------------------------

    /**
     Appends one TSV line per SNP of the chromosome.
     */
    static void appendTsvLinesTo(Appendable out, BsrChromSnps chromSnps, String chromName) throws IOException {

        // Takes any Appendable, so the same formatting can write to a stream or build a string.
        int nSnps = chromSnps.size();

        for (int snpIndex = 0; snpIndex < nSnps; ++snpIndex) {
            appendTsvLineTo(out, chromSnps, chromName, snpIndex);
        }
    }

    //------------------------------------------------------ private stuff -------------------------------------------------------------

    private static void appendTsvLineTo(Appendable out, BsrChromSnps chromSnps, String chromName, int snpIndex) throws IOException {

        // Each line has the form "chr1\t120096703\tG\tT\n", holding the chromosome, the position,
        // then bases A and B.
        out.append(chromName); // "chr1"
        out.append('\t');

        out.append(Integer.toString(chromSnps.getSnpPos(snpIndex))); // 120096703
        out.append('\t');

        // Each stored byte is cast straight to a char.
        out.append((char) chromSnps.getSnpBaseA(snpIndex)); // 'A','C','G','T'
        out.append('\t');

        out.append((char) chromSnps.getSnpBaseB(snpIndex)); // 'A','C','G','T'
        out.append('\n');
    }
}
