/*
 * Reads a gzip-compressed, tab-separated SNP table and builds one BsrChromSnps per chromosome, in
 * the order the chromosomes first appear, holding each kept SNP's end position and its two most
 * frequent single-base A/C/G/T alleles. The file must begin with a "#filter: " line and an exact
 * column header. Each later row is split into five fields, its positions are parsed, and its
 * alleles are built from comma lists and passed through an AlleleFilter, which drops and counts
 * non-ACGT, multi-base and low-frequency alleles. Rows left with fewer than two alleles, or
 * repeating the last kept position on the same chromosome, are skipped. Kept rows must be one base
 * wide, in ascending order and grouped by chromosome. Any format error is raised as
 * CompletionException, and filter and line counts are printed to standard output.
 */
package bd.nexus.io.bsr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import legacy.bd.util.CompletionException;

class SnpTableParser {

    /**
     * Input buffer for GZIPInputStream: 1024 * 4096 = 4,194,304 bytes.
     */
    private static final int GZIP_BUFFER_SIZE = 1024 * 4096;
    /**
     * Initial size handed to each new BsrChromSnps.
     */
    private static final int SNPS_PER_CHROM_INIT_ALLOC = 4096;

    /**
     * ISO-8859-1 maps every byte to one char, so decoding never fails on any byte sequence.
     */
    private static final Charset CHARSET = StandardCharsets.ISO_8859_1;
    /**
     * Must match the second line of the file exactly, tabs included; its five columns match
     * EXPECTED_TSV_COUNT.
     */
    private static final String EXPECTED_HEADER = "#chrom\tchromStart\tchromEnd\talleles\talleleFreqs";
    private static final int EXPECTED_TSV_COUNT = 5;

    private static final Pattern TAB_PATTERN = Pattern.compile("\t");
    private static final Pattern COMMA_PATTERN = Pattern.compile(",");

    // Valid allele bases
    private static final String EXPECTED_ALLELE_BASES = "ACGTRN0-";

    private final DecimalFormat countFormat = new DecimalFormat();


    /**
     * Alleles with a frequency below minAlleleFreq are dropped. The reader is closed by
     * try-with-resources on every path, and an IOException whose message is null is reported as
     * "unexpected end of file".
     */
    LinkedHashMap<String, BsrChromSnps> parse(Path gzTextFile, double minAlleleFreq) {

        try (BufferedReader in = openGzTextFile(gzTextFile)) {
            return parse(gzTextFile, in, minAlleleFreq);
        } catch (IOException e) {
            String msg = e.getMessage() == null ? "unexpected end of file" : e.getMessage();
            throw new CompletionException("Unable to read file (" + gzTextFile + "): " + msg);
        }
    }

    //------------------------------------------------------ private stuff -------------------------------------------------------------

    private BufferedReader openGzTextFile(Path gzTextFile) throws IOException {

        // The raw stream is opened on its own so it can be closed if the GZIPInputStream
        // constructor fails. That constructor reads the gzip header at once and throws on non-gzip
        // input, and no wrapper yet owns the file handle.
        InputStream rawStream = Files.newInputStream(gzTextFile);

        GZIPInputStream uncompressed;
        try {
            uncompressed = new GZIPInputStream(rawStream, GZIP_BUFFER_SIZE);
        } catch (IOException e) {
            rawStream.close();
            throw e;
        }
        Reader reader = new InputStreamReader(uncompressed, CHARSET);
        return new BufferedReader(reader);
    }

