/*
 * Checks the two VcfCoreParser types by feeding in-memory VCF text through parse(), which drains
 * beginPositions under the default SNV prefilter and default exclusion strategy and only then
 * calls endPositions. STANDARD_42 is checked for which records it keeps, how it trims a deletion
 * and how it rejects a second sample. NIRVANA_COMMAND runs the annotator command that the static
 * block puts in the system properties for hg19. It is checked for carrying INFO values onto the
 * returned positions and for failing when no command is set for the organism's build. Every parser
 * is closed by try-with-resources.
 */
package bd.nexus.io.vcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import bd.dbentities.io.iae.gson.IAEExclusionStrategy;
import bd.dbentities.io.iae.gson.IAEPosition;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.domainentities.core.SimpleOrganismInfo;
import bd.nexus.io.vcf.custom.InfoFieldParameter;
import bd.nexus.io.vcf.custom.InfoFieldParserFactory;
import bd.nexus.operations.snv.VcfFilterLabelOperation;
import bd.nexus.settings.cytoseq.IlluminaNirvanaSNVProcessingType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.CompletionException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VcfCoreParserTest {
    static {
        // The annotator command of hg19, as the program reads it from the system properties: the
        // stand-in annotator in stubs/, run on this JVM's classpath.
        System.setProperty("nirvana.command.hg19", "\"" + Paths.get(System.getProperty("java.home"), "bin", "java")
                + "\" -cp \"" + System.getProperty("java.class.path") + "\" nirvana.Nirvana");
    }

    /**
     * The header declares one FILTER id (q10), one INFO field (DP), the GT, AD and DP FORMAT
     * fields and a single sample column S1. Tests append "\tS2" to it to get a second sample
     * column.
     */
    static final String HEADER = String.join("\n",
            "##fileformat=VCFv4.2",
            "##FILTER=<ID=q10,Description=\"low\">",
            "##INFO=<ID=DP,Number=1,Type=Integer,Description=\"depth\">",
            "##FORMAT=<ID=GT,Number=1,Type=String,Description=\"genotype\">",
            "##FORMAT=<ID=AD,Number=R,Type=Integer,Description=\"allele depths\">",
            "##FORMAT=<ID=DP,Number=1,Type=Integer,Description=\"depth\">",
            "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS1");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Header and records are joined by newlines and a final newline is added, so the last record
     * is a complete line; the text is plain ASCII.
     */
    static InputStream vcf(String header, String... records) {
        return new ByteArrayInputStream((header + "\n" + String.join("\n", records) + "\n").getBytes());
    }

    /** The prefilter of the SNV settings by default, which keeps PASS and unfiltered records. */
    static VcfFilterLabelOperation passFilter() {
        return new IlluminaNirvanaSNVProcessingType().getVcfPrefilterOpParams();
    }

    /**
     * Every position is collected before endPositions is called, so the iteration has finished
     * when the parser is told the positions are done.
     */
    static List<IAEPosition> parse(VcfCoreParser parser, InputStream vcf) throws Exception {
        List<IAEPosition> positions = new ArrayList<>();
        for (IAEPosition position : parser.beginPositions(vcf, passFilter(), IAEExclusionStrategy.newDefaultExclusionStrategy())) {
            positions.add(position);
        }
        parser.endPositions();
        return positions;
    }

    /**
     * The cytoband holds only chr1 (0 to 10000). The build string decides which annotator command
     * property applies, and only hg19 is set in the static block.
     */
    private OrganismInfo organism(String build) throws Exception {
        File cytoband = tmp.newFile();
        Files.write(cytoband.toPath(), "chr1\t0\t10000\tp11\tgneg\n".getBytes());
        return new SimpleOrganismInfo("Human", build, ChromosomeInfo.loadChromosomeInfo(cytoband));
    }

    @Test
    public void standard42GivesTrimmedVariantsOfAcceptedRecords() throws Exception {
        // STANDARD_42 is built with no organism (null) here.
        try (VcfCoreParser parser = VcfCoreParser.Type.STANDARD_42.newParser(null)) {
            List<IAEPosition> positions = parse(parser, vcf(HEADER,
                    "1\t100\t.\tA\tG\t50\tPASS\t.\tGT:AD:DP\t0/1:10,5:15",
                    "1\t150\t.\tC\tT\t50\tq10\t.\tGT\t0/1",
                    "1\t200\t.\tAT\tA\t30\t.\t.\tGT\t1/1"));
            // Of the three records, the PASS one and the unfiltered "." one pass the prefilter and
            // the q10 one does not, which gives 2 positions.
            assertEquals(2, positions.size());
            IAEPosition snv = positions.get(0);
            // The record's chromosome "1" is reported as "chr1".
            assertEquals("chr1", snv.getChromosome());
            assertEquals("0/1", snv.getSamples().get(0).getGenotype());
            assertEquals("SNV", snv.getVariants().get(0).getVariantType());
            IAEVariant deletion = positions.get(1).getVariants().get(0);
            // AT>A at 200 loses the shared leading A, which leaves ref T, alt "-" and begin 201.
            assertEquals("deletion T>- at 201", deletion.getVariantType() + " " + deletion.getRefAllele() + ">"
                    + deletion.getAltAllele() + " at " + deletion.getBegin());
        }
    }

    @Test
    public void standard42RefusesMoreThanOneSample() throws Exception {
        try (VcfCoreParser parser = VcfCoreParser.Type.STANDARD_42.newParser(null)) {
            // The added S2 column and the second genotype value give the record two samples, and
            // parsing must throw.
            parse(parser, vcf(HEADER + "\tS2", "1\t100\t.\tA\tG\t50\tPASS\t.\tGT\t0/1\t0/0"));
            // fail() throws an AssertionError, not a CompletionException, so if no exception
            // reaches this line the test fails.
            fail();
        } catch (CompletionException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Expected exactly 1 sample"));
        }
    }

    @Test
    public void nirvanaCommandAnnotatesTheRecordsItKeeps() throws Exception {
        // The cast gives access to getNirvanaHeader, which the base type is not shown to have.
        try (VcfCmdCoreParser parser = (VcfCmdCoreParser) VcfCoreParser.Type.NIRVANA_COMMAND.newParser(organism("hg19"))) {
            // DP is registered as an INTEGER INFO field, so each kept variant carries its DP value
            // under the custom annotation "DP".
            parser.addInfoParser(InfoFieldParserFactory.getInfoParser(new InfoFieldParameter("DP", "Depth", "INTEGER")));
            List<IAEPosition> positions = parse(parser, vcf(HEADER,
                    "chr1\t100\t.\tA\tG\t50\tPASS\tDP=15\tGT\t0/1",
                    "chr1\t150\t.\tC\tT\t50\tPASS\tDP=7\tGT\t0/0",
                    "chr9\t100\t.\tA\tG\t50\tPASS\tDP=3\tGT\t0/1",
                    "chr1\t200\t.\tAT\tA\t30\tPASS\tDP=9\tGT\t1/1"));
            // The annotator named in the header must be the one launched by the hg19 command.
            assertTrue(parser.getNirvanaHeader().annotator().contains("stand-in"));
            // Of four records only two come back: the chr1:150 record with genotype 0/0 and the
            // chr9 record, on a chromosome missing from the cytoband, give no position.
            assertEquals(2, positions.size());
            // the INFO value of each kept record lands on the position the annotator returned for it
            assertEquals(15, positions.get(0).getVariants().get(0).getCustomAnnotations().get("DP"));
            IAEVariant deletion = positions.get(1).getVariants().get(0);
            // The deletion keeps DP=9 from its own record, so the INFO values follow the
            // annotator's output record by record.
            assertEquals(9, deletion.getCustomAnnotations().get("DP"));
            assertEquals("deletion", deletion.getVariantType());
        }
    }

    @Test
    public void nirvanaCommandMustBeConfiguredForTheBuild() throws Exception {
        // No nirvana.command.hg00 property is set, so parsing an hg00 organism must throw before
        // any position is returned.
        try (VcfCoreParser parser = VcfCoreParser.Type.NIRVANA_COMMAND.newParser(organism("hg00"))) {
            parse(parser, vcf(HEADER, "chr1\t100\t.\tA\tG\t50\tPASS\t.\tGT\t0/1"));
            fail();
        } catch (CompletionException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Nirvana command must be specified"));
        }
    }
}
