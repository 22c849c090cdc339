/*
 * Command-line tool with four tasks that turn region sources (a BED file, a binary plain regions
 * file, a FASTA file, or the organism's reference sequence directory) into a binary plain regions
 * file or a BED file. Each task checks its argument count, loads chromosome info from
 * Organisms/species/build/cytoband.txt and reads or computes per-chromosome packed regions. The
 * tasks that write a regions file first build a notes text with the date, the command and
 * per-chromosome statistics. Packed regions are int arrays of alternating one-based inclusive
 * start and end values. Expected failures travel as CompletionException up to main, which maps
 * them and other errors to exit codes.
 */
package bd.nexus.srbam;

import bd.domainentities.core.SimpleOrganismInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.CompletionException;

/**
 * Main class for <i>bam-binnable-regions</i> program.
 *
 * <p>Interface for manipulation of binary plain regions files.
 *
 */
class SrBamBinRegMain {

    ////
    // Utilities
    ////

    private static final Charset BED_FILE_CHARSET = StandardCharsets.US_ASCII;

    /**
     * Resolves Organisms/species/build/cytoband.txt and loads its chromosomes; an IOException
     * becomes a CompletionException naming the file, so callers only have to handle one exception
     * type.
     */
    private static OrganismInfo readOrganismInfo(
            Path organismsDirectory,
            String speciesName,
            String buildName)
    {
        File cytobandFile =
                organismsDirectory.resolve(speciesName).resolve(buildName).resolve("cytoband.txt").toFile();
        try {
            return new SimpleOrganismInfo(speciesName, buildName, ChromosomeInfo.loadChromosomeInfo(cytobandFile));
        } catch (IOException e) {
            throw new CompletionException("Unable to read organism info (" + cytobandFile + "): " + e.getMessage());
        }
    }

    /**
     * Summarises regions already read into a SrBamBinnableRegions, which is indexed by chromosome
     * position.
     */
    private static String makeStandardNotes(
            String commandPrefix,
            String[] args, // command line arguments without task
            ChromosomeInfo[] chromosomes,
            SrBamBinnableRegions binnableRegions)
    {
        return makeStandardNotes(commandPrefix, args, calculateStatistics(chromosomes, binnableRegions));
    }

    /**
     * Summarises regions computed from sequence, which arrive as a map keyed by chromosome name.
     */
    private static String makeStandardNotes(
            String commandPrefix,
            String[] args, // command line arguments without task
            ChromosomeInfo[] chromosomes,
            HashMap<String,int[]> rawPackedRegions)
    {
        return makeStandardNotes(commandPrefix, args, calculateStatistics(chromosomes, rawPackedRegions));
    }

    /**
     * Returns a newline-separated key=value block: one date line, one command line, then one
     * statistics line per entry of statisticsLines.
     */
    private static String makeStandardNotes(
            String commandPrefix,
            String[] args, // command line arguments without task
            String[] statisticsLines)
    {
        StringBuilder notes = new StringBuilder();

        notes.append("date=");
        // Uses the default locale's long date and time style, so the exact text depends on the
        // machine running the task.
        notes.append(DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG)
                               .format(Calendar.getInstance().getTime()));

        notes.append("\ncommand=");
        notes.append(commandPrefix);
        // An argument containing a space is wrapped in double quotes so it stays one token in the
        // recorded command; with prefix P and args {"a b", "c"} the line is 'command=P "a b" c'.
        for (String arg : args) {
            if (arg.contains(" ")) {
                notes.append(" \"");
                notes.append(arg);
                notes.append("\"");
            } else {
                notes.append(' ');
                notes.append(arg);
            }
        }
        notes.append("\n");

        for (String line : statisticsLines) {
            notes.append("statistics=");
            notes.append(line);
            notes.append('\n');
        }

