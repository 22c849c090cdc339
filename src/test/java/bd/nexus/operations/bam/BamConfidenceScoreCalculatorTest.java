/*
 * Checks the Poisson confidence score of BamConfidenceScoreCalculator. A calculator built directly
 * from depth 1.0 and molecule length 1000 is checked first, then one from createInstance, which
 * reads BAM stats and genders that put() writes into a DataStore. createInstance stays empty while
 * only the average depth is stored and gives a calculator once the molecule length is added.
 */
package bd.nexus.operations.bam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import bd.dbentities.core.DataStore;
import bd.dbentities.core.LPath;
import bd.domainentities.core.BAMData;
import bd.domainentities.core.Sample;
import bd.nexus.operations.CnTestOrganism;

import java.util.Arrays;

import legacy.bd.cgh.model.Gender;
import legacy.bd.cgh.model.OrganismInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import scala.collection.JavaConverters;

public class BamConfidenceScoreCalculatorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void put(DataStore store, String value, String... keys) {
        // The keys become an LPath over a Scala List, and the value is stored at that path.
        store.update(new LPath(JavaConverters.asScalaBuffer(Arrays.asList(keys)).toList()), value);
    }

    @Test
    public void poissonScoreOfLossAndGainDirectlyAndFromTheSamplesBamStats() throws Exception {
        OrganismInfo org = CnTestOrganism.create(tmp.newFolder());
        // depth 1 over 1000-base molecules: a 10000-base diploid event holds 10 fragments on average
        BamConfidenceScoreCalculator calculator = new BamConfidenceScoreCalculator(org, 1.0, 1000.0);
        calculator.setGender(Gender.Female);
        calculator.setControlGender(Gender.Female);
        // loss at half the copies: P(X <= 5), gain at 3 copies: P(X >= 15), X ~ Poisson(10)
        assertEquals(0.0670860, calculator.calculateConfidenceScore(-1, 0, 1, 10000, -1.0), 1e-6);
        // log2(1.5) is the ratio of 3 copies to 2, so the count must reach 15.
        assertEquals(0.0834585, calculator.calculateConfidenceScore(1, 0, 1, 10000, Math.log(1.5) / Math.log(2)), 1e-6);

        DataStore store = new DataStore(tmp.newFolder());
        Sample sample = new Sample(store, "s1");
        put(store, "1.0", "samples", "s1", "dna", "bam", "processing_stats", BAMData.AVG_COVERAGE_DEPTH());
        // Only the average depth is stored, so no calculator is created.
        assertFalse(BamConfidenceScoreCalculator.createInstance(org, sample).isPresent());
        put(store, "1000", "samples", "s1", "dna", "bam", "processing_stats", BAMData.AVG_MOLECULE_LENGTH());
        // Both genders are Male, so chrX outside the PAR has one copy in sample and control.
        put(store, "Male", "samples", "s1", "gender");
        put(store, "Male", "samples", "s1", "control_gender");
        // male chrX outside the PAR: one copy in sample and control, so X ~ Poisson(5) and P(X <= 5)
        assertEquals(0.6159607, BamConfidenceScoreCalculator.createInstance(org, sample).get()
                .calculateConfidenceScore(-1, 2, 5000001, 5010000, 0.0), 1e-6);
    }
}
