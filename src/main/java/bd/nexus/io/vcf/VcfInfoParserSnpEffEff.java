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
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import legacy.bd.util.CompletionException;

/* Parser for 'EFF' INFO attribute as produced by snpEff */
class VcfInfoParserSnpEffEff extends VcfInfoParser {
  private static final String INFO_ATTRIBUTE_ID = "EFF";
  /**
   * Group 1 captures the '|'-joined key names between "Effect (" and the trailing "[ | ERRORS |
   * WARNINGS ]"; the whole description must match, not just a prefix.
   */
  private static final Pattern HEADER_DESCRIPTION_PATTERN = Pattern.compile(
      "Predicted effects for this variant."
          + "Format: 'Effect \\( ([_A-Za-z]+(?: *\\| *[_A-Za-z]+)*) *\\[ *\\| *ERRORS *\\| *WARNINGS *] *\\)' *"
  );
  private static final Pattern HEADER_KEY_SEPARATOR_PATTERN = Pattern.compile(" *\\| *");
  /**
   * Each match is one "Effect(v1|v2|...)" entry, with an optional ", " after it; the effect name
   * may carry brackets and colons, and the value list may not contain ')'.
   */
  private static final Pattern ATTRIBUTE_VALUES_PATTERN = Pattern.compile("([\\[\\]:_A-Za-z0-9]*)\\(([^)]+)\\)(?:, *)?");
  private static final Pattern ATTRIBUTE_VALUE_SEPARATOR_PATTERN = Pattern.compile("\\|");
  private static final String ATTRIBUTE_VALUE_ERROR_PREFIX = "ERROR";
  private static final String ATTRIBUTE_VALUE_KEY_GENOTYPE = "Genotype";
  private static final String ATTRIBUTE_VALUE_KEY_TRANSCRIPT = "Transcript";
  private static final String ATTRIBUTE_VALUE_KEY_TRANSCRIPT_ID = "Transcript_ID";

  private static final String CUSTOM_ANNOTATION_PREFIX = "CUSTOM";
  /**
   * Set by establishHeader; parse refuses to run while this is still null.
   */
  private String[] keys = null;
  private static final HashMap<String, String> CONSEQUENCE_MAPPING = new HashMap<String, String>(8);

  static {
    // Mapping of SnpEff consequence to VEP-equivalent
    CONSEQUENCE_MAPPING.put("UPSTREAM", "upstream_gene_variant");
    CONSEQUENCE_MAPPING.put("DOWNSTREAM", "downstream_gene_variant");
    CONSEQUENCE_MAPPING.put("UTR_5_PRIME", "5_prime_UTR_variant");
    CONSEQUENCE_MAPPING.put("UTR_3_PRIME", "3_prime_UTR_variant");
    CONSEQUENCE_MAPPING.put("INTRON", "intron_variant");
    CONSEQUENCE_MAPPING.put("EXON", "non_coding_transcript_exon_variant");
    CONSEQUENCE_MAPPING.put("SYNONYMOUS_CODING", "synonymous_variant");
    CONSEQUENCE_MAPPING.put("NON_SYNONYMOUS_CODING", "coding_sequence_variant");
    // An empty mapping tells parseValues to drop this effect rather than record it.
    CONSEQUENCE_MAPPING.put("START_GAINED", "");
  }

  /* Can parse if header contains EFF tag */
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

    // EFF attribute must be unbounded and String-valued
    if (line.getCountType() != VCFHeaderLineCount.UNBOUNDED) {
      throw new CompletionException("snpEff INFO header: expected unbounded count type (" + line.getCountType () + ")");
    }
    if (line.getType() != VCFHeaderLineType.String) {
      throw new CompletionException("snpEff INFO header: expected string value type (" + line.getType() + ")");
    }

