/*
 * Reads the Ensembl VEP consequence annotations stored in a VCF record's CSQ INFO attribute and
 * copies them onto the variants of an IAEPosition. The static canParse overloads check the VEP
 * version named in the header, establishHeader learns the pipe-separated field order from the CSQ
 * description and builds a regex for splitting entries, and parse then uses that per-instance
 * state for each record. Every entry is turned into a key/value map that feeds allele frequencies,
 * dbSNP and COSMIC IDs, and transcript or regulatory-region annotations onto the variant for that
 * entry's allele. establishHeader must run before parse, which throws IllegalStateException
 * otherwise.
 */
package bd.nexus.io.vcf;

import bd.common.util.StringUtil;
import bd.dbentities.io.iae.gson.IAECosmic;
import bd.dbentities.io.iae.gson.IAEPosition;
import bd.dbentities.io.iae.gson.IAERegulatoryRegion;
import bd.dbentities.io.iae.gson.IAETranscript;
import bd.dbentities.io.iae.gson.IAEVariant;

import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFHeader;
import htsjdk.variant.vcf.VCFHeaderLine;
import htsjdk.variant.vcf.VCFHeaderLineCount;
import htsjdk.variant.vcf.VCFHeaderLineType;
import htsjdk.variant.vcf.VCFInfoHeaderLine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import legacy.bd.util.CompletionException;

abstract class VcfInfoParserEnsemblVep extends VcfInfoParser {
    /**
     * Must match the whole INFO description; group 1 captures the field names joined by pipes, for
     * example "Allele|Consequence|Feature".
     */
    private static final Pattern HEADER_DESCRIPTION_PATTERN = Pattern.compile("Consequence annotations from Ensembl VEP\\. Format: ([_A-Za-z0-9]+(?:\\|[_A-Za-z0-9]+)*)");
    /**
     * Used with matches(), so the whole version token must be "v" plus digits; "v104" gives 104,
     * while "104" or "v104b" is rejected.
     */
    private static final Pattern ACCEPTED_VERSION_ID = Pattern.compile("v(\\d+)");
    /**
     * Keys and values share the literal pipe separator, so a value containing a pipe would shift
     * every later field and fail the count check in parseValues.
     */
    private static final Pattern KEY_SEPARATOR_PATTERN = Pattern.compile("\\|");
    private static final Pattern VALUE_SEPARATOR_PATTERN = Pattern.compile("\\|");
    
    private static final String KEY_ALLELE = "Allele";
    private static final String KEY_FEATURE_TYPE = "Feature_type";
    private static final String KEY_TRANSCRIPT_ID = "Feature";
    private static final String KEY_BIOTYPE = "BIOTYPE";
    private static final String KEY_CONSEQUENCE = "Consequence";
    private static final String KEY_SYMBOL = "SYMBOL";
    private static final String KEY_EXON = "EXON";
    private static final String KEY_HGVSC = "HGVSc";
    private static final String KEY_HGVSP = "HGVSp";
    private static final String KEY_CDNA_POSITION = "cDNA_position";
    private static final String KEY_CDS_POSITION = "CDS_position";
    private static final String KEY_PROTEIN_POSITION = "Protein_position";
    private static final String KEY_AMINO_ACIDS = "Amino_acids";
    private static final String KEY_CODONS = "Codons";
    private static final String KEY_EXISTING_VARIATION = "Existing_variation";
    private static final String KEY_CANONICAL = "CANONICAL";
    private static final String KEY_ENSP = "ENSP";
    private static final String KEY_SIFT = "SIFT";
    private static final String KEY_POLYPHEN = "PolyPhen";
    
    private static final String VAL_FEAT_TYPE_TRANSCRIPT = "Transcript";
    private static final String VAL_FEAT_TYPE_REGULATORY = "RegulatoryFeature";
    private static final String VAL_FEAT_TYPE_MOTIF = "MotifFeature";
    
