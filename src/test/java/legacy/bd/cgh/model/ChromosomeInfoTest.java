/*
 * Builds an OrganismInfo from a small cytoband file and checks the results. The checks cover
 * chromosome order, autosomes, coordinates converted from 0-based band starts to 1-based, the
 * centromere taken from acen bands, acrocentric chromosomes and centromere overlap. They also
 * check the chrX PAR split, which depends on the build name passed to load.
 */
package legacy.bd.cgh.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import bd.domainentities.core.SimpleOrganismInfo;
import legacy.bd.cgh.ChromosomeRegion;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChromosomeInfoTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Loaded as the command-line programs do; lines come in UCSC order (chr10 before chr2). */
    private OrganismInfo load(String build) throws Exception {
        // An unnamed temporary file lets load run twice in one test.
        File cytoband = tmp.newFile();
        Files.write(cytoband.toPath(), String.join("\n",
                "chrM\t0\t16569\t\tgneg",
                "chr1\t0\t3000\tp11.2\tgneg",
                "chr1\t3000\t3500\tp11.1\tacen",
                "chr1\t3500\t4000\tq11\tacen",
                "chr1\t4000\t9000\tq12\tgpos50",
                "chr10\t0\t200\tp12\tstalk",
                "chr10\t200\t300\tp11.1\tacen",
                "chr10\t300\t400\tq11\tacen",
                "chr10\t400\t1000\tq12\tgneg",
                "chr2\t0\t5000\tp11\tgneg",
                "chrX\t0\t156040895\tp11\tgneg").getBytes());
        return new SimpleOrganismInfo("Human", build, ChromosomeInfo.loadChromosomeInfo(cytoband));
    }

    @Test
    public void cytobandGivesChromosomesInNaturalOrderWithTheirCentromeres() throws Exception {
        OrganismInfo org = load("hg38");
        // Chromosomes come in numeric order, then X, then M. The autosomes leave out X and M.
        assertArrayEquals(new String[] {"chr1", "chr2", "chr10", "chrX", "chrM"}, org.chromosomeNames());
        assertArrayEquals(new String[] {"chr1", "chr2", "chr10"}, org.autosomeChromosomeNames());
        ChromosomeInfo chr1 = org.getChromosome("chr1");
        // Band start 0 becomes 1, while end 9000 stays, so the size is 9000.
        assertEquals(1, chr1.minStart);
        assertEquals(9000, chr1.maxEnd);
        assertEquals(9000, chr1.size);
        // The acen bands 3000–3500 and 3500–4000 become 3001–4000, so the midpoint is 3500.5.
        assertEquals((3001 + 4000) / 2.0, chr1.centromereLocation(), 0);
        assertFalse(chr1.isAcrocentric());
        // chr10, whose p arm has a stalk band, counts as acrocentric.
        assertTrue(org.getChromosome("chr10").isAcrocentric());
        // chrM has no acen band, so it has no centromere location.
        assertTrue(Double.isNaN(org.getChromosome("chrM").centromereLocation()));

        // The region ends at 3001, which touches the centromere start. 4001 is just past its end
        // at 4000, and index 1 (chr2) has no acen band.
        assertTrue(org.overlapsAvailableCentromeres(new ChromosomeRegion(org, 0, 2000, 3001)));
        assertFalse(org.overlapsAvailableCentromeres(new ChromosomeRegion(org, 0, 4001, 5000)));
        assertFalse(org.overlapsAvailableCentromeres(new ChromosomeRegion(org, 1, 1, 5000)));
    }

    @Test
    public void parSplitGivesTheTwoChrXParsOfTheBuild() throws Exception {
        OrganismInfo org = load("hg38");
        PARRegionData par = org.getPARRegionData();
        ChromosomeInfo chrX = org.getChromosome("chrX");
        // Splits all of chrX, 1 to 156040895, into alternating non-PAR and PAR pieces.
        ChromosomeRegion[] pieces = par.splitRangeIntoPARAndNonPARRegions("chrX", chrX.minStart, chrX.maxEnd);
        StringBuilder s = new StringBuilder();
        for (ChromosomeRegion piece : pieces) {
            s.append(piece).append(par.isPARRegion(piece.chromName(), piece.start(), piece.end()) ? " PAR, " : ", ");
        }
        // Each piece starts one base after the previous one ends, and the last ends at chrX's
        // size.
        assertEquals("chrX:1-10000, chrX:10001-2781479 PAR, chrX:2781480-155701382, "
                + "chrX:155701383-156030895 PAR, chrX:156030896-156040895, ", s.toString());
        // a range reaching out of a PAR is not PAR
        assertFalse(par.isPARRegion("chrX", 2781000, 2782000));
        // hg18 has no PARs, so the build name alone changes the result.
        assertFalse(load("hg18").getPARRegionData().hasPARRegions());
    }
}
