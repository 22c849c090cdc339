/*
 * Checks the grouped and independent gene significance calculators, and the event calculator, on
 * the made ontology loaded by HpoTestFiles. A calculator is built on the accessor, given a map of
 * phenotype id to expressivity, and then asked for p values per gene; debug caching must be
 * switched on before the calculation for the debug writers to dump rows afterwards. The expected
 * values are hypergeometric tails worked out by hand from the counts given in the comments.
 */
package bd.nexus.hpo.sap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

import bd.nexus.hpo.HPOAccessor;
import bd.nexus.hpo.HpoTestFiles;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;

/**
 * On the made ontology N = 5 terms under the root. Seizure with expressivity 2 weighs itself and
 * its ancestors twice.
 */
public class GeneSignificanceTest {
    /**
     * Writes the debug rows to a temporary CSV that is removed at JVM exit and returns its text,
     * so the tests can look for whole rows by substring.
     */
    private static String dump(GeneSignificanceCalcDebug debug) throws Exception {
        File f = File.createTempFile("sap", ".csv");
        f.deleteOnExit();
        debug.writeCalculationResults(f);
        return Files.readString(f.toPath());
    }

    @Test
    public void groupedGeneAndEventSignificance() throws Exception {
        HPOAccessor acc = HpoTestFiles.load();
        GroupedPhenotypeGeneSigCalculator calc = new GroupedPhenotypeGeneSigCalculator(acc);
        // Enabled before calcAllGenes, because the debug writers below dump the values kept during
        // that run.
        calc.setCacheDebugValues(true);
        calc.updateSamplePhenotypeExpressivity(Map.of("HP:0001250", 2, "HP:0001249", 0));
        // N = 5+3, n = 6; SCN1A: B = 7, b = 6; MECP2: B = 5, b = 4
        Map<String, Double> p = calc.calcAllGenes();
        // With N = 8, n = 6, B = 7, b = 6, the upper tail P(X >= 6) is C(7,6)C(1,0)/C(8,6) = 7/28
        // = 0.25.
        assertEquals(0.25, p.get("SCN1A"), 1e-9);
        // P(X >= 4) for B = 5: (C(5,4)C(3,2) + C(5,5)C(3,1))/C(8,6) = (15 + 3)/28.
        assertEquals(18.0 / 28, p.get("MECP2"), 1e-9);
        // getHyperGeoValue is the point probability P(X = 4) = C(5,4)C(3,2)/28 = 15/28, the first
        // term of the tail above.
        assertEquals(15.0 / 28, calc.getHyperGeoValue("MECP2"), 1e-9);
        // A debug row starts with the gene, its p value and its hypergeometric value, each as
        // Double.toString writes it.
        assertTrue(dump(new GroupedPhenotypeGeneSigCalcDebug(calc)).contains("MECP2," + p.get("MECP2") + "," + calc.getHyperGeoValue("MECP2") + ",5,2"));

        GroupedPhenotypeEventSigCalculator event = new GroupedPhenotypeEventSigCalculator(acc);
        event.updateSamplePhenotypeExpressivity(Map.of("HP:0001250", 2));
        ValuedRegionListBuilder<String> genes = ValuedRegionLists.create(10);
        // Two overlapping regions that carry the same gene name.
        genes.add(ValuedRegions.create(null, 0, 100, 200, "SCN1A"));
        genes.add(ValuedRegions.create(null, 0, 150, 250, "SCN1A"));
        // The event gets SCN1A's gene value 0.25, so the gene counts once although two regions
        // name it.
        assertEquals(0.25, event.getEventSignificance(genes.extract()), 1e-9);
    }

    @Test
    public void independentGeneSignificance() throws Exception {
        IndependentPhenotypeGeneSigCalculator calc = new IndependentPhenotypeGeneSigCalculator(HpoTestFiles.load());
        calc.setCacheDebugValues(true);
        // an id unknown to the ontology is left out
        calc.updateSamplePhenotypeExpressivity(Map.of("HP:0001250", 2, "HP:9999999", 1));
        // N = 5, Seizure subtree n = 2; SCN1A: B = 4, b = 2, p = 0.6 squared
        Map<String, Double> p = calc.calcAllGenes();
        assertEquals(0.36, p.get("SCN1A"), 1e-9);
        // MECP2 has no term in the Seizure subtree, so b = 0 and the upper tail P(X >= 0) is 1.
        assertEquals(1.0, p.get("MECP2"), 1e-9);
        String dump = dump(new IndependentPhenotypeGeneSigCalcDebug(calc));
        assertTrue(dump.contains("HP:0001250 Seizure,2,2,"));
        assertTrue(dump.contains("SCN1A," + p.get("SCN1A") + "," + calc.getHyperGeoValue("SCN1A") + ",HP:0001250:2 ,4,"));
    }
}