    /**
     * Accepts "deleterious(0.01)" as prediction "deleterious" and score "0.01"; the prediction
     * allows only lowercase letters and underscores.
     */
    private static final Pattern PREDICTION_SCORE_PATTERN = Pattern.compile("([_a-z]+)\\(([-.0-9]+)\\)");
    private static final Pattern DBSNP_ID_PATTERN = Pattern.compile("rs\\d+");
    private static final Pattern COSMIC_ID_PATTERN = Pattern.compile("COS[A-Z]\\d+");
    
    /**
     * Keys whose absence only triggers an INFO log in establishHeader; their lookups later return
     * null and the matching transcript fields are left unset.
     */
    private static final String[] WARN_IF_MISSING_KEYS = new String[] {
        KEY_SYMBOL,
        KEY_EXON,
        KEY_HGVSC,
        KEY_HGVSP,
        KEY_CDNA_POSITION,
        KEY_CDS_POSITION,
        KEY_PROTEIN_POSITION,
        KEY_AMINO_ACIDS,
        KEY_CODONS,
        KEY_CANONICAL,
        KEY_ENSP,
        KEY_SIFT,
        KEY_POLYPHEN,
    };
    
    /**
     * INFO ID that holds the VEP annotation entries and the only ID this parser reserves.
     */
    private static final String INFO_ATTRIBUTE_ID = "CSQ";
    private static final String VEP_HEADER_LINE_ID = "VEP";
    
    /**
     * Splits the "&"-joined sub-values found inside a single field, such as several consequences
     * or existing variation IDs.
     */
    static final Pattern MULTIPLE_VALUE_SEPARATOR = Pattern.compile("&");

    /**
     * AF and the five population keys below are not in the warn list: if the header lacks any of
     * them, every parsed entry throws CompletionException.
     */
    private static final String ATTRIBUTE_VALUE_KEY_GMAF = "AF";
    private static final String ONE_KG_AFR_KEY = "AFR_AF";
    private static final String ONE_KG_AMR_KEY = "AMR_AF";
    private static final String ONE_KG_EAS_KEY = "EAS_AF";
    private static final String ONE_KG_EUR_KEY = "EUR_AF";
    private static final String ONE_KG_SAS_KEY = "SAS_AF";

    /**
     * Field names in CSQ order, set by establishHeader; index i of a split entry belongs to
     * keys[i].
     */
    private String[] keys = null;
    /**
     * Built from the key count in establishHeader; parse uses it to cut a CSQ value into whole
     * entries.
     */
    private Pattern attributeValuesPattern = null;

    /**
     * Returns false when the header has no CSQ INFO line, but throws when CSQ is present and the
     * VEP version line or its value is missing. The version must equal one of the listed IDs
     * exactly, after trimming and quote handling.
     */
    static boolean canParse(VCFHeader header, String[] acceptedVersionIDs) {
        boolean canParse = true;
        if (header.hasInfoLine(INFO_ATTRIBUTE_ID)) {
            VCFHeaderLine vepHeaderLine = header.getOtherHeaderLine(VEP_HEADER_LINE_ID);
            if (vepHeaderLine == null) {
                throw new CompletionException("EnsemblVEP INFO parser: missing VEP header line: unable to determine version");
            }
            String version = vepHeaderLine.getValue();
            if (version == null) {
                throw new CompletionException("Expected VEP header line to have value");
            }
            // Only the first space-delimited token is the version; for a value "v104 cache=x" the
            // token is "v104".
            int spaceIndex = version.indexOf(' ');
            if (spaceIndex != -1) {
                version = version.substring(0, spaceIndex);
            }
            version = StringUtil.stripQuotes(version);
            boolean isVersionAcceptable = false;
            for (String acceptedVersionId : acceptedVersionIDs) {
                if (version.equals(acceptedVersionId)) {
                    isVersionAcceptable = true;
                    break;
                }
            }
            if (!isVersionAcceptable) {
                canParse = false;
            }
        }
        else {
            canParse = false;
        }
        return canParse;
    }

