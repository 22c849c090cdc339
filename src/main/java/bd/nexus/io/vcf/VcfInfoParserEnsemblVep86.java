/*
 * Reads population allele frequencies for one allele from a map of annotation fields and stores
 * them on a variant. canParse hands the accepted version ids v85 and v86 to the parent check. GMAF
 * is matched against a strict pattern, and each 1000 Genomes and ExAC field goes through one
 * lookup over allele:frequency entries. Every key must exist in the map even when its value is
 * empty: a missing key or a malformed entry throws a CompletionException.
 */
package bd.nexus.io.vcf;

import bd.dbentities.io.iae.gson.IAEVariant;

import htsjdk.variant.vcf.VCFHeader;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import legacy.bd.util.ArrayIterator;
import legacy.bd.util.CompletionException;

class VcfInfoParserEnsemblVep86 extends VcfInfoParserEnsemblVep {

	private static final String[] ACCEPTED_VERSION_IDS = {"v85","v86"};
	
	/**
	 * Group 1 is the allele, a dash or uppercase letters, and group 2 is one digit, a dot and more
	 * digits, so "A:0.1234" matches but "A:1" or "a:0.5" fails.
	 */
	private static final Pattern GMAF_PATTERN = Pattern.compile("(-|[A-Z]+):(\\d\\.\\d+)");
	
	private static final String ATTRIBUTE_VALUE_KEY_GMAF = "GMAF";
	private static final String ONE_KG_AFR_KEY = "AFR_MAF";
	private static final String ONE_KG_AMR_KEY = "AMR_MAF";
	private static final String ONE_KG_EAS_KEY = "EAS_MAF";
	private static final String ONE_KG_EUR_KEY = "EUR_MAF";
	private static final String ONE_KG_SAS_KEY = "SAS_MAF";
	private static final String EXAC_MAF = "ExAC_MAF";
	private static final String EXAC_AFR_KEY = "ExAC_AFR_MAF";
	private static final String EXAC_AMR_KEY = "ExAC_AMR_MAF";
	private static final String EXAC_EAS_KEY = "ExAC_EAS_MAF";
	private static final String EXAC_FIN_KEY = "ExAC_FIN_MAF";
	private static final String EXAC_NFE_KEY = "ExAC_NFE_MAF";
	private static final String EXAC_OTH_KEY = "ExAC_OTH_MAF";
	private static final String EXAC_SAS_KEY = "ExAC_SAS_MAF";

	
	static boolean canParse(VCFHeader header) {
		return canParse(header, ACCEPTED_VERSION_IDS);
	}
	
	
    @Override
    void parsePopulationAlleleFrequencies(HashMap<String,String> map, IAEVariant variant, String allele) {

		String gmaf = map.get(ATTRIBUTE_VALUE_KEY_GMAF);
		if (gmaf == null) {
			throw new CompletionException("EnsemblVEP: missing key/value (GMAF)");
		}
		if (!gmaf.isEmpty()) {
			String[] gmafEntries = MULTIPLE_VALUE_SEPARATOR.split(gmaf);
			// Every entry is checked against the pattern, even after the allele is found, and when
			// several entries carry the allele the last one wins.
			for (String gmafEntry : gmafEntries) {
				Matcher m = GMAF_PATTERN.matcher(gmafEntry);
				if (!m.matches()) {
					throw new CompletionException("EnsemblVEP: unexpected GMAF format (" + gmafEntry + ")");
				}
				String gmafAllele = m.group(1);
				String gmafValue = m.group(2);
				if (gmafAllele.equals(allele)) {
					variant.setGmafAllele(gmafAllele);
					variant.setGmaf(Double.valueOf(gmafValue));
				}
			}
		}
		
		// These lines always run, so each field gets the parsed frequency or null; any missing key
		// throws from parsePafValue.
		variant.getOneKg().setAfrAf(parsePafValue(map.get(ONE_KG_AFR_KEY), ONE_KG_AFR_KEY, allele));
		variant.getOneKg().setAmrAf(parsePafValue(map.get(ONE_KG_AMR_KEY), ONE_KG_AMR_KEY, allele));
		variant.getOneKg().setEasAf(parsePafValue(map.get(ONE_KG_EAS_KEY), ONE_KG_EAS_KEY, allele));
		variant.getOneKg().setEurAf(parsePafValue(map.get(ONE_KG_EUR_KEY), ONE_KG_EUR_KEY, allele));
		variant.getOneKg().setSasAf(parsePafValue(map.get(ONE_KG_SAS_KEY), ONE_KG_SAS_KEY, allele));
		variant.getExac().setAllAf(parsePafValue(map.get(EXAC_MAF), EXAC_MAF, allele));
		variant.getExac().setAfrAf(parsePafValue(map.get(EXAC_AFR_KEY), EXAC_AFR_KEY, allele));
		variant.getExac().setAmrAf(parsePafValue(map.get(EXAC_AMR_KEY), EXAC_AMR_KEY, allele));
		variant.getExac().setEasAf(parsePafValue(map.get(EXAC_EAS_KEY), EXAC_EAS_KEY, allele));
		variant.getExac().setFinAf(parsePafValue(map.get(EXAC_FIN_KEY), EXAC_FIN_KEY, allele));
		variant.getExac().setNfeAf(parsePafValue(map.get(EXAC_NFE_KEY), EXAC_NFE_KEY, allele));
		variant.getExac().setOthAf(parsePafValue(map.get(EXAC_OTH_KEY), EXAC_OTH_KEY, allele));
		variant.getExac().setSasAf(parsePafValue(map.get(EXAC_SAS_KEY), EXAC_SAS_KEY, allele));

    }
	

    /**
     * Returns the frequency of the first entry whose allele equals the given one, or null when the
     * value is empty or nothing matches. Each entry is split on ':' and must have exactly two
     * parts, but scanning stops at the first match, so later entries are not checked. For entries
     * "A:0.1" then "G:0.2" and allele "G", the first is skipped and 0.2 is returned.
     */
    private Double parsePafValue(String value, String key, String allele) {
    	if (value == null) {
    		throw new CompletionException("EnsemblVEP: missing key/value (" + key + ")");
    	}
    	Double result = null;
		if (!value.isEmpty()) {
			ArrayIterator<String> iterator = new ArrayIterator<>(MULTIPLE_VALUE_SEPARATOR.split(value));
			while (iterator.hasNext() && result == null) {
				String entry = iterator.next();
				String[] entryValues = entry.split(":");
				if (entryValues.length != 2) {
					throw new CompletionException("EnsemblVEP: unexpected format (" + entry + ")");
				} else if (entryValues[0].equals(allele)) {
					result = Double.valueOf(entryValues[1]);
				}
			}
		}
		return result;
    }
	
	
}