        return notes.toString();
    }

    /**
     * Formats counts with grouping separators, e.g. 1234567 becomes "1,234,567" under an English
     * locale.
     */
    private static final DecimalFormat LONG_FORMAT = new DecimalFormat("#,###");

    /**
     * Clears and refills the caller's builder, so one builder can be reused for every line. For
     * name chr1, 2 regions, binLen 200 and totLen 1000 it gives "chr1: 2 regions, 200 / 1,000
     * (20.0%)". The percentage is a double division, so totLen 0 prints Infinity or NaN instead of
     * throwing.
     */
    private static void formatStatsLine(StringBuilder line, String name, long nRegions, long binLen, long totLen) {
        line.setLength(0);
        line.append(name);
        line.append(": ");
        line.append(LONG_FORMAT.format(nRegions));
        line.append(" regions, ");
        line.append(LONG_FORMAT.format(binLen));
        line.append(" / ");
        line.append(LONG_FORMAT.format(totLen));
        line.append(" (");
        line.append(String.format("%.1f", 100.0 * binLen / totLen));
        line.append("%)");
    }

    /**
     * Pairs a chromosome with its packed regions so both region sources can share one statistics
     * routine.
     */
    private static class ChromosomePackedRegions {
        ChromosomeInfo chromosome;
        int[] packedRegions;

        ChromosomePackedRegions(ChromosomeInfo chromosome, int[]  packedRegions) {
            this.chromosome = chromosome;
            this.packedRegions = packedRegions;
        }
    }

    /**
     * Looks regions up by array position, so binnableRegions must have been filled using this same
     * chromosome order.
     */
    private static String[] calculateStatistics(ChromosomeInfo[] chromosomes, SrBamBinnableRegions binnableRegions) {
        ChromosomePackedRegions[] chromosomePackedRegionsArray = new ChromosomePackedRegions[chromosomes.length];

        for (int chromosomeIndex = 0; chromosomeIndex < chromosomes.length; ++chromosomeIndex) {
            ChromosomeInfo chromosome = chromosomes[chromosomeIndex];
            int[] packedRegions = binnableRegions.ofChromosome(chromosomeIndex);
            chromosomePackedRegionsArray[chromosomeIndex] = new ChromosomePackedRegions(chromosome, packedRegions);
        }

        return calculateStatistics(chromosomePackedRegionsArray);
    }

    /**
     * Only names present in chromosomes are looked up; map entries for any other name are left out
     * of the statistics.
     */
    private static String[] calculateStatistics(ChromosomeInfo[] chromosomes, HashMap<String,int[]> rawPackedRegions) {
        ChromosomePackedRegions[] chromosomePackedRegionsArray = new ChromosomePackedRegions[chromosomes.length];

        for (int chromosomeIndex = 0; chromosomeIndex < chromosomes.length; ++chromosomeIndex) {
            ChromosomeInfo chromosome = chromosomes[chromosomeIndex];
            // A chromosome with no entry in the map (absent from the FASTA) has no regions.
            int[] packedRegions = rawPackedRegions.getOrDefault(chromosome.name, new int[0]);
            chromosomePackedRegionsArray[chromosomeIndex] = new ChromosomePackedRegions(chromosome, packedRegions);
        }

        return calculateStatistics(chromosomePackedRegionsArray);
    }

    /**
     * Produces one line per chromosome plus a final "Total" line, hence the extra array slot.
     * Per-chromosome lengths are ints; the totals are summed as longs. Example: minStart 1, maxEnd
     * 1000 and regions {1,100, 201,300} give 2 regions, binLen 200 and totLen 1000.
     */
    private static String[] calculateStatistics(ChromosomePackedRegions[] chromosomePackedRegionsArray) {
        String[] lines = new String[chromosomePackedRegionsArray.length + 1];
        long nRegionsTotal = 0;
        long binLenTotal = 0;
        long totLenTotal = 0;
        StringBuilder line = new StringBuilder();

        for (int cprIndex = 0; cprIndex < chromosomePackedRegionsArray.length; ++cprIndex) {
            ChromosomeInfo chromosome = chromosomePackedRegionsArray[cprIndex].chromosome;
            int[] packedRegions = chromosomePackedRegionsArray[cprIndex].packedRegions;
            // Each region takes two ints, start then end.
            int nRegions = packedRegions.length / 2;
            int binLen = 0;
            for (int pr = 0; pr < packedRegions.length; pr += 2) {
                // Ends are inclusive, so 1..100 counts as 100 bases.
                binLen += packedRegions[pr + 1] - packedRegions[pr] + 1;
            }
            // Counts the whole chromosome span inclusively from minStart to maxEnd.
            int totLen = chromosome.maxEnd - chromosome.minStart + 1;
            formatStatsLine(line, chromosome.name, nRegions, binLen, totLen);
            lines[cprIndex] = line.toString();
            nRegionsTotal += nRegions;
            binLenTotal += binLen;
            totLenTotal += totLen;
        }

        formatStatsLine(line, "Total", nRegionsTotal, binLenTotal, totLenTotal);
        lines[chromosomePackedRegionsArray.length] = line.toString();

        return lines;
    }


    ////
    // Primary tasks
    ////

    private static void taskBedToBpr(String[] args) {
        // Usage: java SrBamBinRegMain bed2bpr <organisms-directory> <species> <build> <in.bed> <out.bpr>

        if (args.length != 5) {
            String msg = "Usage: $ java SrBamBinRegMain bed2bpr Organisms species build in.bed out.bpr";
            throw new CompletionException(msg);
        }
        // Arguments arrive with the task name already removed, so index 0 is the organisms
        // directory.
        Path organismsDirectory = Paths.get(args[0]);
        String speciesName = args[1];
        String buildName = args[2];
        Path inFile = Paths.get(args[3]);
        Path outFile = Paths.get(args[4]);

        // Load chromosome info and binnable regions

        OrganismInfo organism = readOrganismInfo(organismsDirectory, speciesName, buildName);
        ChromosomeInfo[] chromosomes = organism.chromosomes();
        // Capacity is the chromosome count; the BED reader fills one slot per chromosome index.
        SrBamBinnableRegions binnableRegions = new SrBamBinnableRegions(chromosomes.length);
        binnableRegions.readFromBedFile(chromosomes, inFile);

        // Assemble notes and write regions file

        String commandPrefix = "SrBamBinRegMain bed2bpr";
        // Notes are built from the regions as read, before they are copied into the output object.
        String notes = makeStandardNotes(commandPrefix, args, chromosomes, binnableRegions);
        BinaryPlainRegions bpr = new BinaryPlainRegions();
        bpr.setNotes(notes);
        // Copies the regions into the output using the same chromosome order the statistics used.
        bpr.assimilateBinnableRegions(chromosomes, binnableRegions);
        BinaryPlainRegionsWriter bprWriter = new BinaryPlainRegionsWriter(bpr);
        try {
            bprWriter.write(outFile);
        } catch (IOException e) {
            throw new CompletionException("Unable to write regions file (" + outFile + "): " + e.getMessage());
        }
    }

    /**
     * Reads a binary plain regions file against the organism's chromosomes and writes each region
     * as a three-column BED line, in chromosome order and then stored order.
     */
    private static void taskBprToBed(String[] args) {
        // Usage: java SrBamBinRegMain bpr2bed <organisms-directory> <species> <build> <in.bpr> <out.bed>

        if (args.length != 5) {
            String msg = "Usage: $ java SrBamBinRegMain bpr2bed Organisms species build in.bpr out.bed";
            throw new CompletionException(msg);
        }
        Path organismsDirectory = Paths.get(args[0]);
        String speciesName = args[1];
        String buildName = args[2];
        Path inFile = Paths.get(args[3]);
        Path outFile = Paths.get(args[4]);

        // Load chromosome info and binnable regions

        OrganismInfo organism = readOrganismInfo(organismsDirectory, speciesName, buildName);
        ChromosomeInfo[] chromosomes = organism.chromosomes();
        SrBamBinnableRegions binnableRegions = new SrBamBinnableRegions(chromosomes.length);
        binnableRegions.readFromBprFile(chromosomes, inFile);

        // Write output bed file

        try (BufferedWriter out = Files.newBufferedWriter(outFile, BED_FILE_CHARSET)) {
            for (int chromosomeIndex = 0; chromosomeIndex < chromosomes.length; ++chromosomeIndex) {
                String chromosomeName = chromosomes[chromosomeIndex].name;
                int[] packedRegions = binnableRegions.ofChromosome(chromosomeIndex);
                // BED uses a 0-based start and an exclusive end, so a one-based inclusive region
                // 101..200 on chr1 is written as "chr1\t100\t200"; the end needs no shift.
                for (int pr = 0; pr < packedRegions.length; pr += 2) {
                    int start = packedRegions[pr]; // One-based
                    int end = packedRegions[pr+1]; // One-based
                    out.write(chromosomeName);
                    out.write('\t');
                    out.write(Integer.toString(start - 1)); // Write 0-based start for BED file
                    out.write('\t');
                    out.write(Integer.toString(end));
                    out.write('\n');
                }
            }
        } catch (IOException e) {
            throw new CompletionException("Unable to write regions file (" + outFile + "): " + e.getMessage());
        }
    }

    /**
     * Scans a FASTA file for regions with the given masking mode, joining regions no more than
     * merging-distance apart, then writes them as a binary plain regions file for the organism's
     * chromosomes.
     */
    private static void taskFaToBpr(String[] args) {
        // Usage: java SrBamBinRegMain fa2bpr <organisms-directory> <species> <build> <masking> <merging-distance> <in.fa> <out.bpr>

        if (args.length != 7) {
            String msg = "Usage: $ java SrBamBinRegMain fa2bpr Organisms species build masking merging-distance in.fa out.bpr";
            throw new CompletionException(msg);
        }
        Path organismsDirectory = Paths.get(args[0]);
        String speciesName = args[1];
        String buildName = args[2];
        String masking = args[3];
        String mergingDistanceArg = args[4];
        Path inFile = Paths.get(args[5]);
        Path outFile = Paths.get(args[6]);

        // Verify that mergingDistance is an integer

        int mergingDistance;
        try {
            // A non-numeric value such as "10k" stops the task with a CompletionException instead
            // of an uncaught NumberFormatException.
            mergingDistance = Integer.parseInt(mergingDistanceArg);
        } catch (NumberFormatException e) {
            throw new CompletionException("merging-distance must be integer (" + mergingDistanceArg + ")");
        }
        // Only negative values are rejected; zero is accepted.
        if (mergingDistance < 0) {
            throw new CompletionException("merging-distance must be positive (" + mergingDistance + ")");
        }

        // Load chromosome info and binnable regions

        OrganismInfo organism = readOrganismInfo(organismsDirectory, speciesName, buildName);
        ChromosomeInfo[] chromosomes = organism.chromosomes();

        HashMap<String,int[]> rawPackedRegions;
        try {
            // The result is keyed by sequence name; chromosomes with no entry are treated as
            // having no regions.
            rawPackedRegions = SrBamBinRegFromSeq.rawPackedRegionsFromFasta(inFile, masking, mergingDistance);
        } catch (IOException e) {
            throw new CompletionException("Unable to read FASTA file (" + inFile + "): " + e.getMessage());
        }

        // Assemble notes and write regions file

        String commandPrefix = "SrBamBinRegMain fa2bpr";
        // Statistics cover only the organism's chromosomes, looked up by name in the map.
        String notes = makeStandardNotes(commandPrefix, args, chromosomes, rawPackedRegions);
        BinaryPlainRegions bpr = new BinaryPlainRegions();
        bpr.setNotes(notes);
        bpr.assimilateRawPackedRegions(chromosomes, rawPackedRegions);
        BinaryPlainRegionsWriter bprWriter = new BinaryPlainRegionsWriter(bpr);
        try {
            bprWriter.write(outFile);
        } catch (IOException e) {
            throw new CompletionException("Unable to write regions file (" + outFile + "): " + e.getMessage());
        }
    }

    /**
     * Same as fa2bpr, except the sequence is read per chromosome from
     * Organisms/species/build/reference_sequence, next to the cytoband file, so no input file
     * argument is taken.
     */
    private static void taskRefSeqToBpr(String[] args) {
        // Usage: java SrBamBinRegMain ref2bpr <organisms-directory> <species> <build> <masking> <merging-distance> <out.bpr>

        if (args.length != 6) {
            String msg = "Usage: $ java SrBamBinRegMain ref2bpr Organisms species build masking merging-distance out.bpr";
            throw new CompletionException(msg);
        }
        Path organismsDirectory = Paths.get(args[0]);
        String speciesName = args[1];
        String buildName = args[2];
        String masking = args[3];
        String mergingDistanceArg = args[4];
        Path outFile = Paths.get(args[5]);

        // Verify that mergingDistance is an integer

        int mergingDistance;
        try {
            mergingDistance = Integer.parseInt(mergingDistanceArg);
        } catch (NumberFormatException e) {
            throw new CompletionException("merging-distance must be integer (" + mergingDistanceArg + ")");
        }
        if (mergingDistance < 0) {
            throw new CompletionException("merging-distance must be positive (" + mergingDistance + ")");
        }

        // Load chromosome info

        OrganismInfo organism = readOrganismInfo(organismsDirectory, speciesName, buildName);
        ChromosomeInfo[] chromosomes = organism.chromosomes();

        // Calculate binnable regions

        Path refSeqDir = organismsDirectory
                .resolve(speciesName)
                .resolve(buildName)
                .resolve("reference_sequence");

        HashMap<String,int[]> rawPackedRegions;
        try {
            // Unlike the FASTA path, the chromosome list is passed in here, so the sequence reader
            // is given the organism's chromosomes.
            rawPackedRegions = SrBamBinRegFromSeq.rawPackedRegionsFromRefSeq(refSeqDir, chromosomes, masking, mergingDistance);
        } catch (IOException e) {
            throw new CompletionException("Unable to read reference sequence file: " + e.getMessage());
        }

        // Assemble notes and write regions file

        String commandPrefix = "SrBamBinRegMain ref2bpr";
        String notes = makeStandardNotes(commandPrefix, args, chromosomes, rawPackedRegions);
        BinaryPlainRegions bpr = new BinaryPlainRegions();
        bpr.setNotes(notes);
        bpr.assimilateRawPackedRegions(chromosomes, rawPackedRegions);
        BinaryPlainRegionsWriter bprWriter = new BinaryPlainRegionsWriter(bpr);
        try {
            bprWriter.write(outFile);
        } catch (IOException e) {
            throw new CompletionException("Unable to write regions file (" + outFile + "): " + e.getMessage());
        }
    }


    ////
    // Main
    ////

    /**
     * Main program for MS-BAM binnable regions utilities.
     */
    public static void main(String[] args) {

        // With no task name, prints usage and exits with status 1 before any dispatch.
        if (args.length == 0) {
            System.err.println("Usage: $ java SrBamBinRegMain task args...");
            System.err.println("tasks: bed2bpr bpr2bed fa2bpr ref2bpr");
            System.exit(1);
        }

        // Dispatch

        try {
            String task = args[0];
            // Removes the task name so each task sees only its own arguments; a lone task name
            // yields an empty array and fails that task's argument-count check.
            String[] subArgs = (args.length == 1) ? new String[0] : Arrays.copyOfRange(args, 1, args.length);
            switch (task) {
                case "bed2bpr":
                    taskBedToBpr(subArgs);
                    break;
                case "bpr2bed":
                    taskBprToBed(subArgs);
                    break;
                case "fa2bpr":
                    taskFaToBpr(subArgs);
                    break;
                case "ref2bpr":
                    taskRefSeqToBpr(subArgs);
                    break;
                default:
                    // Unknown task names take the same exit path as other usage errors.
                    throw new CompletionException("Unrecognized task (" + task + ")");
            }
        } catch (CompletionException e) {
            System.err.println(e.getMessage());
            System.exit(2);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(3);
        }
    }
}