    /**
     * Same header checks as the other overload, but accepts any "v<n>" version with n inside the
     * inclusive range; "v104" passes for the range 100 to 110.
     */
    static boolean canParse(VCFHeader header, int minimumVersionNumber, int maximumVersionNumber) {
        boolean canParse;
        if (!header.hasInfoLine(INFO_ATTRIBUTE_ID)) {
            canParse = false;
        }
        else {
            VCFHeaderLine vepHeaderLine = header.getOtherHeaderLine(VEP_HEADER_LINE_ID);
            if (vepHeaderLine == null) {
                throw new CompletionException("EnsemblVEP INFO parser: missing VEP header line: unable to determine version");
            }
            String version = vepHeaderLine.getValue();
            if (version == null) {
                throw new CompletionException("Expected VEP header line to have value");
            }
            int spaceIndex = version.indexOf(' ');
            if (spaceIndex != -1) {
                version = version.substring(0, spaceIndex);
            }
            version = StringUtil.stripQuotes(version);
            Matcher m = ACCEPTED_VERSION_ID.matcher(version);
            if (!m.matches()) {
                canParse = false;
            }
            else {
                // A digit run too large for an int makes parseInt throw NumberFormatException
                // instead of returning false.
                int versionNumber = Integer.parseInt(m.group(1));
                canParse = versionNumber >= minimumVersionNumber && versionNumber <= maximumVersionNumber;
            }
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
            throw new CompletionException("EnsemblVEP INFO parser: VCF file is missing (" + INFO_ATTRIBUTE_ID + ") header line");
        }
        VCFInfoHeaderLine line = header.getInfoHeaderLine(INFO_ATTRIBUTE_ID);
        // VEP writes one CSQ entry per allele and feature, so the line must declare an unbounded
        // count of strings.
        if (line.getCountType() != VCFHeaderLineCount.UNBOUNDED) {
            throw new CompletionException("EnsemblVEP INFO header: expected unbounded count type (" + line.getCountType() + ")");
        }
        if (line.getType() != VCFHeaderLineType.String) {
            throw new CompletionException("EnsemblVEP INFO header: expected string value type (" + line.getType() + ")");
        }
        String description = line.getDescription();
        Matcher m = HEADER_DESCRIPTION_PATTERN.matcher(description);
        if (!m.matches()) {
            throw new CompletionException("EnsemblVEP INFO header: unable to parse description (" + description + ")");
        }
        String joinedKeys = m.group(1);
        keys = KEY_SEPARATOR_PATTERN.split(joinedKeys);
        // Each entry has exactly keys.length - 1 pipes; only its last field excludes commas, so ",
        // " can end an entry. With three keys, "A|x|y, G|p|q" yields "A|x|y" and "G|p|q".
        attributeValuesPattern = Pattern.compile("((?:[^|]*\\|){" + (keys.length - 1) + "}[^|,]*)(?:, )?");
        // Set difference: whatever of the warn list is not among the header keys stays and is
        // logged.
        HashSet<String> warnIfMissingKeys = new HashSet<>(Arrays.asList(WARN_IF_MISSING_KEYS));
        warnIfMissingKeys.removeAll(Arrays.asList(keys));
        if (!warnIfMissingKeys.isEmpty()) {
            Logger logger = Logger.getLogger(this.getClass().getPackage().getName());
            logger.log(Level.INFO, "Ensembl VEP missing annotations: " + StringUtil.concatenate(warnIfMissingKeys, " "));
        }
    }

