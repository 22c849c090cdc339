/*
 * Builds region lists for build t4 from ClinGen, RefSeq and OMIM names, a DGV file, and a sample
 * with one HPO phenotype. It runs the ACMG auto-fill calculator for a loss and a gain. It checks
 * the selected evidence rows and the loss total. It also checks that every selection fits its row
 * of the scoring sheet.
 */
package bd.nexus.acmg.autofill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bd.dbentities.core.DataStore;
import bd.dbentities.core.LPath;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Sample;
import bd.nexus.RegionManager;
import bd.nexus.RegionTestFiles;
import bd.nexus.TestUserDirs;
import bd.nexus.acmg.AcmgInterpretation;
import bd.nexus.acmg.EvidenceCategoryConfig;
import bd.nexus.acmg.ScoringConfig;
import bd.nexus.acmg.ScoringConfigTest;
import bd.nexus.eventautomaticclassification.RegionListNameToValuedGenomeConverterImpl;
import bd.nexus.hpo.HpoTestFiles;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * HI gene SCN1A at chr1:1000-2000 (5'UTR at its start, 3'UTR at its end), TS gene at 5000-6000 and
 * a DGV loss at 1001-3000.
 */
public class AutoFillCalculatorTest {
    /**
     * Shared prefix of the ClinGen list names; each full name is this plus a list type.
     */
    private static final String CLINGEN = "ClinGen Dosage Sensitive Map ";

    /**
     * Writes a list for build t4 under a header of chrom, start, end and annotation; rows are
     * tab-separated in that order.
     */
    private static void regions(String name, String rows) {
        RegionTestFiles.writeRegions("t4", name, "chrom\tstart\tend\tannotation\n" + rows);
    }

    /** Each selection scores within its row of the sheet and excludes none of the others. */
    private static void checkAgainstSheet(AcmgInterpretation result, int sign) {
        Map<String, EvidenceCategoryConfig> rows = ScoringConfigTest.rows(sign);
        result.getEvidenceCategories().forEach((id, category) -> {
            EvidenceCategoryConfig row = rows.get(id);
            // A NaN bound makes both comparisons false, so a selected header row would fail here.
            assertTrue(id, category.getScore() >= row.getEffectiveMinScore() && category.getScore() <= row.getEffectiveMaxScore());
            // No selected id may be among the ids this row excludes.
            assertTrue(id, Collections.disjoint(row.getIncompatibleSelections(), result.getEvidenceCategories().keySet()));
        });
    }

    @Test
    public void lossAndGainEventsToInterpretations() throws Exception {
        OrganismInfo org = RegionTestFiles.organism("t4");
        regions(CLINGEN + "Haploinsufficiency Canonical Transcript", "chr1\t1000\t2000\tSCN1A\n");
        regions(CLINGEN + "Haploinsufficiency Gene Components", "chr1\t1000\t1100\tSCN1A-5UTR\nchr1\t1900\t2000\tSCN1A-3UTR\n");
        regions("RefSeq Genes", "chr1\t1000\t2000\tSCN1A\n");
        regions("RefSeq Coding Genes", "chr1\t1000\t2000\tSCN1A\n");
        regions("RefSeq Exons", "chr1\t1000\t1100\tSCN1A\n");
        regions(CLINGEN + "Triplosensitivity Pathogenic Genes", "chr1\t5000\t6000\tTSG\n");
        // These ClinGen lists are written with only a header and no rows.
        for (String empty : new String[] {"Haploinsufficiency Pathogenic Regions", "Haploinsufficiency Benign Regions",
                "Haploinsufficiency Benign Genes", "Triplosensitivity Pathogenic Regions", "Triplosensitivity Benign Regions",
                "Triplosensitivity Benign Genes"}) {
            regions(CLINGEN + empty, "");
        }
        regions("OMIM Morbid Phenotypes", "");
        // A DGV loss at 1001..3000 with 3 observed losses and no gains.
        TestUserDirs.writeResource("Organisms/Human/t4/DGV_variants.txt",
                "variantaccession\tchr\tstart\tend\tvarianttype\tobservedgains\tobservedlosses\nesv1\t1\t1001\t3000\tCNV\t0\t3\n");
        DataStore store = NexusUser.user().systemDataStore();
        // HP:0001250 is stored as the sample's only phenotype.
        store.update(LPath.toLPath("samples:acmg:" + Sample.PHENOTYPES()), "HP:0001250");
        AcmgAutoFillSapProvider sap = new AcmgAutoFillSapProvider(new Sample(store, "acmg"));
        // The ontology is preloaded before scoring, and SCN1A must then have a score.
        sap.preload(HpoTestFiles.load());
        assertTrue(sap.getSapScore("SCN1A").isPresent());
        // 10000 is the converter's wait in ms for each region list.
        RegionListNameToValuedGenomeConverterImpl lookup =
                new RegionListNameToValuedGenomeConverterImpl(RegionManager.getInstance(), org, 10000);

        // the loss holds the whole HI gene and reaches 0.8 reciprocal overlap with the DGV loss
        AcmgInterpretation loss = new AutoFillCalculator(new ScoringConfig(-1),
                new ProcessingInputDataManager(-1, new ChromosomeRegion(org, 0, 501, 3000), org, lookup, sap)).calculate();
        // The loss 501..3000 holds SCN1A at 1000..2000 whole. It shares 1001..3000 with the DGV
        // loss, which is 2000 of its 2500 bases, or 0.8.
        assertEquals(Set.of("1A", "2A", "3A", "4O"), loss.getEvidenceCategories().keySet());
        // 0.2 is the total of the four selected rows' scores.
        assertEquals(0.2, loss.getTotalScore(), 1e-9);
        checkAgainstSheet(loss, -1);

        // the gain has one breakpoint in the HI gene, a phenotype not specific to it, and no DGV gain
        AcmgInterpretation gain = new AutoFillCalculator(new ScoringConfig(1),
                new ProcessingInputDataManager(1, new ChromosomeRegion(org, 0, 1501, 5500), org, lookup, sap)).calculate();
        // The gain 1501..5500 starts inside SCN1A and ends inside the TSG row at 5000..6000; no 4O
        // row is selected.
        assertEquals(Set.of("1A", "2J", "3A"), gain.getEvidenceCategories().keySet());
        checkAgainstSheet(gain, 1);
    }
}
