package bd.nexus.operations;

import bd.domainentities.core.SimpleOrganismInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * A made organism for the copy-number tests: Human hg38 (with its PAR) of chr1, chr2, chrX and
 * chrY, each 100 Mb with its centromere (acen) at 45-55 Mb.
 */
public class CnTestOrganism {
    public static final int MB = 1000000;

    public static OrganismInfo create(File dir) throws IOException {
        StringBuilder cytoband = new StringBuilder();
        for (String chrom : new String[] {"chr1", "chr2", "chrX", "chrY"}) {
            cytoband.append(chrom).append("\t0\t45000000\tp1\tgneg\n")
                    .append(chrom).append("\t45000000\t50000000\tp11\tacen\n")
                    .append(chrom).append("\t50000000\t55000000\tq11\tacen\n")
                    .append(chrom).append("\t55000000\t100000000\tq1\tgneg\n");
        }
        File file = new File(dir, "cytoband.txt");
        Files.write(file.toPath(), cytoband.toString().getBytes());
        return new SimpleOrganismInfo("Human", "hg38", ChromosomeInfo.loadChromosomeInfo(file));
    }
}