    @Override
    public void parse(VariantContext vc, IAEPosition position) {
        if (keys == null) {
            throw new IllegalStateException("Must establish keys from VCF header before parsing values for variants");
        }
        if (attributeValuesPattern == null) {
            throw new IllegalStateException("Must establish attribute-values-pattern from VCF header before parsing values for variants");
        }
        // A record with no CSQ attribute leaves the position unchanged.
        String attribute = vc.getAttributeAsString(INFO_ATTRIBUTE_ID, null);
        if (attribute != null) {
            // A multi-valued attribute read back as a string can arrive in list form, "[e1, e2]".
            if (attribute.startsWith("[")) {
                // move out the `[` and its closing `]`
                attribute = attribute.substring(1, attribute.endsWith("]") ? attribute.length() - 1 : attribute.length());
            }
            // Computed once per record from the VCF alleles and passed to every entry, because all
            // entries share the same allele set.
            boolean isAlleleAlreadyTrimmed = hasVepAlreadyTrimmedAlleles(vc);
            Matcher m = attributeValuesPattern.matcher(attribute);
            List<String> entries = new ArrayList<>();
            int end = 0;
            // Stops at the first gap between matches, so end marks how far contiguous entries
            // reached; matching beyond a gap is ignored.
            while (m.find() && m.start() == end) {
                entries.add(m.group(1));
                end = m.end();
            }
            // Matches must follow one another with no gap and reach the end of the value. A
            // CSQ value that does not split cleanly into whole entries is rejected rather than
            // partly applied.
            if (end != attribute.length()) {
                String msg = "EnsemblVEP: unable to completely parse CSQ attribute (" + attribute + ")";
                throw new CompletionException(msg);
            }
            // Entries are applied only after the whole value split cleanly, yet a later entry can
            // still throw after earlier ones have already changed the position.
            for (String entry : entries) {
                parseValues(position, entry, isAlleleAlreadyTrimmed);
            }
        }
    }

    /**
     * Throws for symbolic or no-call alleles. Otherwise true when every allele starts with the
     * first allele's first base, as REF A with ALT AT. Two-allele MNP records always give false,
     * and an empty allele list gives true.
     */
    private boolean hasVepAlreadyTrimmedAlleles(VariantContext vc) {
        boolean hasVepAlreadyTrimmedAlleles = true;
        List<Allele> alleles = vc.getAlleles();
        for (Allele allele : alleles) {
            if (allele.isSymbolic()) {
                throw new CompletionException("Symbolic allele variants are not yet supported");
            }
            if (allele.isNoCall()) {
                throw new CompletionException("No-call allele variants are not yet supported");
            }
        }
        if (!alleles.isEmpty()) {
            
            // Only two-allele MNPs skip the shared-base test; a record with more than two alleles
            // is tested even if it is an MNP.
            if (alleles.size() > 2 || !vc.isMNP()) {
                // every allele must share the first base of the first allele
                char firstChar = alleles.get(0).getBaseString().charAt(0);
                for (int i = 1; i < alleles.size(); i++) {
                    if (alleles.get(i).getBaseString().charAt(0) != firstChar) {
                        hasVepAlreadyTrimmedAlleles = false;
                        break;
                    }
                }
            }
            else {
                hasVepAlreadyTrimmedAlleles = false;
            }
        }
        return hasVepAlreadyTrimmedAlleles;
    }
    
