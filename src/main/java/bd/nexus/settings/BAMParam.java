package bd.nexus.settings;

import bd.dbentities.core.ResourceStore$;

/**
 * Resource store folders of the BAM processing resources of an organism build.
 */
public class BAMParam {

    /** Organisms/species/build/BafSnps: SNP lists for BAF from BAM. */
    public static String bafSnpPath(String species, String build) {
        return String.join("/", ResourceStore$.MODULE$.ORGANISMS_DIR(), species, build, "BafSnps");
    }

    /** Organisms/species/build/OgmBafClusters: cluster files for BAF from OGM BAM. */
    public static String ogmBafClusterPath(String species, String build) {
        return String.join("/", ResourceStore$.MODULE$.ORGANISMS_DIR(), species, build, "OgmBafClusters");
    }
}
