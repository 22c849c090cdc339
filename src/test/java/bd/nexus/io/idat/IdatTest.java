/*
 * Builds IDAT files with LittleEndianOut and parses a green and a red one with IdatParser. It
 * reads a methylation manifest with MethManifestParser and feeds both into MethCnProbeCreator and
 * MethCnProbeCalculator with a small reference, checking the log2 ratios, a position and the
 * discarded share. A second test checks that a wrong magic string and a manifest without a Color
 * column raise CompletionException.
 */
package bd.nexus.io.idat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import bd.common.io.InputStreamStreamable;
import bd.domainentities.core.SimpleOrganismInfo;
import bd.nexus.io.gtc.LittleEndianOut;
import bd.nexus.methcn.MethCnProbeCalculator;
import bd.nexus.methcn.MethCnProbesWithStats;
import bd.collections.tbl.Tbl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.util.CompletionException;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IdatTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Fields in the table: probe count, addresses, means (unsigned 16-bit), chip barcode. */
    private static ByteArrayInputStream idat(String magic, int[] addresses, int[] means) {
        int n = addresses.length;
        // start is 56: 4 magic bytes, an 8-byte and a 4-byte value, then four table entries of a
        // 2-byte id plus an 8-byte offset. With four probes the addresses begin at 60, the means
        // at 76 and the barcode at 84, since each mean takes two bytes.
        int start = 4 + 8 + 4 + 4 * 10;
        LittleEndianOut o = new LittleEndianOut().ascii(magic).i64(3).i32(4)
                .i16(1000).i64(start).i16(102).i64(start + 4).i16(104).i64(start + 4 + 4 * n)
                .i16(402).i64(start + 4 + 6 * n)
                .i32(n).i32(addresses);
        for (int mean : means)
            o.i16(mean);
        return new ByteArrayInputStream(o.str("R01C01").bytes());
    }

    private static ByteArrayInputStream text(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void idatPairAndManifestGiveProbesForTheCalculator() throws Exception {
        int[] addresses = {11, 12, 13, 14};
        // The green mean 40000 exceeds the signed 16-bit range, so it reaches 41000 below only if
        // means are read as unsigned.
        ParsedIdat grn = new IdatParser().parse(idat("IDAT", addresses, new int[] {40000, 10, 20, 30}));
        ParsedIdat red = new IdatParser().parse(idat("IDAT", addresses, new int[] {1000, 2000, 3000, 500}));
        assertEquals("R01C01", grn.getChipBarcode());

        // cg1 is Infinium II (green plus red), cg2 Infinium I in red (A plus B), cg3 is unmapped.
        List<MethLocus> loci = new MethManifestParser().parse(text(
                "#ProbeName\tAddressA\tAddressB\tColor\tChr\tMapInfo\n"
                        + "cg1\t11\t.\t.\tchr1\t5\ncg2\t12\t13\tRed\tchr1\t10\ncg3\t14\t.\t.\t.\t.\n"));
        StringBuilder written = new StringBuilder();
        new MethManifestWriter().writeTo(written, loci);
        // Writing the loci and parsing the text back must give an equal list.
        assertEquals(loci, new MethManifestParser().parse(text(written.toString())));

        // The reference also lists the unmapped probe, which the sample must then hold.
        MethCnProbeCalculator calculator = new MethCnProbeCalculator();
        byte[] ref = "#MethCnReference-1\n{\"config\":{\"genomeBuild\":\"hg38\"}}\ncg1\t2\ncg2\t1\ncg3\t1\n"
                .getBytes(StandardCharsets.UTF_8);
        calculator.loadReference(new InputStreamStreamable(new ByteArrayInputStream(ref), ref.length));
        File cytoband = tmp.newFile("cytoband.txt");
        FileUtils.writeStringToFile(cytoband, "chr1\t0\t100\tp11\tgneg\n", StandardCharsets.UTF_8);
        MethCnProbesWithStats stats = calculator.calculateProbes(
                new SimpleOrganismInfo("Human", "hg38", ChromosomeInfo.loadChromosomeInfo(cytoband)),
                new MethCnProbeCreator().createProbes(loci, grn, red));

        // Autosome median of 41000 and 5000 is 23000.
        Tbl chr1 = stats.getProbes().chroms().apply("chr1");
        // cg1 is green 40000 plus red 1000, which is 41000; its reference value 2 adds the
        // division by 2. cg2 is red A 2000 plus red B 3000, which is 5000, with reference 1.
        assertEquals(Math.log(41000.0 / 23000 / 2) / Math.log(2), (double) chr1.value(0, 2), 1e-12);
        assertEquals(Math.log(5000.0 / 23000) / Math.log(2), (double) chr1.value(1, 2), 1e-12);
        // Column 0 holds the position, which is 10 for cg2.
        assertEquals(10, chr1.value(1, 0));
        // cg3 is one of three probes in the reference and is discarded, which is 33.3 percent.
        assertEquals(100.0 / 3, stats.getPercentDiscarded(), 1e-9);
    }

    @Test
    public void badIdatMagicAndManifestWithoutColumnAreRejected() {
        assertThrows(CompletionException.class,
                () -> new IdatParser().parse(idat("IDAX", new int[] {1}, new int[] {1})));
        CompletionException e = assertThrows(CompletionException.class,
                () -> new MethManifestParser().parse(text("#ProbeName\tAddressA\tAddressB\tChr\tMapInfo\n")));
        assertEquals("Unable to find column (Color) in methylation IDAT manifest", e.getMessage());
    }
}
