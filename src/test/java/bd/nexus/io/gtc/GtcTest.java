/*
 * Builds synthetic BPM manifests and GTC files byte by byte with LittleEndianOut, then checks the
 * gtc readers and converters against them. The tests cover BeadPoolManifest reading loci, the
 * stream and memory-mapped GTC parsers, GtcToVcfManifestMaker joining an annotation table with BPM
 * loci and checking references, GtcToVcfTransformer writing VCF, and GxaProbesParser reading an
 * AES-encrypted probe list. makeManifest is shared, so the manifest file it writes becomes the
 * input of the VCF conversion.
 */
package bd.nexus.io.gtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import bd.dbentities.core.ResourceStore;
import bd.domainentities.core.SimpleOrganismInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import legacy.bd.cgh.model.ChromosomeInfo;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GtcTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Three Infinium II loci; the last one has no annotation. */
    private static byte[] bpm(String header) {
        // Each locus lists its ilmn id, name, chromosome and map position; the header argument is
        // the only part that varies between calls.
        String[][] loci = {{"rs1-A", "rs1", "1", "5"}, {"rs2-A", "rs2", "1", "10"}, {"rs3-A", "rs3", "2", "7"}};
        LittleEndianOut o = new LittleEndianOut().ascii(header).b(1).i32(4).str("MANIFEST", "controls").i32(3).i32(1, 2, 3);
        for (String[] l : loci)
            o.str(l[1]);
        o.b(0, 0, 0);
        for (int i = 0; i < 3; i++) {
            String[] l = loci[i];
            o.i32(6).str(l[0], l[1], "", "", "").b(0, 0, 0, 0).str("", "", "", l[2], "", "", l[3], "", "")
                    .i32(100 + i, 0).str("", "", "38", "", "", "", "").b(0, 0, 0, 0);
        }
        return o.bytes();
    }

    /** A GTC of the three loci: base calls AG, AA, CC with genotypes AB, AA, AA. */
    private static byte[] gtc(int version) {
        // The blocks are the manifest name, three B-allele frequencies, three log R ratios, three
        // genotype bytes and three base-call pairs. Each is listed in the table of contents under
        // the id at the same index of ids.
        byte[][] blocks = {
                new LittleEndianOut().str("MANIFEST.bpm").bytes(),
                new LittleEndianOut().i32(3).f32(0.5f, 0.02f, 0.1f).bytes(),
                new LittleEndianOut().i32(3).f32(0.1f, -0.2f, 0.3f).bytes(),
                new LittleEndianOut().i32(3).b(2, 1, 1).bytes(),
                new LittleEndianOut().i32(3).ascii("AGAACC").bytes()};
        int[] ids = {101, 1012, 1013, 1002, 1003};
        // The table of contents holds six entries: the first, written inline, has id 1 and value
        // 3, and the other five hold offsets of the blocks.
        LittleEndianOut o = new LittleEndianOut().ascii("gtc").b(version).i32(6).i16(1).i32(3);
        // Offset 44 is 3 magic bytes, 1 version byte and a 4-byte count, which make 8, plus six
        // entries of a 2-byte id and a 4-byte value, which make 36. Each later block starts right
        // after the previous one's length.
        int offset = 8 + 6 * 6;
        for (int i = 0; i < ids.length; i++) {
            o.i16(ids[i]).i32(offset);
            offset += blocks[i].length;
        }
        for (byte[] block : blocks)
            o.raw(block);
        return o.bytes();
    }

    private static String annotation(String ilmnId, String chr, int pos, String strands, String refAlt, String category) {
        // All 47 tab-separated columns are filled with "x", and only the indexed ones carry
        // values; column 0 gets the first three characters of the ilmn id, such as "rs1".
        String[] t = new String[47];
        Arrays.fill(t, "x");
        t[0] = ilmnId.substring(0, 3);
        t[2] = ilmnId;
        t[4] = chr;
        t[5] = Integer.toString(pos);
        t[6] = strands.split(" ")[0];
        t[7] = strands.split(" ")[1];
        t[9] = refAlt;
        t[46] = category;
        return String.join("\t", t);
    }

    /** rs2 is on the TOP strand and the reference minus strand, so its base calls are complemented. */
    private GtcToVcfManifestMaker makeManifest(File manifest) throws Exception {
        // rs1's category is quoted and contains a comma.
        String tsv = String.join("\n", "#annotation",
                annotation("rs1-A", "1", 5, "TOP +", "A/G", "\"Clinical Research,PGx\""),
                annotation("rs2-A", "1", 10, "TOP -", "C/T", "Clinical Research"),
                annotation("rs3-A", "2", 7, "BOT +", "A/C", "Other"));
        GtcToVcfManifestMaker maker = new GtcToVcfManifestMaker();
        maker.readAnnotationFile(new ByteArrayInputStream(tsv.getBytes(StandardCharsets.UTF_8)));
        maker.writeFile(manifest, new BeadPoolManifest(new ByteArrayInputStream(bpm("BPM"))).getLocusIterator());
        return maker;
    }

    @Test
    public void bpmLociAreReadAndBadHeaderIsRejected() throws Exception {
        BeadPoolManifest bpm = new BeadPoolManifest(new ByteArrayInputStream(bpm("BPM")));
        assertEquals("MANIFEST", bpm.getManifestName());
        assertEquals(3, bpm.getNumLoci());
        BeadPoolManifest.LocusEntry last = bpm.getLoci().get(2);
        assertEquals(Arrays.asList("rs3-A", "rs3", "2", "7"),
                Arrays.asList(last.getIlmnId(), last.getName(), last.getChrName(), last.getMapInfo()));
        assertThrows(IllegalArgumentException.class, () -> new BeadPoolManifest(new ByteArrayInputStream(bpm("BPX"))));
    }

    @Test
    public void gtcIsReadStreamedAndMemoryMapped() throws Exception {
        File file = tmp.newFile("s.gtc");
        Files.write(file.toPath(), gtc(5));
        GTCMemoryMappedParser mapped = new GTCMemoryMappedParser(file.getPath(), false);
        for (GenotypeCalls calls : new GenotypeCalls[] {new GTCStreamParser(new ByteArrayInputStream(gtc(5)), false), mapped}) {
            assertEquals(5, calls.getVersion());
            assertEquals(3, calls.getNumSnps());
            assertEquals("MANIFEST.bpm", calls.getSnpManifest());
            assertEquals(Arrays.asList(0.5f, 0.02f, 0.1f), list(calls.getBAlleleFrequencyIterator()));
            assertEquals(Arrays.asList(0.1f, -0.2f, 0.3f), list(calls.getLogRRatiosIterator()));
        }
        assertEquals(Arrays.asList((byte) 2, (byte) 1, (byte) 1), list(mapped.getGenotypesIterator()));
    }

    @Test
    public void unsupportedGtcVersionIsRejectedUnlessIgnored() throws Exception {
        File file = tmp.newFile("s.gtc");
        Files.write(file.toPath(), gtc(3));
        assertThrows(GTCVersionException.class, () -> new GTCStreamParser(new ByteArrayInputStream(gtc(3)), false));
        assertThrows(GTCVersionException.class, () -> new GTCMemoryMappedParser(file.getPath(), false));
        assertEquals(3, new GTCStreamParser(new ByteArrayInputStream(gtc(3)), true).getVersion());
    }

    @Test
    public void manifestIsMadeFromAnnotationAndBpmAndCheckedAgainstReference() throws Exception {
        File manifest = tmp.newFile("manifest.tsv");
        GtcToVcfManifestMaker maker = makeManifest(manifest);
        // The last line is the locus count, including the unannotated last locus.
        assertEquals("#index\tchr\tpos\tref\talt\tbaseCallMap\n0\t1\t5\tA\tG\tAG\n1\t1\t10\tC\tT\tGA\n3",
                FileUtils.readFileToString(manifest, StandardCharsets.UTF_8));

        File cytoband = tmp.newFile("cytoband.txt");
        FileUtils.writeStringToFile(cytoband, "chr1\t0\t20\tp11\tgneg\n", StandardCharsets.UTF_8);
        SimpleOrganismInfo org = new SimpleOrganismInfo("Human", "hg38", ChromosomeInfo.loadChromosomeInfo(cytoband));
        File root = tmp.newFolder("resources");
        // In this sequence, position 5 (1-based) is "a" and position 10 is "G". rs1's ref A at 5
        // therefore matches despite the case, while rs2's ref C at 10 does not, which gives "1/2
        // had mismatched ref."
        FileUtils.writeStringToFile(new File(root, "Organisms/Human/hg38/reference_sequence/chr1"),
                "nnnnannnnGnnnnnnnnnn", StandardCharsets.US_ASCII);
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Validation prints to System.out, so the stream is swapped for a buffer and restored in
        // finally, even when validation throws.
        System.setOut(new PrintStream(printed, true));
        try {
            maker.runAnnotationReferenceValidation(org, new ResourceStore(root));
        } finally {
            System.setOut(out);
        }
        assertArrayEquals(new String[] {"ref mismatched 1:10 Expect G got C/T", "1/2 had mismatched ref."},
                printed.toString().split("\\R"));
    }

    @Test
    public void gtcIsConvertedToVcf() throws Exception {
        File manifest = tmp.newFile("manifest.tsv");
        makeManifest(manifest);
        GtcToVcfTransformer transformer = new GtcToVcfTransformer(
                new GtcToVcfStreamParser(new ByteArrayInputStream(gtc(5)), false),
                new GtcToVcfManifest(new FileInputStream(manifest)), false);
        String[] lines = IOUtils.toString(transformer.convertToInputStream("S1"), StandardCharsets.UTF_8).split("\n");
        assertEquals("#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS1", lines[4]);
        assertArrayEquals(new String[] {
                "1\t5\t.\tA\tG\t.\t.\t.\tGT:DP:AD\t0/1:100:50,50",
                "1\t10\t.\tC\tT\t.\t.\t.\tGT:DP:AD\t1/1:100:2,98"}, Arrays.copyOfRange(lines, 5, lines.length));
    }

    @Test
    public void gxaProbeListIsDecryptedWithTheParsersKey() throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The list is encrypted with the parser's own key and IV, read by reflection, so the test
        // builds its ciphertext at run time.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(field("GXA_PROBES_SK"), "AES"),
                new IvParameterSpec(field("GXA_PROBES_IV")));
        // p2's second column is empty, so the require set holds only q1 while the remove set holds
        // p1 and p2.
        byte[] encrypted = cipher.doFinal("REMOVE-LIST\tMUST-HAVE\np1\tq1\np2\t\n".getBytes(StandardCharsets.UTF_8));
        GxaProbesParser parser = new GxaProbesParser(new ByteArrayInputStream(encrypted));
        assertEquals(new HashSet<>(Arrays.asList("p1", "p2")), parser.getRemoveProbes());
        assertEquals(new HashSet<>(Arrays.asList("q1")), parser.getRequireProbes());
    }

    private static byte[] field(String name) throws Exception {
        Field f = GxaProbesParser.class.getDeclaredField(name);
        f.setAccessible(true);
        // The fields are static, so get takes null in place of an instance.
        return (byte[]) f.get(null);
    }

    private static <T> List<T> list(Iterator<T> it) {
        List<T> result = new ArrayList<>();
        it.forEachRemaining(result::add);
        return result;
    }
}