    private void parseValues(IAEPosition position, String joinedValues, boolean isAlleleAlreadyTrimmed) {
        // The -1 limit keeps trailing empty fields, so "A|x|" gives three values; without it the
        // empty tail would be dropped and the count check would fail.
        String[] values = VALUE_SEPARATOR_PATTERN.split(joinedValues, -1);
        if (values.length != keys.length) {
            throw new CompletionException("EnsemblVEP: key/value mismatch (" + keys.length + "/" + values.length + "): " + joinedValues);
        }
        // Keys are checked for duplicates here, once per entry; a header that repeats a field name
        // therefore fails on its first entry.
        HashMap<String, String> map = new HashMap<>(keys.length);
        for (int i = 0; i < keys.length; i++) {
            if (map.put(keys[i], values[i]) != null) {
                throw new CompletionException("EnsembleVEP: duplicate key (" + keys[i] + ")");
            }
        }
        String allele = map.get(KEY_ALLELE);
        if (allele == null) {
            throw new CompletionException("EnsemblVEP: missing key/value (" + KEY_ALLELE + ")");
        }
        // The allele field is mandatory and must be non-empty; an empty one throws
        // IllegalArgumentException instead of CompletionException.
        if (!allele.isEmpty()) {
            IAEVariant variant = getVariant(position, allele, isAlleleAlreadyTrimmed);
            parsePopulationAlleleFrequencies(map, variant, allele);
            
            String existingVariation = map.get(KEY_EXISTING_VARIATION);
            // Each "&"-separated ID becomes dbSNP when it matches "rs" plus digits, COSMIC when it
            // matches COS, one capital letter and digits, and is otherwise dropped. Repeated IDs
            // across entries are stored once.
            if (!StringUtil.emptyOrNull(existingVariation)) {
                for (String id : MULTIPLE_VALUE_SEPARATOR.split(existingVariation)) {
                    Matcher m = DBSNP_ID_PATTERN.matcher(id);
                    if (m.matches()) {
                        // An empty dbSNP list is replaced with a new ArrayList holding the ID; a
                        // non-empty one is appended to in place.
                        List<String> dbsnp = variant.getDbsnp().get();
                        if (dbsnp.isEmpty()) {
                            variant.setDbsnp(new ArrayList<>(Collections.singletonList(id)));
                        }
                        else if (!dbsnp.contains(id)) {
                            dbsnp.add(id);
                        }
                    }
                    else {
                        m = COSMIC_ID_PATTERN.matcher(id);
                        if (m.matches()) {
                            List<IAECosmic> cosmicList = variant.getCosmic();
                            if (cosmicList.isEmpty()) {
                                variant.setCosmic(new ArrayList<IAECosmic>());
                                cosmicList = variant.getCosmic();
                            }
                            // COSMIC entries are compared by ID, so a second entry naming the same
                            // ID adds nothing.
                            boolean isAlreadyAdded = false;
                            for (IAECosmic cosmic : cosmicList) {
                                if (id.equals(cosmic.getId())) {
                                    isAlreadyAdded = true;
                                    break;
                                }
                            }
                            if (!isAlreadyAdded) {
                                IAECosmic cosmic = new IAECosmic();
                                cosmic.setId(id);
                                cosmicList.add(cosmic);
                            }
                        }
                    }
                }
            }
            
            // Both keys must exist in the header, though their values may be empty.
            String featureID = map.get(KEY_TRANSCRIPT_ID);
            String featureType = map.get(KEY_FEATURE_TYPE);
            if (featureID == null || featureType == null) {
                throw new CompletionException("EnsemblVEP: missing key/value (" + KEY_TRANSCRIPT_ID + "," + KEY_FEATURE_TYPE + ")");
            }
            if (!featureID.isEmpty()) {
                // An empty feature type is treated as a transcript. Types other than Transcript
                // and RegulatoryFeature, including MotifFeature, add nothing, as does an empty
                // feature ID.
                if (featureType.isEmpty()) {
                    handleTranscript(map, variant, featureID);
                } else if (featureType.equals(VAL_FEAT_TYPE_TRANSCRIPT)) {
                    handleTranscript(map, variant, featureID);
                } else if (featureType.equals(VAL_FEAT_TYPE_REGULATORY)) {
                    handleRegulatoryFeature(map, variant, featureID);
                }
            }
        }
        else {
            throw new IllegalArgumentException("Empty allele (" + joinedValues + ")");
        }
    }

