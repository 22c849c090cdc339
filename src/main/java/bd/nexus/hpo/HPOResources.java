/*
 * Locates per-organism resource files in a ResourceStore, under the store's organisms directory
 * joined with the organism name. The existence check lists the file names in that directory. The
 * two retrieve methods build the full path and return an input stream, throwing IOException when
 * the store returns nothing for that path.
 */
package bd.nexus.hpo;

import bd.common.io.Outputable;
import bd.dbentities.core.ResourceStore;
import bd.dbentities.core.ResourceStore$;

import java.io.IOException;
import java.io.InputStream;

import scala.Option;

public final class HPOResources {
    // Files
    static final String GENES_TO_PHENOTYPES_FILENAME = "ALL_SOURCES_ALL_FREQUENCIES_genes_to_phenotype.txt";
    static final String HP_OWL_FILENAME = "hp.owl";


    public static boolean genesToPhenoTypeFileExists(ResourceStore resourceStore, String organism) {
        return resourceStore.getFileNames(ResourceStore$.MODULE$.ORGANISMS_DIR() + "/" + organism).contains(GENES_TO_PHENOTYPES_FILENAME);
    }

    public static InputStream retrieveGenesToPhenotypeFile(ResourceStore resourceStore, String organism) throws IOException {
        return retrieveHPOResource(resourceStore, organism, GENES_TO_PHENOTYPES_FILENAME);
    }

    public static InputStream retrieveHPOOWLFile(ResourceStore resourceStore, String organism) throws IOException {
        return retrieveHPOResource(resourceStore, organism, HP_OWL_FILENAME);
    }

    private static InputStream retrieveHPOResource(ResourceStore resourceStore, String organism, String filename) throws IOException {
        // ResourceStore$.MODULE$ is the Scala singleton that holds ORGANISMS_DIR, and stream
        // returns a Scala Option; an empty Option falls through to the IOException below.
        Option<Outputable> outputableOption = resourceStore.stream(ResourceStore$.MODULE$.ORGANISMS_DIR() + "/" + organism + "/" + filename);
        if(outputableOption.isDefined()) {
            return outputableOption.get().toStreamable().inputStream();
        }
        throw new IOException("File " + filename + " not found.");
    }
}
