/*
 * Checks how VcfInfoParser.Type picks an INFO parser from a VCF header and how each parser turns
 * CSQ, ANN or EFF text into transcripts. best() reads a header-only VCF through htsjdk's
 * VCFIteratorBuilder and asks bestParserFor. transcripts() adds the chosen parser to a STANDARD_42
 * core parser and runs one A>G record through VcfCoreParserTest.parse. parse() then returns the
 * first Ensembl transcript, or the first RefSeq one when there is no Ensembl list.
 */
package bd.nexus.io.vcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import bd.dbentities.io.iae.gson.IAETranscript;
import bd.dbentities.io.iae.gson.IAETranscripts;

import com.google.gson.Gson;

import htsjdk.variant.vcf.VCFHeader;
import htsjdk.variant.vcf.VCFIterator;
import htsjdk.variant.vcf.VCFIteratorBuilder;

import java.util.Arrays;

import legacy.bd.util.CompletionException;

import org.junit.Test;

public class VcfInfoParserTest {
    /**
     * The version comes from this ##VEP line; without any ##VEP line, CSQ parsing fails (see the
     * first test).
     */
    static final String VEP = "##VEP=\"v90\" cache=x";
    /**
     * The Format list has 20 pipe-separated fields, so a complete CSQ entry has 20 fields (19
     * pipes). The tests' entries give Allele, Consequence, Feature_type, Feature, HGVSc and AF,
     * then 14 empty fields.
     */
    static final String CSQ = "##INFO=<ID=CSQ,Number=.,Type=String,Description=\"Consequence annotations from Ensembl VEP. "
            + "Format: Allele|Consequence|Feature_type|Feature|HGVSc|AF|AFR_AF|AMR_AF|EAS_AF|EUR_AF|SAS_AF|gnomAD_AF|gnomAD_AFR_AF"
            + "|gnomAD_AMR_AF|gnomAD_ASJ_AF|gnomAD_EAS_AF|gnomAD_FIN_AF|gnomAD_NFE_AF|gnomAD_OTH_AF|gnomAD_SAS_AF\">";
    static final String ANN = "##INFO=<ID=ANN,Number=.,Type=String,Description=\"Functional annotations: "
            + "'Allele | Annotation | Feature_Type | Feature_ID | HGVS.c | ERRORS / WARNINGS / INFO'\">";
    static final String EFF = "##INFO=<ID=EFF,Number=.,Type=String,Description=\"Predicted effects for this variant."
            + "Format: 'Effect ( Effect_Impact | Functional_Class | Transcript_ID | Genotype [ | ERRORS | WARNINGS ] )'\">";

    /**
     * With no extra lines, no blank line is added before the #CHROM line.
     */
    private static String vcfHeader(String... lines) {
        return "##fileformat=VCFv4.2\n" + String.join("\n", lines) + (lines.length > 0 ? "\n" : "")
                + "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS1";
    }

    private static VcfInfoParser.Type best(String... lines) throws Exception {
        // The stream holds only the header, so just the header is read here.
        VCFIterator it = new VCFIteratorBuilder().open(VcfCoreParserTest.vcf(vcfHeader(lines)));
        VCFHeader header = it.getHeader();
        return VcfInfoParser.Type.bestParserFor(header);
    }

    /** The transcripts that the chosen parser attaches to the variant of an A>G record with this INFO. */
    private static IAETranscripts transcripts(String info, String... headerLines) throws Exception {
        VcfCoreParser parser = VcfCoreParser.Type.STANDARD_42.newParser(null);
        parser.addInfoParser(best(headerLines).newParser());
        return VcfCoreParserTest.parse(parser,
                VcfCoreParserTest.vcf(vcfHeader(headerLines), "1\t100\t.\tA\tG\t50\tPASS\t" + info + "\tGT\t0/1"))
                .get(0).getVariants().get(0).getTranscripts();
    }