    private LinkedHashMap<String, BsrChromSnps> parse(Path gzTextFile, BufferedReader in, double minAlleleFreq) throws IOException {

        // LinkedHashMap keeps chromosomes in the order their first kept row appears.
        LinkedHashMap<String, BsrChromSnps> snpsByChrom = new LinkedHashMap<>(32);

        readAndCheckHeader(gzTextFile, in);

        AlleleFilter alleleFilter = new AlleleFilter(minAlleleFreq);

        int totalLines = 0;
        int usableLines = 0;
        // These three values describe the last kept row only: its chromosome, its target
        // BsrChromSnps and its end position. Skipped rows leave them unchanged.
        String prevChromName = null;
        BsrChromSnps chromSnps = null;
        int prevPos = 0;

        String line;
        while ((line = in.readLine()) != null) {

            ++totalLines;

            // e | chr1 | 120096702 | 120096703 | G,T,C,A | 0.4931,0.2584,0.24824,0.11184,
            // v | chr1 | 120096714 | 120096715 | T,A      | 0.3699,0.63,
            String[] values = splitTsvTableLine(line);

            // Index 0 is the chromosome name, 1 and 2 are the start and end positions, 3 is the
            // allele list and 4 is the frequency list.
            String chromName = values[0]; // "chr1"
            int start = parsePos("chromStart", values[1]);
            int end = parsePos("chromEnd", values[2]);

            Allele[] alleles = createAlleles(values[3], values[4]);
            // Filtering happens before the usability test, so a row such as "T,A" with A below
            // min_freq keeps one allele and is skipped.
            alleles = alleleFilter.filterAlleles(alleles);

            // (end != prevPos) => Skip duplicate SNP within the same chromosome

            if (((end != prevPos) || !chromName.equals(prevChromName)) && (alleles.length >= 2)) {

                // Reached when at least two alleles survived and the row is not on the same
                // chromosome and end as the last kept row. For example, a second chr1 row ending
                // at 120096715 right after a kept one is not counted.
                ++usableLines;

                // prevChromName starts as null, so the first kept row always opens a new
                // chromosome.
                if (!chromName.equals(prevChromName)) {
                    prevChromName = chromName;
                    // A chromosome that reappears after another one would break the ascending
                    // order of its positions, so it is rejected.
                    if (snpsByChrom.containsKey(chromName)) {
                        throw new CompletionException("Expected rows grouped by chromosome (" + chromName + ")");
                    }
                    // containsKey was false just above, so this always creates a new entry.
                    chromSnps = snpsByChrom.computeIfAbsent(chromName, this::createChromSnps);
                    // The reset lets the first position of the new chromosome pass the ascending
                    // check.
                    prevPos = 0;
                }

                // Equal ends on the same chromosome were already skipped, so this check only fails
                // on a genuinely smaller end or a width other than one.
                checkStartAndEnd(start, end, prevPos);

                // For the row G,T,C,A with 0.4931,0.2584,0.24824,0.11184, the order becomes G, T,
                // C, A and only G and T are stored. Equal frequencies fall back to letter order.
                Arrays.sort(alleles); // frequency descending, base ascending
                // Every remaining allele is one base, because the filter drops multi-base alleles,
                // so getBasesAsByte does not throw here.
                chromSnps.addSnp(end, alleles[0].getBasesAsByte(), alleles[1].getBasesAsByte());
                prevPos = end;
            }
        }

        alleleFilter.printFilteringStats();

        System.out.println(
                "Lines: Usable=" + countFormat.format(usableLines)
                        + " Total=" + countFormat.format(totalLines)
        );

        return snpsByChrom;
    }

    /**
     * Serves as the computeIfAbsent mapping function, which is why it takes the key.
     */
    private BsrChromSnps createChromSnps(String chromName) {
        return new BsrChromSnps(SNPS_PER_CHROM_INIT_ALLOC);
    }

    private void readAndCheckHeader(Path gzTextFile, BufferedReader in) throws IOException {

        String line = in.readLine();

        if (line == null) {
            throw new CompletionException("Empty file (" + gzTextFile + ")");
        }

        if (!line.startsWith("#filter: ")) {
            throw new CompletionException("Expected filter line (" + line + ")");
        }

        line = in.readLine();
        if (line == null) {
            throw new CompletionException("EOF before header line (" + gzTextFile + ")");
        }

        if (!line.equals(EXPECTED_HEADER)) {
            throw new CompletionException("Expected header line (" + line + ")");
        }
    }

