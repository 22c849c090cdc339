/*
 * Builds a BSR file from a gzip-compressed SNP table. It validates seven arguments, loads the
 * organism's chromosome list, parses the table with SnpTableParser using the given minimum allele
 * frequency, and keeps only chromosomes the organism knows, in the organism's order. BsrFileWriter
 * then writes the result, and the time taken by that write is printed in milliseconds.
 */
package bd.nexus.io.bsr;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.LinkedHashMap;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.CompletionException;

/**
 Create a BSR file from a SnpTable file.
 */
class TaskCreateBsrFile extends Task {

    TaskCreateBsrFile() {
        super("CreateBsrFile");
    }

    @Override
    public void run(String[] args) {

        checkTaskName(args[0]);

        // Seven values: the task name followed by the six listed in the usage message.
        if (args.length != 7) {
            String msg =
                    "Usage: $ ... " + getName()
                            + " min_freq Organisms species build in.txt.gz out.bsr";
            throw new CompletionException(msg);
        }

        double minAlleleFreq = parseMinAlleleFreq(args[1]);
        Path organismsDirectory = Paths.get(args[2]);
        String speciesName = args[3];
        String buildName = args[4];
        Path inFile = Paths.get(args[5]);
        Path outFile = Paths.get(args[6]);

        OrganismInfo organism = readOrganismInfo(organismsDirectory, speciesName, buildName);
        ChromosomeInfo[] chromosomes = organism.chromosomes();

        LinkedHashMap<String, BsrChromSnps> snpsByChrom =
                new SnpTableParser()
                        .parse(inFile, minAlleleFreq);

        // Holds the chromosomes that will actually be written.
        LinkedHashMap<String, BsrChromSnps> selectedSnpsByChrom =
                new LinkedHashMap<>(snpsByChrom.size());

        // Iterating the organism's chromosomes sets the output order, so the table's own order
        // does not matter. A table chromosome not in the cytoband list is not written.
        for (ChromosomeInfo chromosome : chromosomes) {
            BsrChromSnps chromSnps = snpsByChrom.get(chromosome.name);
            if (chromSnps != null) {
                selectedSnpsByChrom.put(chromosome.name, chromSnps);
            }
        }

        // The timing covers only the BSR write, not parsing or organism loading.
        long startTime = System.currentTimeMillis();
        new BsrFileWriter().write(outFile, selectedSnpsByChrom);
        DecimalFormat timeFormat = new DecimalFormat();
        long endTime = System.currentTimeMillis();

        System.out.println("Time: " + timeFormat.format(endTime - startTime) + " ms");
    }

    //------------------------------------------------------ private stuff -------------------------------------------------------------

    private double parseMinAlleleFreq(String text) {

        double minFreq;

        try {
            minFreq = Double.parseDouble(text);
        } catch (NumberFormatException e) {
            String msg = "Unable to parse min_freq (" + text + "): " + e.getMessage();
            throw new CompletionException(msg);
        }

        // The range is inclusive. A value of 1.0 keeps only alleles with frequency exactly 1.0,
        // which leaves no SNP with two alleles.
        if ((minFreq < 0.0d) || (1.0d < minFreq)) {
            String msg = "Expected 0.0 <= min_freq <= 1.0 (" + minFreq + ")";
            throw new CompletionException(msg);
        }

        return minFreq;
    }
}
