package bd.nexus.acmg.autofill;

import bd.domainentities.core.Sample;
import bd.nexus.hpo.HPO;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.hpo.sap.GroupedPhenotypeGeneSigCalculator;
import bd.nexus.hpo.sap.SapProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Provides the {@link SapProvider} interface to the ACMG Calculator. The gene SAP scores are
 * loaded via {@link #preload(HPOAccessor)}.
 *
 */
public class AcmgAutoFillSapProvider implements SapProvider {

  private final Map<String, Integer> phenotypeExpressivity;
  private final Map<String, Double> geneSapScores;

  /**
   * Create a new data provider instance.
   *
   * @param sample Source of the patient's phenotypes and expressivity for the calculator instance.
   */
  public AcmgAutoFillSapProvider(Sample sample) {
    // The phenotype set is taken once, when the provider is built; later changes to the sample are
    // not seen.
    this.phenotypeExpressivity = expressivityMapFromSample(sample);
    this.geneSapScores = new HashMap<>();
  }

  /**
   * Load the data the provider is intended to provide from a source {@link HPOAccessor}.
   *
   * @param hpo Source for the data.
   */
  public void preload(HPOAccessor hpo) {
    var phenotypeCalculator = new GroupedPhenotypeGeneSigCalculator(hpo);
    phenotypeCalculator.updateSamplePhenotypeExpressivity(phenotypeExpressivity);

    // Clearing first means a second preload replaces the scores completely rather than merging old
    // and new.
    geneSapScores.clear();
    geneSapScores.putAll(phenotypeCalculator.calcAllGenes());
  }

  private static Map<String, Integer> expressivityMapFromSample(Sample sample) {
    String phenoFactor = sample.factorValue(Sample.PHENOTYPES());
    Map<String, Integer> phenotypeExpressivity = new HashMap<>();
    Set<String> phenoIds = HPO.deserializePhenotypeIds(phenoFactor);
    for (String id : phenoIds) {
      // Every phenotype id in the sample's factor gets an entry, with the expressivity the sample
      // reports for it.
      phenotypeExpressivity.put(id, sample.getPhenotypeExpressivity(id));
    }
    return phenotypeExpressivity;
  }

  @Override
  public Map<String, Integer> getPhenotypes() {
    // Returns the internal mutable map, not a copy.
    return phenotypeExpressivity;
  }

  @Override
  public Optional<Double> getSapScore(String gene) {
    // Before preload runs, or for a gene without a score, this gives an empty Optional.
    return Optional.ofNullable(geneSapScores.get(gene));
  }
}
