/*
 * Turns the ANN INFO attribute into transcript consequences and HGVS.c strings on a position's
 * variants. establishHeader must run first: it checks the ANN header line and takes the field
 * names from its description into keys. parse then splits each record's attribute into annotation
 * entries and hands each to parseValues, which maps values to keys by position and updates the
 * matching variant's transcript.
 */
package bd.nexus.io.vcf;

import bd.dbentities.io.iae.gson.IAEPosition;
import bd.dbentities.io.iae.gson.IAETranscript;
import bd.dbentities.io.iae.gson.IAEVariant;

import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFHeader;
import htsjdk.variant.vcf.VCFHeaderLineCount;
import htsjdk.variant.vcf.VCFHeaderLineType;
import htsjdk.variant.vcf.VCFInfoHeaderLine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import legacy.bd.util.CompletionException;

class VcfInfoParserSnpEffAnn extends VcfInfoParser {

	private static final String INFO_ATTRIBUTE_ID = "ANN";

	/**
	 * Captures the quoted field list, names of letters, spaces, dots, slashes and underscores
	 * joined by " | ", for example 'Allele | Annotation | Feature_ID'.
	 */
	private static final Pattern HEADER_DESCRIPTION_PATTERN = Pattern.compile("Functional annotations: '([ ./_A-Za-z]+(?: \\| [ ./_A-Za-z]+)*)'");
	private static final Pattern HEADER_KEY_SEPARATOR_PATTERN = Pattern.compile(" \\| ");
	/**
	 * Each match is one run without commas plus an optional ", " after it; for "A|x, G|y" the
	 * groups are "A|x" and "G|y".
	 */
	private static final Pattern ATTRIBUTE_VALUES_PATTERN = Pattern.compile("([^,]+)(?:, )?");
	private static final Pattern ATTRIBUTE_VALUE_SEPARATOR_PATTERN = Pattern.compile("\\|");
	private static final Pattern ANNOTATION_SEPARATOR_PATTERN = Pattern.compile("&");

	private static final String ATTRIBUTE_VALUE_KEY_ERRORS = "ERRORS / WARNINGS / INFO";
	private static final String ATTRIBUTE_VALUE_KEY_ALLELE = "Allele";
	private static final String ATTRIBUTE_VALUE_KEY_FEATURE_TYPE = "Feature_Type";
	private static final String ATTRIBUTE_VALUE_KEY_FEATURE_ID = "Feature_ID";
	private static final String ATTRIBUTE_VALUE_KEY_ANNOTATION = "Annotation";
	private static final String ATTRIBUTE_VALUE_KEY_HGVSC = "HGVS.c";

	private static final String ATTRIBUTE_VALUE_ERROR_PREFIX = "ERROR";

	private static final String ATTRIBUTE_VALUE_FEATURE_TYPE_TRANSCRIPT = "transcript";

	/**
	 * Field names in header order; null until establishHeader succeeds, and parse refuses to run
	 * while it is null.
	 */
	private String[] keys = null;

	
	static boolean canParse(VCFHeader header) {
		boolean canParse = true;
		if (!header.hasInfoLine(INFO_ATTRIBUTE_ID)) {
			canParse = false;
		}
		return canParse;
	}
	

	@Override
	public Collection<String> getReservedIDs() {
		return Collections.singleton(INFO_ATTRIBUTE_ID);
	}

	
	@Override
	public void establishHeader(VCFHeader header) {
		if (!header.hasInfoLine(INFO_ATTRIBUTE_ID)) {
			throw new CompletionException("snpEff INFO parser: VCF file is missing (" + INFO_ATTRIBUTE_ID + ") header line");
		}
		VCFInfoHeaderLine line = header.getInfoHeaderLine(INFO_ATTRIBUTE_ID);
		// Unbounded count and String type are required, so a header declaring ANN any other way
		// fails here rather than during parsing.
		if (line.getCountType() != VCFHeaderLineCount.UNBOUNDED) {
			throw new CompletionException("snpEff INFO header: expected unbounded count type (" + line.getCountType() + ")");
		}
		if (line.getType() != VCFHeaderLineType.String) {
			throw new CompletionException("snpEff INFO header: expected string value type (" + line.getType() + ")");
		}
		String description = line.getDescription();
		Matcher m = HEADER_DESCRIPTION_PATTERN.matcher(description);
		if (!m.matches()) {
			throw new CompletionException("snpEff INFO header: unable to parse description (" + description + ")");
		}
		String joinedKeys = m.group(1);
		keys = HEADER_KEY_SEPARATOR_PATTERN.split(joinedKeys);
	}

	
	@Override
	public void parse(VariantContext vc, IAEPosition position) {
		// Guards the call order: parseValues indexes keys, so parsing before establishHeader would
		// fail without this check.
		if (keys == null) {
			throw new IllegalStateException("Must establish keys from VCF header before parsing values for variants");
		}
		String attribute = vc.getAttributeAsString(INFO_ATTRIBUTE_ID, null);
		if (attribute != null) {
			// A leading "[" is dropped so it is not taken as part of the first entry.
			if (attribute.startsWith("[")) {
				attribute = attribute.substring(1);
			}
			Matcher m = ATTRIBUTE_VALUES_PATTERN.matcher(attribute);
			int end = 0;
			// Requiring each match to start where the last ended stops at any gap; for "A|x,G|y"
			// the first match ends at 3 but the next starts at 4, so end stays 3 and the check
			// below throws. An empty attribute gives no match and passes, as end and length are
			// both 0.
			while (m.find() && m.start() == end) {
				parseValues(position, m.group(1));
				end = m.end();
			}
			// end is short of the input length when a match did not start where the previous one
			// ended, meaning part of the attribute was not consumed.
			if (end != attribute.length()) {
				String msg = "snpEff: unable to completely parse " + INFO_ATTRIBUTE_ID + " attribute (" + attribute + ")";
				throw new CompletionException(msg);
			}
		}
	}