    String description = line.getDescription();
    // A description that does not match the expected format fails the whole file here, so key
    // order always comes from the header.
    Matcher m = HEADER_DESCRIPTION_PATTERN.matcher(description);
    if (m.matches()) {
      String joinedKeys = m.group(1);
      keys = HEADER_KEY_SEPARATOR_PATTERN.split(joinedKeys);
    } else {
      throw new CompletionException("snpEff INFO header: unable to parse description (" + description + ")");
    }
  }

  @Override
  public void parse(VariantContext vc, IAEPosition position) {
    if (keys == null) {
      throw new IllegalStateException("Must establish keys from VCF header before parsing values for variants");
    }
    String attribute = vc.getAttributeAsString(INFO_ATTRIBUTE_ID, null);
    if (attribute != null) {
      // Strip enclosing brackets
      if (attribute.startsWith("[")) {
        attribute = attribute.substring(1);
        if (attribute.endsWith("]")) {
          attribute = attribute.substring(0, attribute.length() - 1);
        }
      }

      Matcher m = ATTRIBUTE_VALUES_PATTERN.matcher(attribute);
      int parsedEnd = 0;
      while (m.find()) {
        if (m.start() != parsedEnd) {
          break;
        }
        parsedEnd = m.end();
        String effect = m.group(1); // Effect name
        String joinedValues = m.group(2); // '|'-separated values
        // Skip any CUSTOM datum
        if (!effect.startsWith(CUSTOM_ANNOTATION_PREFIX)) {
          parseValues(position, effect, joinedValues); // Unpack values
        }
      }
      // Entries must follow one another and reach the end of the string; leftover text that fits
      // no entry raises an error instead of being silently dropped.
      if (parsedEnd != attribute.length()) {
        throw new CompletionException("snpEff: unable to completely parse " + INFO_ATTRIBUTE_ID + " attribute (" + attribute + ")");
      }
    }
  }

  private void parseValues(IAEPosition position, String effect, String joinedValues) {
    // Parse values into Map:key->value
    // Check for duplicate key definitions
    // Check for "ERROR" values - ignore if found
    // Get IAEVariant annotation object
    //   - Use Genotype value if non-empty
    //   - Use single alt-allele if one-and-only-one
    //   - Else skip
    // Use Transcript_ID value if non-empty; if not, use Transcript
    // Get IAETranscript annotation object
    // Set consequence value:
    //   - Map using CONSEQUENCE_MAPPING if present
    //   - Use directly if not
    //   - Skip "START_GAINED"

    String values[] = ATTRIBUTE_VALUE_SEPARATOR_PATTERN.split(joinedValues, -1);// Use -1 to respect empty strings
    HashMap<String, String> map = new HashMap<String, String>(keys.length);
    int i = 0;
    // Set values into map
    while (i < keys.length && i < values.length) {
      if (map.put(keys[i], values[i]) != null) {
        throw new CompletionException("snpEff: duplicate key (" + keys[i] + ")");
      }
      ++i;
    }
    // Skip if any remaining value is ERROR
    boolean hasError = false;
    // Only values beyond the header keys are checked, so "ERROR" sitting under a named key does
    // not skip the entry.
    while(i < values.length) {
      if (values[i].startsWith(ATTRIBUTE_VALUE_ERROR_PREFIX)) {
        hasError = true;
        break;
      }
      ++i;
    }
    if (!hasError) {
      IAEVariant variant = null;
      // Optional Genotype value
      String genotype = map.get(ATTRIBUTE_VALUE_KEY_GENOTYPE);
      // A non-empty Genotype picks the variant by allele; with no genotype, the entry is attached
      // only when the position has exactly one variant, otherwise it is dropped.
      if (genotype != null && !genotype.isEmpty()) {
        variant = getVariant(position, genotype, false);
      } else {
        // Use single alt-allele if one-and-only-one
        List<IAEVariant> variants = position.getVariants();
        if (variants.size() == 1) {
          variant = variants.get(0);
        }
      }
      if (variant != null) {
        // Allow for empty String from split pattern
        String transcriptID = map.get(ATTRIBUTE_VALUE_KEY_TRANSCRIPT_ID);
        // Transcript_ID wins over Transcript; if both are empty or absent, nothing is recorded.
        if (transcriptID == null || transcriptID.isEmpty()) {
          transcriptID = map.get(ATTRIBUTE_VALUE_KEY_TRANSCRIPT);
        }
        if (transcriptID != null && !transcriptID.isEmpty()) {
          IAETranscript transcript = getOrCreateTranscript(variant, transcriptID);
          // Use mapped tag if present
          String mappedEffect = CONSEQUENCE_MAPPING.get(effect);
          if (mappedEffect != null) {
            effect = mappedEffect;
          }
          // Zero-length means skip
          if (!effect.isEmpty()) {
            // The consequence list is created lazily, and repeated effects for one transcript are
            // appended, duplicates included.
            if (!transcript.hasConsequence()) {
              transcript.setConsequence(new ArrayList<String>());
            }
            transcript.getConsequence().add(effect);
          }
        }
      }
    }
  }
}