    private String[] splitTsvTableLine(String line) {

        // Pattern.split drops trailing empty strings, so an empty line or an empty last field
        // yields fewer than five values and is rejected.
        String[] values = TAB_PATTERN.split(line);

        if (values.length != EXPECTED_TSV_COUNT) {
            String msg = "Expected " + EXPECTED_TSV_COUNT + " values (" + line + ")";
            throw new CompletionException(msg);
        }

        return values;
    }

    private int parsePos(String posDesc, String posText) {

        try {
            // Accepts an optional sign. Blank text and values outside the int range throw
            // NumberFormatException.
            return Integer.parseInt(posText);
        } catch (NumberFormatException e) {
            String msg = "Unable to parse " + posDesc + " (" + posText + ")";
            throw new CompletionException(msg);
        }
    }

    private void checkStartAndEnd(int start, int end, int prevEnd) {

        // Start and end form a one-base span, for example 120096702 and 120096703.
        if (start + 1 != end) {
            String msg = "Expected single-nucleotide alleles (" + start + "," + end + ")";
            throw new CompletionException(msg);
        }

        if (end < prevEnd) {
            String msg = "Expected coordinates in ascending order (" + end + " < " + prevEnd + ")";
            throw new CompletionException(msg);
        }
    }

    /**
     * Natural order puts the highest frequency first and breaks ties by ascending base text. The
     * parser relies on this order to pick the two alleles it stores.
     */
    private static class Allele implements Comparable<Allele> {

        private final String bases; // base sequence
        private final double frequency;

        private Allele(String bases, double frequency) {
            this.bases = bases;
            this.frequency = frequency;
        }

        private String getBases() {
            return bases;
        }

        private byte getBasesAsByte() {

            if (bases.length() != 1) {
                String msg = "Only supported for single base (" + bases + ")";
                throw new UnsupportedOperationException(msg);
            }

            // Allowed characters are all ASCII, so the byte cast keeps the character value.
            return (byte) bases.charAt(0);
        }

        private double getFrequency() {
            return frequency;
        }

        @Override
        public int compareTo(Allele other) {

            // Frequency descending
            int dif = Double.compare(other.frequency, frequency);

            if (dif == 0) {
                // Base ascending
                dif = bases.compareTo(other.bases);
            }

            return dif;
        }
    }

    /**
     * Both lists must have the same length after splitting. A trailing comma, as in
     * "0.3699,0.63,", is dropped by split, so it matches "T,A".
     */
    private Allele[] createAlleles(String basesText, String frequenciesText) {

        String[] bases = COMMA_PATTERN.split(basesText);
        String[] frequencies = COMMA_PATTERN.split(frequenciesText);

        if (frequencies.length != bases.length) {
            String msg = "Base/frequency mismatch (" + basesText + "," + frequenciesText + ")";
            throw new CompletionException(msg);
        }

        Allele[] alleles = new Allele[bases.length];
        for (int alleleIndex = 0; alleleIndex < alleles.length; ++alleleIndex) {
            alleles[alleleIndex] = createAllele(bases[alleleIndex], frequencies[alleleIndex]);
        }

        return alleles;
    }

    private Allele createAllele(String bases, String frequencyText) {

        // Produced by an empty item in the list, as in "A,,C" or ",A".
        if (bases.isEmpty()) {
            throw new CompletionException("Allele has no bases (empty string)");
        }

        if (hasUnexpectedAlleleBases(bases)) {
            String msg = "Unexpected allele bases (" + bases + ")";
            throw new CompletionException(msg);
        }

        double frequency;

        try {
            frequency = Double.parseDouble(frequencyText);
        } catch (NumberFormatException e) {
            String msg = "Unable to parse allele frequency (" + frequencyText + "): " + e.getMessage();
            throw new CompletionException(msg);
        }

        // Inclusive range: both 0.0 and 1.0 are accepted.
        if ((frequency < 0.0d) || (1.0d < frequency)) {
            String msg = "Allele frequency out of expected range (" + frequencyText + ")";
            throw new CompletionException(msg);
        }

        return new Allele(bases, frequency);
    }