	private void parseValues(IAEPosition position, String joinedValues) {
		// The -1 limit keeps trailing empty fields, so "A|x||" yields four values, not two, and
		// the count check matches the header exactly.
		String[] values = ATTRIBUTE_VALUE_SEPARATOR_PATTERN.split(joinedValues, -1);
		if (values.length != keys.length) {
			throw new CompletionException("snpEff: different number of keys than values (" + joinedValues + ")");
		}
		HashMap<String,String> map = new HashMap<>(keys.length);
		for (int i = 0; i < keys.length; i++) {
			// put returns the prior value, so a name listed twice in the header throws on the
			// first entry parsed.
			if (map.put(keys[i], values[i]) != null) {
				throw new CompletionException("snpEff: duplicate key (" + keys[i] + ")");
			}
		}

		String errors = map.get(ATTRIBUTE_VALUE_KEY_ERRORS);
		if (errors == null) {
			throw new CompletionException("snpEff: missing key/value (" + ATTRIBUTE_VALUE_KEY_ERRORS + ")");
		}
		// annotations flagged with an error are skipped
		if (!errors.contains(ATTRIBUTE_VALUE_ERROR_PREFIX)) {
			String allele = map.get(ATTRIBUTE_VALUE_KEY_ALLELE);
			if (allele == null) {
				throw new CompletionException("snpEff: missing key/value (" + ATTRIBUTE_VALUE_KEY_ALLELE + ")");
			}
			// An empty allele skips the entry; an allele with a space throws IllegalStateException
			// instead of the CompletionException used elsewhere.
			if (!allele.isEmpty()) {
				if (allele.contains(" ")) {
					throw new IllegalStateException("Unexpected allele (" + joinedValues + ")");
				}
				IAEVariant variant = getVariant(position, allele, false);
				
				String featureType = map.get(ATTRIBUTE_VALUE_KEY_FEATURE_TYPE);
				if (featureType == null) {
					throw new CompletionException("snpEff: missing key/value (" + ATTRIBUTE_VALUE_KEY_FEATURE_TYPE + ")");
				}
				String featureID = map.get(ATTRIBUTE_VALUE_KEY_FEATURE_ID);
				if (featureID == null) {
					throw new CompletionException("snpEff: missing key/value (" + ATTRIBUTE_VALUE_KEY_FEATURE_ID + ")");
				}
				// Only features of type transcript with a non-empty ID are stored; other feature
				// types are read but ignored.
				if ((featureType.equals(ATTRIBUTE_VALUE_FEATURE_TYPE_TRANSCRIPT)) && (!featureID.isEmpty())) {
					IAETranscript transcript = getOrCreateTranscript(variant, featureID);
					
					String annotation = map.get(ATTRIBUTE_VALUE_KEY_ANNOTATION);
					if (annotation == null) {
						throw new CompletionException("snpEff: missing key/value (" + ATTRIBUTE_VALUE_KEY_ANNOTATION + ")");
					}
					// "a&b" gives two consequences, which are appended, so several entries for one
					// transcript accumulate; the empty check keeps the lone "" that splitting an
					// empty string yields out of the list.
					String[] annotations = ANNOTATION_SEPARATOR_PATTERN.split(annotation);
					if (!annotation.isEmpty()) {
						if (!transcript.hasConsequence()) {
							transcript.setConsequence(new ArrayList<>());
						}
						transcript.getConsequence().addAll(Arrays.asList(annotations));
					}
					
					String hgvsc = map.get(ATTRIBUTE_VALUE_KEY_HGVSC);
					if (hgvsc == null) {
						throw new CompletionException("snpEff: missing key/value (" + ATTRIBUTE_VALUE_KEY_HGVSC + ")");
					}
					// Only a non-empty HGVS.c is stored, so an empty one leaves any earlier value
					// on the transcript.
					if (!hgvsc.isEmpty()) {
						transcript.setHgvsc(hgvsc);
					}
				}
			}
		}
	}
	
}
