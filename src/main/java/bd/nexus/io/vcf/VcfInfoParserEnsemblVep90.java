/*
 * Handles headers from version 90 upward, with the upper bound given as the largest int, and adds
 * gnomAD frequencies to what the parent parses. After the parent's parsing, each of the nine
 * gnomAD keys is read from the field map, converted by the parent's two-argument parsePafValue and
 * stored on the variant's gnomAD record.
 */
package bd.nexus.io.vcf;

import bd.dbentities.io.iae.gson.IAEVariant;

import htsjdk.variant.vcf.VCFHeader;

import java.util.HashMap;

class VcfInfoParserEnsemblVep90 extends VcfInfoParserEnsemblVep {

	private static final int MINIMUM_VERSION_NUMBER = 90;
	private static final int MAXIMUM_VERSION_NUMBER = Integer.MAX_VALUE;

	/**
	 * All-population gnomAD frequency; the other keys put a population code before _AF.
	 */
	private static final String GNOMAD_MAF = "gnomAD_AF";
	private static final String GNOMAD_AFR_KEY = "gnomAD_AFR_AF";
	private static final String GNOMAD_AMR_KEY = "gnomAD_AMR_AF";
	private static final String GNOMAD_ASJ_KEY = "gnomAD_ASJ_AF";
	private static final String GNOMAD_EAS_KEY = "gnomAD_EAS_AF";
	private static final String GNOMAD_FIN_KEY = "gnomAD_FIN_AF";
	private static final String GNOMAD_NFE_KEY = "gnomAD_NFE_AF";
	private static final String GNOMAD_OTH_KEY = "gnomAD_OTH_AF";
	private static final String GNOMAD_SAS_KEY = "gnomAD_SAS_AF";

	static boolean canParse(VCFHeader header) {
		return canParse(header, MINIMUM_VERSION_NUMBER, MAXIMUM_VERSION_NUMBER);
	}
	
    @Override
    void parsePopulationAlleleFrequencies(HashMap<String,String> map, IAEVariant variant, String allele) {
    	// Runs before the gnomAD fields, so a failure here stops parsing before any gnomAD value
    	// is stored.
    	super.parsePopulationAlleleFrequencies(map, variant, allele);
    	variant.getGnomad().setAllAf(parsePafValue(map.get(GNOMAD_MAF), GNOMAD_MAF));
		variant.getGnomad().setAfrAf(parsePafValue(map.get(GNOMAD_AFR_KEY), GNOMAD_AFR_KEY));
		variant.getGnomad().setAmrAf(parsePafValue(map.get(GNOMAD_AMR_KEY), GNOMAD_AMR_KEY));
		variant.getGnomad().setAsjAf(parsePafValue(map.get(GNOMAD_ASJ_KEY), GNOMAD_ASJ_KEY));
		variant.getGnomad().setEasAf(parsePafValue(map.get(GNOMAD_EAS_KEY), GNOMAD_EAS_KEY));
		variant.getGnomad().setFinAf(parsePafValue(map.get(GNOMAD_FIN_KEY), GNOMAD_FIN_KEY));
		variant.getGnomad().setNfeAf(parsePafValue(map.get(GNOMAD_NFE_KEY), GNOMAD_NFE_KEY));
		variant.getGnomad().setOthAf(parsePafValue(map.get(GNOMAD_OTH_KEY), GNOMAD_OTH_KEY));
		variant.getGnomad().setSasAf(parsePafValue(map.get(GNOMAD_SAS_KEY), GNOMAD_SAS_KEY));
    }	
	
}