    /** The first of those transcripts. */
    private static IAETranscript parse(String info, String... headerLines) throws Exception {
        IAETranscripts transcripts = transcripts(info, headerLines);
        // VEP's ENST ids land in the Ensembl list; the NM_ ids of the ANN and EFF cases land in
        // the RefSeq list.
        return transcripts.hasEnsembl() ? transcripts.getEnsembl().get(0) : transcripts.getRefSeq().get(0);
    }

    @Test
    public void theBestParserIsChosenFromTheHeader() throws Exception {
        // "v90" selects VEP90 and "v88" selects VEP87.
        assertEquals(VcfInfoParser.Type.VEP90, best(VEP, CSQ));
        assertEquals(VcfInfoParser.Type.VEP87, best("##VEP=v88", CSQ));
        assertEquals(VcfInfoParser.Type.SNPEFF_EFF, best(EFF));
        // CSQ and ANN appear without any ##VEP line, so no VEP version can be found and
        // bestParserFor throws.
        CompletionException noVersion = assertThrows(CompletionException.class, () -> best(CSQ, ANN));
        assertEquals("EnsemblVEP INFO parser: missing VEP header line: unable to determine version", noVersion.getMessage());
    }

    @Test
    public void aListOfCsqEntriesKeepsItsLastField() throws Exception {
        // With CANONICAL appended to the Format, an entry has 21 fields. The first entry ends in
        // an empty field and the second in "YES", so an empty last field must still count or the
        // two entries would run together.
        String entry = "G|missense_variant|Transcript|ENST0%d|c.1A>G|0.1|||||||||||||||%s";
        IAETranscripts transcripts = transcripts("CSQ=" + String.format(entry, 1, "") + "," + String.format(entry, 2, "YES"),
                VEP, CSQ.replace("gnomAD_SAS_AF", "gnomAD_SAS_AF|CANONICAL"));
        assertEquals(2, transcripts.getEnsembl().size());
        IAETranscript last = transcripts.getEnsembl().get(1);
        assertEquals("ENST02", last.getTranscript());
        // The canonical flag set from CANONICAL=YES is checked in the transcript's Gson JSON form.
        assertTrue(new Gson().toJson(last).contains("\"isCanonical\":true"));
    }

    @Test
    public void textThatFitsNoEntryIsRejected() throws Exception {
        CompletionException vep = assertThrows(CompletionException.class, () -> transcripts(
                "CSQ=G|missense_variant|Transcript|ENST01|c.1A>G|0.1||||||||||||||,G|missense_variant", VEP, CSQ));
        assertTrue(vep.getMessage(), vep.getMessage().contains("unable to completely parse CSQ attribute"));
        CompletionException eff = assertThrows(CompletionException.class,
                () -> transcripts("EFF=NON_SYNONYMOUS_CODING(MODERATE|MISSENSE|NM_02|G),frameshift", EFF));
        assertTrue(eff.getMessage(), eff.getMessage().contains("unable to completely parse EFF attribute"));
    }

    @Test
    public void eachParserAttachesTranscriptConsequences() throws Exception {
        IAETranscript vep = parse("CSQ=G|missense_variant&splice_region_variant|Transcript|ENST01|c.1A>G|0.1||||||||||||||",
                VEP, CSQ);
        // '&'-joined consequences are split into a list of terms.
        assertEquals("ENST01 [missense_variant, splice_region_variant] c.1A>G",
                vep.getTranscript() + " " + vep.getConsequence() + " " + vep.getHgvsc());
        IAETranscript ann = parse("ANN=G|missense_variant|transcript|NM_01|c.1A>G|", ANN);
        assertEquals("NM_01 [missense_variant] c.1A>G", ann.getTranscript() + " " + ann.getConsequence() + " " + ann.getHgvsc());
        IAETranscript eff = parse("EFF=NON_SYNONYMOUS_CODING(MODERATE|MISSENSE|NM_02|G)", EFF);
        // The EFF effect NON_SYNONYMOUS_CODING comes out as the consequence term
        // coding_sequence_variant.
        assertEquals(Arrays.asList("coding_sequence_variant"), eff.getConsequence());
    }
}