    private boolean hasUnexpectedAlleleBases(String bases) {

        for (int basePos = 0; basePos < bases.length(); ++basePos) {
            // Each character is looked up as a one-character string in the allowed set.
            if (!EXPECTED_ALLELE_BASES.contains(bases.substring(basePos, basePos + 1))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Counts how many rejected single-base alleles had a given non-ACGT base. Sorting puts the
     * highest count first and breaks ties by base letter.
     */
    private static class Counter implements Comparable<Counter> {

        private final char base;
        private int count = 0;

        private Counter(char base) {
            this.base = base;
        }

        private char getBase() {
            return base;
        }

        private int getCount() {
            return count;
        }

        private void increment() {
            ++count;
        }

        @Override
        public int compareTo(Counter other) {

            // Count descending
            int dif = Integer.compare(other.count, count);

            if (dif == 0) {
                // Base ascending
                dif = Character.compare(base, other.base);
            }

            return dif;
        }
    }

    /**
     * Holds running totals across every row of one parse call; printFilteringStats reports them at
     * the end.
     */
    private static class AlleleFilter {

        private final DecimalFormat countFormat = new DecimalFormat();
        private final HashMap<Character, Counter> countersByBase = new HashMap<>();
        private final double minAlleleFreq;
        private int nTotal = 0;
        private int nLoFreq = 0;
        private int nMultiBase = 0;

        AlleleFilter(double minAlleleFreq) {
            this.minAlleleFreq = minAlleleFreq;
        }

        private Allele[] filterAlleles(Allele[] unfilteredAlleles) {

            // Counts every allele before filtering, including those later dropped.
            nTotal += unfilteredAlleles.length;

            Allele[] filteredAlleles = new Allele[unfilteredAlleles.length];

            int filteredIndex = 0;
            for (Allele allele : unfilteredAlleles) {
                // Because && short-circuits, a multi-base or non-ACGT allele is never
                // frequency-checked, so LoFreq counts only single A/C/G/T alleles below the
                // threshold.
                if (includeBases(allele.getBases()) && includeFrequency(allele.getFrequency())) {
                    filteredAlleles[filteredIndex++] = allele;
                }
            }

            // The array is shrunk only when at least one allele was dropped; otherwise it is
            // returned at full length.
            if (filteredIndex != filteredAlleles.length) {
                filteredAlleles = Arrays.copyOf(filteredAlleles, filteredIndex);
            }

            return filteredAlleles;
        }

        private boolean includeBases(String bases) {

            // Only filtering out non-ACGT alleles, for example: R, N, 0, -

            boolean shouldInclude = true;

            // Multi-base alleles are counted in one total, not per base.
            if (bases.length() != 1) {
                shouldInclude = false;
                ++nMultiBase;
            } else {

                char base = bases.charAt(0);

                if ((base != 'A') && (base != 'C') && (base != 'G') && (base != 'T')) {

                    shouldInclude = false;

                    countersByBase
                            .computeIfAbsent(base, key -> new Counter(key)) // base might be R or N or 0 or -
                            .increment();
                }
            }

            return shouldInclude;
        }

        private boolean includeFrequency(double frequency) {

            // The threshold is inclusive: with min_freq 0.01, an allele at exactly 0.01 is kept.
            boolean shouldInclude = (frequency >= minAlleleFreq);

            if (!shouldInclude) {
                ++nLoFreq;
            }

            return shouldInclude;
        }

        private void printFilteringStats() {

            // Produces one line such as "Filtering: Total=… LoFreq=… MultiBase=… BaseN=3 BaseR=1".
            // Per-base counts are printed without countFormat.
            StringBuilder line = new StringBuilder("Filtering:");

            line.append(" Total=");
            line.append(countFormat.format(nTotal));

            line.append(" LoFreq=");
            line.append(countFormat.format(nLoFreq));

            line.append(" MultiBase=");
            line.append(countFormat.format(nMultiBase));

            ArrayList<Counter> sortedCounters = new ArrayList<>(countersByBase.values());
            Collections.sort(sortedCounters);

            for (Counter counter : sortedCounters) {
                line.append(" Base");
                line.append(counter.getBase());
                line.append("=");
                line.append(counter.getCount());
            }

            System.out.println(line);
        }
    }
}
