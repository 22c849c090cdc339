/*
 * Holds the data file names and a sex-chromosome flag shared by the classes of this package and
 * their subclasses.
 */
package bd.nexus.io.affycel;

public class CelCommons {

	/**
	 * Bare file names with no directory part.
	 */
	protected static final String PROFILE_TAG = "profile.dat";
	protected static final String CDF_TAG = "probeset_definitions.dat";
	protected static final String PROBE_EFFECTS_TAG = "probe_effects.dat";
	protected static final String REGIONS_TAG = "chromosome_regions.dat";
	protected static final String FLAGGED_REGIONS_TAG = "flagged_chromosome_regions.dat";
	protected static final String PROBESET_INTENSITIES_TAG = "probeset_intensities.dat";
	protected static final String B_ALLELE_CLUSTERS_TAG = "b_allele_freq_clusters.dat";

	protected static final boolean EXCLUDE_SEX_CHROMOSOMES = true;

}
