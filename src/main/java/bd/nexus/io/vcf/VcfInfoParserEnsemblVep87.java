/*
 * Handles headers whose version number lies within the bounds 87 and 89 passed to the parent
 * check, where ExAC frequencies use keys ending in _AF. It runs the parent's population frequency
 * parsing first, then sets every ExAC frequency from these keys through the parent's two-argument
 * parsePafValue.
 */
package bd.nexus.io.vcf;

import bd.dbentities.io.iae.gson.IAEVariant;

import htsjdk.variant.vcf.VCFHeader;

import java.util.HashMap;

class VcfInfoParserEnsemblVep87 extends VcfInfoParserEnsemblVep {

	private static final int MINIMUM_VERSION_NUMBER = 87;
	private static final int MAXIMUM_VERSION_NUMBER = 89;
	
	private static final String EXAC_MAF = "ExAC_AF";
	private static final String EXAC_AFR_KEY = "ExAC_AFR_AF";
	private static final String EXAC_AMR_KEY = "ExAC_AMR_AF";
	private static final String EXAC_EAS_KEY = "ExAC_EAS_AF";
	private static final String EXAC_FIN_KEY = "ExAC_FIN_AF";
	private static final String EXAC_NFE_KEY = "ExAC_NFE_AF";
	private static final String EXAC_OTH_KEY = "ExAC_OTH_AF";
	private static final String EXAC_SAS_KEY = "ExAC_SAS_AF";

	static boolean canParse(VCFHeader header) {
		return canParse(header, MINIMUM_VERSION_NUMBER, MAXIMUM_VERSION_NUMBER);
	}
	
    @Override
    void parsePopulationAlleleFrequencies(HashMap<String,String> map, IAEVariant variant, String allele) {

    	// Must run first: the ExAC setters below come after it, so their values replace any ExAC
    	// values this call stored.
    	super.parsePopulationAlleleFrequencies(map, variant, allele);
		variant.getExac().setAllAf(parsePafValue(map.get(EXAC_MAF), EXAC_MAF));
		variant.getExac().setAfrAf(parsePafValue(map.get(EXAC_AFR_KEY), EXAC_AFR_KEY));
		variant.getExac().setAmrAf(parsePafValue(map.get(EXAC_AMR_KEY), EXAC_AMR_KEY));
		variant.getExac().setEasAf(parsePafValue(map.get(EXAC_EAS_KEY), EXAC_EAS_KEY));
		variant.getExac().setFinAf(parsePafValue(map.get(EXAC_FIN_KEY), EXAC_FIN_KEY));
		variant.getExac().setNfeAf(parsePafValue(map.get(EXAC_NFE_KEY), EXAC_NFE_KEY));
		variant.getExac().setOthAf(parsePafValue(map.get(EXAC_OTH_KEY), EXAC_OTH_KEY));
		variant.getExac().setSasAf(parsePafValue(map.get(EXAC_SAS_KEY), EXAC_SAS_KEY));

    }	
	
}
