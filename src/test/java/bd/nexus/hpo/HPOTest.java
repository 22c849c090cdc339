/*
 * Tests the HPO accessor built from the made Human release that HpoTestFiles writes into the
 * user's resource store, the static parsing helpers of HPO, and resource lookup by organism. Each
 * loading test calls HpoTestFiles.load, which writes the OWL file and the gene table and loads
 * them with loadBlocking, so the tests do not depend on one another's order. Phenotype collections
 * are compared through ids, so assertions look only at term ids.
 */
package bd.nexus.hpo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

import bd.dbentities.core.ResourceStore;
import bd.domainentities.core.NexusUser;

public class HPOTest {
    /**
     * Maps phenotypes to their ids in iteration order, so a List comparison also checks the order
     * the accessor returns.
     */
    private static List<String> ids(java.util.Collection<Phenotype> ps) {
        return ps.stream().map(Phenotype::getId).collect(Collectors.toList());
    }

    @Test
    public void loadsOntologyAndGeneTableFromResourceStore() throws Exception {
        HPOAccessorImpl acc = HpoTestFiles.load();
        assertEquals("2024-01-01", acc.getOntologyRelease());
        // Six is the number of rows in HpoTestFiles.TERMS, the root All included.
        assertEquals(6, acc.getAll().size());
        Phenotype febrile = acc.get("HP:0002373");
        assertEquals("Febrile seizures", febrile.getLabel());
        assertTrue(acc.get("HP:0000118").isAssignableFrom(febrile));
        // The order of forGene is not asserted, so both sides become sets; SCN1A has two rows in
        // the gene table.
        assertEquals(Set.of("HP:0001250", "HP:0002373"), Set.copyOf(ids(acc.forGene("SCN1A"))));
        assertEquals(Set.of("SCN1A", "MECP2"), acc.getAllGenes());
        // the root keeps only the Phenotypic abnormality subtree
        assertEquals(List.of("HP:0000118"), ids(acc.getRoot().getSubtypes()));
        assertEquals(List.of("HP:0001250", "HP:0002373"), ids(acc.search("seiz")));
    }

    @Test
    public void exactHitsRankAbovePartialHits() throws Exception {
        HPOAccessorImpl acc = HpoTestFiles.load();
        // ascending score: Seizure (exact) must come last, Febrile seizures (partial) before it
        assertEquals(List.of("HP:0002373", "HP:0001250"), ids(acc.search(HPO.tokenize("seizure"))));
    }

    @Test
    public void phenotypeFactorFormats() {
        // "HP:1|3" gives 3, while "HP:2|x" with a non-numeric factor and bare "HP:3" both give 1;
        // the space after the first comma does not end up in the id.
        assertEquals(Map.of("HP:1", 3, "HP:2", 1, "HP:3", 1), HPO.parsePhenotypeExpressivityFactor("HP:1|3, HP:2|x,HP:3"));
        assertTrue(HPO.deserializePhenotypeIds(null).isEmpty());
    }

    @Test
    public void missingResource() throws Exception {
        HpoTestFiles.write();
        ResourceStore store = NexusUser.user().resourceStore();
        // Only the Organisms/Human folder is written, so a Mouse lookup finds nothing.
        assertTrue(HPOResources.genesToPhenoTypeFileExists(store, "Human"));
        assertFalse(HPOResources.genesToPhenoTypeFileExists(store, "Mouse"));
        // The exception message names just the missing file, not the organism.
        IOException e = assertThrows(IOException.class, () -> HPOResources.retrieveHPOOWLFile(store, "Mouse"));
        assertEquals("File hp.owl not found.", e.getMessage());
    }
}
