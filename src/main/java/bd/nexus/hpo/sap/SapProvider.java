package bd.nexus.hpo.sap;

import java.util.Map;
import java.util.Optional;

/**
 * Interface that provides the abstracted implementation of SAP
 */

public interface SapProvider {


    /**
     * Phenotype ids mapped to an integer value.
     */
    Map<String, Integer> getPhenotypes();

    /**
     * Empty when there is no score for the given id.
     */
    Optional<Double> getSapScore(String phenotypeId);
}