    /**
     * Only the first entry seen for a regulatory feature ID fills it; later entries with the same
     * ID are skipped entirely and do not add consequences.
     */
    private void handleRegulatoryFeature(HashMap<String, String> map, IAEVariant variant, String featureID) {
        List<IAERegulatoryRegion> regulatoryRegionList = variant.getRegulatoryRegions();
        if (regulatoryRegionList.isEmpty()) {
            variant.setRegulatoryRegions(new ArrayList<IAERegulatoryRegion>());
            regulatoryRegionList = variant.getRegulatoryRegions();
        }

        IAERegulatoryRegion regulatoryRegion = null;
        for (IAERegulatoryRegion finder : regulatoryRegionList) {
            if (featureID.equals(finder.getId())) {
                regulatoryRegion = finder;
                break;
            }
        }
        if (regulatoryRegion == null) {
            regulatoryRegion = new IAERegulatoryRegion();
            regulatoryRegion.setId(featureID);
            // BIOTYPE is optional here: if the header lacks it, the region simply gets no type.
            String regType = map.get(KEY_BIOTYPE);
            if (regType != null) {
                regulatoryRegion.setType(regType);
            }
            String consequences = map.get(KEY_CONSEQUENCE);
            if (consequences == null) {
                throw new CompletionException("EnsemblVEP: missing key/value (" + KEY_CONSEQUENCE + ")");
            }
            if (!consequences.isEmpty()) {
                for (String consequence : MULTIPLE_VALUE_SEPARATOR.split(consequences)) {
                    if (!regulatoryRegion.hasConsequence()) {
                        regulatoryRegion.setConsequence(new ArrayList<String>());
                    }
                    regulatoryRegion.getConsequence().add(consequence);
                }
            }
            regulatoryRegionList.add(regulatoryRegion);
        }
    }

    /**
     * Unlike regulatory regions, every entry naming a transcript updates it: consequences and
     * exons accumulate, and each non-empty scalar field overwrites the earlier value.
     */
    private void handleTranscript(HashMap<String, String> map, IAEVariant variant, String featureID) {
        IAETranscript transcript = getOrCreateTranscript(variant, featureID);

        String consequences = map.get(KEY_CONSEQUENCE);
        if (consequences == null) {
            throw new CompletionException("EnsemblVEP: missing key/value (" + KEY_CONSEQUENCE + ")");
        }

        // Consequences append without a duplicate check, so two entries with "missense_variant"
        // leave it in the list twice.
        if (!consequences.isEmpty()) {
            for (String consequence : MULTIPLE_VALUE_SEPARATOR.split(consequences)) {
                if (!transcript.hasConsequence()) {
                    transcript.setConsequence(new ArrayList<String>());
                }
                transcript.getConsequence().add(consequence);
            }
        }

        String symbol = map.get(KEY_SYMBOL);
        if (!StringUtil.emptyOrNull(symbol)) {
            transcript.setHgnc(symbol);
        }

        // Sub-values are joined with ", " onto any exons already stored; "3/10&4/10" on an empty
        // transcript gives "3/10, 4/10".
        String exons = map.get(KEY_EXON);
        if (!StringUtil.emptyOrNull(exons)) {
            for (String exon : MULTIPLE_VALUE_SEPARATOR.split(exons)) {
                if (transcript.hasExons()) {
                    transcript.setExons(transcript.getExons() + ", "+ exon);
                } else {
                    transcript.setExons(exon);
                }
            }
        }
        
        String hgvsc = map.get(KEY_HGVSC);
        if (!StringUtil.emptyOrNull(hgvsc)) {
            transcript.setHgvsc(hgvsc);
        }
        
        String hgvsp = map.get(KEY_HGVSP);
        if (!StringUtil.emptyOrNull(hgvsp)) {
            transcript.setHgvsp(hgvsp);
        }
        
        String cDnaPos = map.get(KEY_CDNA_POSITION);
        if (!StringUtil.emptyOrNull(cDnaPos)) {
            transcript.setCDnaPos(cDnaPos);
        }
        
        String cdsPos = map.get(KEY_CDS_POSITION);
        if (!StringUtil.emptyOrNull(cdsPos)) {
            transcript.setCdsPos(cdsPos);
        }
        
        String proteinPos = map.get(KEY_PROTEIN_POSITION);
        if (!StringUtil.emptyOrNull(proteinPos)) {
            transcript.setProteinPos(proteinPos);
        }
        
        String aminoAcids = map.get(KEY_AMINO_ACIDS);
        if (!StringUtil.emptyOrNull(aminoAcids)) {
            transcript.setAminoAcids(aminoAcids);
        }
        
        String codons = map.get(KEY_CODONS);
        if (!StringUtil.emptyOrNull(codons)) {
            transcript.setCodons(codons);
        }
        
        // Only "YES" sets the canonical flag; any other value leaves it as is, so it is never
        // reset to false.
        String canonical = map.get(KEY_CANONICAL);
        if (canonical != null) {
            if (canonical.equals("YES")) {
                transcript.setIsCanonical(true);
            }
        }
        
        String proteinId = map.get(KEY_ENSP);
        if (!StringUtil.emptyOrNull(proteinId)) {
            transcript.setProteinId(proteinId);
        }
        
        // A non-empty SIFT or PolyPhen value that does not fit the prediction(score) shape aborts
        // the record with CompletionException.
        String sift = map.get(KEY_SIFT);
        if (!StringUtil.emptyOrNull(sift)) {
            Matcher m = PREDICTION_SCORE_PATTERN.matcher(sift);
            if (!m.matches()) {
                throw new CompletionException("Unable to parse prediction(score): " + sift + ")");
            }
            transcript.setSiftPrediction(m.group(1));
            transcript.setSiftScore(Double.valueOf(m.group(2)));
        }
        
        String polyPhen = map.get(KEY_POLYPHEN);
        if (!StringUtil.emptyOrNull(polyPhen)) {
            Matcher m = PREDICTION_SCORE_PATTERN.matcher(polyPhen);
            if (!m.matches()) {
                throw new CompletionException("Unable to parse prediction(score): " + polyPhen + ")");
            }
            transcript.setPolyPhenPrediction(m.group(1));
            transcript.setPolyPhenScore(Double.valueOf(m.group(2)));
        }
    }

    /**
     * Runs for every entry, so later entries for the same variant overwrite GMAF and the five
     * population frequencies; a missing key throws.
     */
    void parsePopulationAlleleFrequencies(HashMap<String, String> map, IAEVariant variant, String allele) {

        String gmaf = map.get(ATTRIBUTE_VALUE_KEY_GMAF);
        if (gmaf == null) {
            throw new CompletionException("EnsemblVEP: missing key/value (" + ATTRIBUTE_VALUE_KEY_GMAF + ")");
        }
        variant.setGmaf(parseFrequencyValue(gmaf));

        variant.getOneKg().setAfrAf(parsePafValue(map.get(ONE_KG_AFR_KEY), ONE_KG_AFR_KEY));
        variant.getOneKg().setAmrAf(parsePafValue(map.get(ONE_KG_AMR_KEY), ONE_KG_AMR_KEY));
        variant.getOneKg().setEasAf(parsePafValue(map.get(ONE_KG_EAS_KEY), ONE_KG_EAS_KEY));
        variant.getOneKg().setEurAf(parsePafValue(map.get(ONE_KG_EUR_KEY), ONE_KG_EUR_KEY));
        variant.getOneKg().setSasAf(parsePafValue(map.get(ONE_KG_SAS_KEY), ONE_KG_SAS_KEY));
    }

    /**
     * Empty gives null. "&"-joined values give their common number only if all parts are equal:
     * "0.2&0.2" gives 0.2, "0.2&0.3" gives null. Non-numeric text throws NumberFormatException.
     */
    private Double parseFrequencyValue(String value) {
        Double result = null;
        if (!value.isEmpty()) {
            if (value.contains("&")) {
                String[] vals = MULTIPLE_VALUE_SEPARATOR.split(value);
                String val = vals[0];
                for (int v = 1; v < vals.length; v++) {
                    if (!val.equals(vals[v])) {
                        val = null;
                        break;
                    }
                }
                if (val != null) {
                    result = Double.valueOf(val);
                }
            }
            else {
                result = Double.valueOf(value);
            }
        }
        return result;
    }

    /**
     * Turns a missing population key into CompletionException naming that key, before the value is
     * parsed the same way as AF.
     */
    Double parsePafValue(String value, String key) {
        if (value == null) {
            throw new CompletionException("EnsemblVEP: missing key/value (" + key + ")");
        }
        return parseFrequencyValue(value);
    }
}
