/*
 * Builds a fixed, in-memory scoring sheet for copy-number variant classification. The constructor
 * picks the loss or the gain guideline set from the sign of its argument. Each builder assembles
 * five SectionConfig objects of EvidenceCategoryConfig rows, then attaches to every editable row
 * the labels it is incompatible with. Those labels come from a map keyed by row label, which the
 * dependency helpers fill with mutual exclusions inside label groups and two-way links between 1B
 * and later rows. The finished list lives in one field and is returned by getSections; nothing in
 * this class changes it after the constructor returns.
 */
package bd.nexus.acmg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * This class is used to store the scoring configurations.
 *
 */
public class ScoringConfig {

  /**
   * This is the container that stores the sections of the configuration.
   */
  private final List<SectionConfig> sections = new ArrayList<>();

  /**
   * This is the constructor used to initialise the configuration.  The value of sign is used
   * to determine whether we are dealing with a gain or a loss.
   *
   * @param sign - if zero or positive, a CN gain is assumed, if negative, a CN loss is assumed
   */
  public ScoringConfig(final int sign) {
    // Zero goes to the else branch, so only strictly negative values select the loss guidelines;
    // for example sign = -1 gives the loss set, while sign = 0 or sign = 3 both give the gain set.
    if (sign < 0) {
      // The builder returns a new list with its dependencies already attached, so the field holds
      // a complete configuration once the constructor finishes.
      sections.addAll(makeCnLossGuidelines());
    } else {
      sections.addAll(makeCnGainGuidelines());
    }
  }

  /**
   * This method is used to initialise the configuration for copy number loss.
   *
   * @return - the copy number loss configuration
   */
  private static List<SectionConfig> makeCnLossGuidelines() {
    // Each section is built by reassigning the same five locals and passing them to a new
    // SectionConfig. evidenceCategories gets a fresh ArrayList per section, so each SectionConfig
    // receives its own list rather than one list shared by all sections.
    final List<SectionConfig> sections = new ArrayList<>();
    String sectionId;
    String sectionTitle;
    String sectionDescription;
    List<EvidenceCategoryConfig> evidenceCategories;
    // defaultMax is reassigned per section, and once more inside section 4, so a row that passes
    // it takes the value assigned most recently above that row, not necessarily the section's
    // first value.
    double defaultMax;

    // Section 1 rows carry 0.0 and -0.6; the dependency map built later makes 1A and 1B exclude
    // each other, and makes 1B exclude every section 2 row plus 3B and 3C.
    sectionId = "1";
    sectionTitle = "Section 1: Initial Assessment of Genomic Content";
    sectionDescription = "Copy-number loss content";
    evidenceCategories = new ArrayList<>();
    // In the four-argument form the third argument is the score as display text and the fourth is
    // a number; they are separate values, e.g. 2C-2 below shows the text "0 (Range : 0 to 0.45)"
    // with the number 0.45.
    evidenceCategories.add(new EvidenceCategoryConfig("1A", "Contains protein-coding or other known functionally important elements", "0", 0.0));
    evidenceCategories.add(new EvidenceCategoryConfig("1B", "Does NOT contain protein-coding or any known functionally important elements", "-0.60", -0.6));

    sections.add(new SectionConfig(sectionId, sectionTitle, sectionDescription, evidenceCategories));

    sectionId = "2";
    // Titles and several labels embed \n, so these strings span more than one line wherever they
    // are shown.
    sectionTitle = "Section 2 : Overlap with Established/Predicted HI or Established Benign Genes/Genomic Regions\n" +
        "(Skip to Section 3 if your copy number loss DOES NOT overlap these types of genes/regions)";
    sectionDescription = "Overlap with ESTABLISHED HI genes or genomic regions and consideration of reason for referral";
    evidenceCategories = new ArrayList<>();
    // Within section 2 this value of defaultMax is used only by 2D-2; the other rows, 2E included,
    // pass literal numbers.
    defaultMax = 0.9;
    evidenceCategories.add(new EvidenceCategoryConfig("2A", "Complete overlap of an established HI gene/genomic region", "1", 1.0));
    evidenceCategories.add(new EvidenceCategoryConfig("2B",
        "Partial overlap of an established HI genomic region\n" +
        "- The observed CNV does NOT contain the known causative gene or critical region for this established HI genomic region OR\n" +
        "- Unclear if known causative gene or critical region is affected OR\n" +
        "- No specific causative gene or critical region has been established for this HI genomic region (e.g. 1p36 deletion)",
        "0", 0.0));
    // 2C and 2D use the two-argument constructor, with no score text or number, and their labels
    // appear in no dependency group, so if such a row reports itself editable it is given an empty
    // incompatibility list.
    evidenceCategories.add(new EvidenceCategoryConfig("2C", "Partial overlap with the 5\u2019 end of an established HI gene (3\u2019 end of the gene not involved)..."));
    evidenceCategories.add(new EvidenceCategoryConfig("2C-1", "\u2026and coding sequence is involved", "0.90 (Range : 0.45 to 1.00)", 1.0));
    evidenceCategories.add(new EvidenceCategoryConfig("2C-2", "\u2026and only the 5\u2019 UTR is involved", "0 (Range : 0 to 0.45)", 0.45));
    evidenceCategories.add(new EvidenceCategoryConfig("2D", "Partial overlap with the 3\u2019 end of an established HI gene (5\u2019 end of the gene not involved)\u2026"));
    evidenceCategories.add(new EvidenceCategoryConfig("2D-1", "\u2026and only the 3\u2019 untranslated region is involved.", "0", 0.0));
    evidenceCategories.add(new EvidenceCategoryConfig("2D-2", "\u2026and only the last exon is involved. Other established pathogenic variants have been reported in this exon.", "0.90 (Range : 0.45 to 0.90)", defaultMax));
    evidenceCategories.add(new EvidenceCategoryConfig("2D-3", "\u2026and only the last exon is involved. No other established pathogenic variants have been reported in this exon.", "0.30 (Range : 0 to 0.45)", 0.45));
    evidenceCategories.add(new EvidenceCategoryConfig("2D-4", "\u2026and it includes other exons in addition to the last exon. Nonsense-mediated decay is expected to occur.", "0.90 (Range : 0.45 to 1.00)", 1.0));
    // 2E carries the whole PVS1 sub-score table as text but only a single number, 0.9.
    evidenceCategories.add(new EvidenceCategoryConfig("2E", "Both breakpoints are within the same gene (gene-level sequence variant)",
        "See ClinGen SVI working group PVS1 specifications\n" +
        "- PVS1= 0.90 (Range: 0.45 to 0.90)\n" +
        "- PVS1_Strong= 0.45 (Range: 0.30 to 0.90)\n" +
        "- PVS1_Moderate or PM4 (in-frame indels) = 0.30 (Range: 0.15 to 0.45)\n" +
        "- PVS1_Supporting = 0.15 (Range: 0 to 0.30)\n" +
        "- N/A = No points, but continue evaluation", 0.9));
    evidenceCategories.add(new EvidenceCategoryConfig("2F", "Completely contained within an established benign CNV region", "-1", -1.0));
    evidenceCategories.add(new EvidenceCategoryConfig("2G", "Overlaps an established benign CNV, but includes additional genomic material", "0", 0.0));
    evidenceCategories.add(new EvidenceCategoryConfig("2H", "Multiple HI predictors suggest that AT LEAST ONE gene in the interval is haploinsufficient (HI)", "0.15", 0.15));

    sections.add(new SectionConfig(sectionId, sectionTitle, sectionDescription, evidenceCategories));

    sectionId = "3";
    sectionTitle = "Section 3 : Evaluation of Gene Number";
    sectionDescription = "Number of protein-coding RefSeq genes wholly or partially included in the copy-number loss";
    evidenceCategories = new ArrayList<>();
    // Gene-count bands here are 0-24, 25-34 and 35 or more, with numbers 0.0, 0.45 (via
    // defaultMax) and 0.9; the gain set keeps the same numbers but moves the bands to 0-34, 35-49
    // and 50 or more.
    defaultMax = 0.45;
    // 3A-C is a two-argument row introducing the bands; it belongs to no dependency group, so it
    // never appears in any incompatibility list.
    evidenceCategories.add(new EvidenceCategoryConfig("3A-C", "Number of protein-coding RefSeq genes wholly or partially included in the copy number loss"));
    evidenceCategories.add(new EvidenceCategoryConfig("3A", "0-24 genes", "0", 0.0));
    evidenceCategories.add(new EvidenceCategoryConfig("3B", "25-34 genes", "0.45", defaultMax));
    evidenceCategories.add(new EvidenceCategoryConfig("3C", "35 or more genes", "0.90", 0.9));

    sections.add(new SectionConfig(sectionId, sectionTitle, sectionDescription, evidenceCategories));

    sectionId = "4";
    sectionTitle = "Section 4: Detailed Evaluation of Genomic Content Using Published Literature, Public Databases, and/or Internal Lab Data\n" +
        "(Skip to Section 5 if either your CNV overlapped with an established HI gene/region in Section 2, OR there have been no " +
        "reports associating either the CNV or any genes within the CNV with human phenotypes caused by loss of function (LOF) " +
        "or copy number loss)";
    sectionDescription = "Detailed evaluation of genomic content using cases from published literature, public databases, and/or internal lab data";
    evidenceCategories = new ArrayList<>();
    // defaultMax starts section 4 at 0.9, which 4A, 4B and 4C pass; it is lowered to 0.45 before
    // 4F, so the later rows that pass it, 4H and 4M, get 0.45.
    defaultMax = 0.9;
    evidenceCategories.add(new EvidenceCategoryConfig("4A-D", "Reported proband has either:\n" +
        "- A complete deletion of or a LOF variant within gene encompassed by the observed copy number loss OR\n" +
        "- an overlapping copy number loss similar in genomic content to the observed copy number loss AND\u2026"));
    evidenceCategories.add(new EvidenceCategoryConfig("4A", "\u2026the reported phenotype is highly specific and relatively unique to the gene or genomic region",
        "Confirmed de novo: 0.45 points each\n" +
        "Assumed de novo: 0.30 points each\n" +
        "(Range : 0.15 to 0.45)", defaultMax));
    evidenceCategories.add(new EvidenceCategoryConfig("4B", "\u2026the reported phenotype is consistent with the gene/genomic region, is highly specific, but not necessarily unique to the gene/genomic region",
        "Confirmed de novo: 0.30 points each\n" +
        "Assumed de novo: 0.15 points each\n" +
        "(Range : 0 to 0.45)", defaultMax));
    evidenceCategories.add(new EvidenceCategoryConfig("4C", "\u2026the reported phenotype is consistent with the gene/genomic region, but not highly specific and/or with high genetic heterogeneity",
        "Confirmed de novo: 0.15 point each\n" +
        "Assumed de novo: 0.10 points each\n" +
        "(Range : 0 to 0.30)", defaultMax));
    // 4D belongs to two exclusion groups, 4A-4D and 4D-4E, so its final list is 4A, 4B, 4C, 4E,
    // while 4E's list holds only 4D.
    evidenceCategories.add(new EvidenceCategoryConfig("4D", "\u2026the reported phenotype is NOT consistent with what is expected for the gene/genomic region or not consistent in general",
        "0 points each\n" +
        "(Range: 0 to -0.30)", -0.3));
    evidenceCategories.add(new EvidenceCategoryConfig("4E", "Reported proband has a highly specific phenotype consistent with the gene/genomic region, but the inheritance of the variant is unknown.",
        "0.10 points each\n" +
        "(Range : 0 to 0.15)", 0.3));
    // Like 4A-D, this row is built with the two-argument constructor and is kept out of every
    // dependency group.
    evidenceCategories.add(new EvidenceCategoryConfig("4F-H", "Individual case evidence \u2013 segregation among similarly affected family members"));
    defaultMax = 0.45;
    evidenceCategories.add(new EvidenceCategoryConfig("4F", "3-4 observed segregations", "0.15", 0.15));
    evidenceCategories.add(new EvidenceCategoryConfig("4G", "5-6 observed segregations", "0.30", 0.3));
    evidenceCategories.add(new EvidenceCategoryConfig("4H", "7 or more observed segregations", "0.45", defaultMax));
    // 4I, 4J and 4K form one exclusion group; 4I and 4J both pass -0.9 as their number, 4K passes
    // -0.3.
    evidenceCategories.add(new EvidenceCategoryConfig("4I", "Variant is NOT found in another individual in the proband\u2019s family " +
        "AFFECTED with a consistent, specific, well-defined phenotype (no known phenocopies)", "-0.45 points per family\n" +
        "(Range: 0 to -0.45)", -0.9));
    evidenceCategories.add(new EvidenceCategoryConfig("4J", "Variant IS found in another individual in the proband\u2019s family " +
        "UNAFFECTED with the specific, well-defined phenotype observed in the proband", "-0.30 points per family\n" +
        "(Range: 0 to -0.30)", -0.9));
    evidenceCategories.add(new EvidenceCategoryConfig("4K", "Variant IS found in another individual in the proband\u2019s family " +
        "UNAFFECTED with the non-specific phenotype observed in the proband", "-0.15 points per family\n" +
        "(Range: 0 to -0.15)", -0.3));

    // 4L to 4O form a further exclusion group, so each of these four rows lists the other three as
    // incompatible.
    evidenceCategories.add(new EvidenceCategoryConfig("4L", "Statistically significant increase amongst observations " +
        "in cases (with a consistent, specific, well-defined phenotype) compared to controls", "0.45 per study (Range: 0 to 0.45 per study)", 0.45));
    evidenceCategories.add(new EvidenceCategoryConfig("4M", "Statistically significant increase amongst observations " +
        "in cases (without a consistent, non-specific phenotype OR unknown phenotype) compared to controls", "0.30 per study (Range: 0 to 0.30 per study)", defaultMax));
    evidenceCategories.add(new EvidenceCategoryConfig("4N", "No statistically significant difference between observations in cases and controls", "-0.90 (per study) (Range: 0 to -0.90 per study)", -0.9));
    evidenceCategories.add(new EvidenceCategoryConfig("4O", "Overlap with common population variation", "-1.00 (Range: 0 to -1.00)", -1.0));

    sections.add(new SectionConfig(sectionId, sectionTitle, sectionDescription, evidenceCategories));

    sectionId = "5";
    sectionTitle = "Section 5: Evaluation of Inheritance Pattern/Family History for Patient Being Studied";
    sectionDescription = "Evaluation of inheritance pattern/family history for patient being studied";
    evidenceCategories = new ArrayList<>();
    // In section 5, defaultMax (0.45) is used by 5A and 5D, while 5E passes -0.45. 5A, 5D and 5E
    // point to section 4 categories only in their text; no entry in the dependency map links
    // section 5 labels to section 4 labels.
    defaultMax = 0.45;
    evidenceCategories.add(new EvidenceCategoryConfig("5A", "Use appropriate category from de novo scoring section in Section 4.",
        "Use de novo scoring categories from Section 4 (4A-4D) to determine score", defaultMax));
    evidenceCategories.add(new EvidenceCategoryConfig("5B", "Patient with specific, well-defined phenotype and no family history. CNV is inherited from an apparently unaffected parent.",
        "-0.30 (Range : 0 to -0.45)", -0.45));
    evidenceCategories.add(new EvidenceCategoryConfig("5C", "Patient with non-specific phenotype and no family history. CNV is inherited from an apparently unaffected parent.",
        "-0.15 (Range : 0 to -0.30)", -0.3));
    evidenceCategories.add(new EvidenceCategoryConfig("5D", "CNV segregates with a consistent phenotype observed in the patient\u2019s family.",
        "Use segregation scoring categories from Section 4 (4F-4H) to determine score.", defaultMax));
    evidenceCategories.add(new EvidenceCategoryConfig("5E", "Use appropriate category from non-segregation section in Section 4.",
        "Use non-segregation scoring categories from Section 4 (4I-4K) to determine score.", -0.45));
    evidenceCategories.add(new EvidenceCategoryConfig("5F", "Inheritance information is unavailable or uninformative.", "0", 0.0));
    evidenceCategories.add(new EvidenceCategoryConfig("5G", "Inheritance information is unavailable or uninformative. The patient phenotype is non-specific, but is consistent with what has been described in similar cases.",
        "0.10 (Range : 0 to 0.15)", 0.15));
    evidenceCategories.add(new EvidenceCategoryConfig("5H", "Inheritance information is unavailable or uninformative. The patient phenotype is highly specific and consistent with what has been described in similar cases.",
        "0.30 (Range : 0 to 0.30)", 0.3));

    sections.add(new SectionConfig(sectionId, sectionTitle, sectionDescription, evidenceCategories));
    // Dependencies are attached after all five sections are in the list, because
    // addDependenciesToConfigs walks only the sections present when it is called.
    addDependenciesToConfigs(sections, makeCnLossDependencies());
    return sections;
  }

  /**
   * This method is used to initialise the configuration for copy number gain.
   *
   * @return - the copy number gain configuration
   */
  private static List<SectionConfig> makeCnGainGuidelines() {
    // Follows the same pattern as makeCnLossGuidelines, reusing the same locals; section 1 differs
    // only in its description, and section 2 is a flat run of rows 2A to 2L with no two-argument
    // rows.
    final List<SectionConfig> sections = new ArrayList<>();
    String sectionId;
    String sectionTitle;
    String sectionDescription;
    List<EvidenceCategoryConfig> evidenceCategories;
    double defaultMax;

    sectionId = "1";
    sectionTitle = "Section 1: Initial Assessment of Genomic Content";
    sectionDescription = "Copy-number gain content";
    evidenceCategories = new ArrayList<>();
    evidenceCategories.add(new EvidenceCategoryConfig("1A", "Contains protein-coding or other known functionally important elements", "0", 0.0));
    evidenceCategories.add(new EvidenceCategoryConfig("1B", "Does NOT contain protein-coding or any known functionally important elements", "-0.60", -0.6));

    sections.add(new SectionConfig(sectionId, sectionTitle, sectionDescription, evidenceCategories));

    sectionId = "2";
    sectionTitle = "Section 2 : Overlap with Established Triplosensitive (TS), Haploinsufficient (HI), or Benign Genes or Genomic Regions\n" +
                   "(Skip to Section 3 if the copy number gain does not overlap these types of genes/regions)";
    sectionDescription = "Overlap with ESTABLISHED HI genes or genomic regions and consideration of reason for referral";
    evidenceCategories = new ArrayList<>();
    // Section 2 opens with literal numbers only; defaultMax is not set in this section until just
    // before 2I.
    evidenceCategories.add(new EvidenceCategoryConfig("2A", "Complete overlap; the TS gene or minimal critical region is fully contained within the observed copy number gain", "1", 1.0));
    evidenceCategories.add(new EvidenceCategoryConfig("2B",
        "Partial overlap of an established TS region\n" +
        "- The observed CNV does NOT contain the known causative gene or critical region for this established TS genomic region OR\n" +
        "- Unclear if the known causative gene or critical region is affected OR\n" +
        "- No specific causative gene or critical region has been established for this TS genomic region" , "0", 0.0));
    evidenceCategories.add(new EvidenceCategoryConfig("2C", "Identical in gene content to the established benign copy number gain", "-1.0", -1.0));
    evidenceCategories.add(new EvidenceCategoryConfig("2D", "Smaller than established benign copy number gain, breakpoint(s) does not interrupt protein-coding genes", "-1.0", -1.0));
    evidenceCategories.add(new EvidenceCategoryConfig("2E", "Smaller than established benign copy number gain, breakpoint(s) potentially interrupts protein-coding gene", "0.0", 0.0));
    evidenceCategories.add(new EvidenceCategoryConfig("2F", "Larger than known benign copy number gain, does not include additional protein-coding genes", "-0.90 (Range: 0 to -1.00)", -1.0));
    evidenceCategories.add(new EvidenceCategoryConfig("2G", "Overlaps a benign copy number gain but includes additional genomic material", "0", 0.0));
    evidenceCategories.add(new EvidenceCategoryConfig("2H", "HI gene fully contained within observed copy number gain", "0.0", 0.0));
    // 2I is the only row in this section that passes defaultMax, so its number is 0.9.
    defaultMax = 0.9;
    evidenceCategories.add(new EvidenceCategoryConfig("2I", "Both breakpoints are within the same gene (gene-level sequence variant, possibly resulting in loss of function (LOF))",
        "See ClinGen SVI working group PVS1 specifications\n" +
        "- PVS1= 0.90 (Range: 0.45 to 0.90)\n" +
        "- PVS1_Strong= 0.45 (Range: 0.30 to 0.90)\n" +
        "- N/A = 0 (Continue Evaluation)", defaultMax));
    evidenceCategories.add(new EvidenceCategoryConfig("2J", "One breakpoint is within an established HI gene, "+
        "patient\u2019s phenotype is either inconsistent with what is expected for LOF of that gene OR unknown", "0.0", 0.0));
    evidenceCategories.add(new EvidenceCategoryConfig("2K", "One breakpoint is within an established HI gene, "+
        "patient\u2019s phenotype is highly specific and consistent with what is expected for LOF of that gene", "0.45", 0.45));
    // 2L is later kept out of the section 2 exclusion group, so it may be combined with any other
    // section 2 row, though 1B still excludes it.
    evidenceCategories.add(new EvidenceCategoryConfig("2L", "One or both breakpoints are within gene(s) of no established clinical significance", "0.0", 0.0));

    sections.add(new SectionConfig(sectionId, sectionTitle, sectionDescription, evidenceCategories));

    sectionId = "3";
    sectionTitle = "Section 3 : Evaluation of Gene Number";
    sectionDescription = "Number of protein-coding RefSeq genes wholly or partially included in the copy-number gain";
    evidenceCategories = new ArrayList<>();
    defaultMax = 0.45;
    evidenceCategories.add(new EvidenceCategoryConfig("3A-C",
        "Number of protein-coding RefSeq genes wholly or partially included in the copy number gain"));
    evidenceCategories.add(new EvidenceCategoryConfig("3A", "0-34 genes", "0", 0.0));
    evidenceCategories.add(new EvidenceCategoryConfig("3B", "35-49 genes", "0.45", defaultMax));
    evidenceCategories.add(new EvidenceCategoryConfig("3C", "50 or more genes", "0.90", 0.9));

    sections.add(new SectionConfig(sectionId, sectionTitle, sectionDescription, evidenceCategories));

    sectionId = "4";
    sectionTitle = "Section 4: Detailed Evaluation of Genomic Content Using Published Literature, Public Databases, and/or Internal Lab Data\n" +
        "(Note: If there have been no reports associating either the copy number gain or any of the genes therein with human " +
        "phenotypes caused by triplosensitivity, skip to Section 5.)";
    sectionDescription = "Detailed evaluation of genomic content using cases from published literature, public databases, and/or internal lab data";
    evidenceCategories = new ArrayList<>();
    // Section 4 repeats the loss set's rows, texts and numbers, including the drop of defaultMax
    // from 0.9 to 0.45 before 4F; only the 4A-D text changes, speaking of duplication rather than
    // deletion.
    defaultMax = 0.9;
    evidenceCategories.add(new EvidenceCategoryConfig("4A-D", "Reported proband has either:\n" +
        "- complete duplication of one or more genes within the observed copy number gain OR\n" +
        "- an overlapping copy number gain similar in genomic content to the observed copy number gain AND\u2026"));
    evidenceCategories.add(new EvidenceCategoryConfig("4A", "\u2026the reported phenotype is highly specific and relatively unique to the gene or genomic region",
        "Confirmed de novo: 0.45 points each\n" +
        "Assumed de novo: 0.30 points each\n" +
        "(Range : 0.15 to 0.45)", defaultMax));
    evidenceCategories.add(new EvidenceCategoryConfig("4B", "\u2026the reported phenotype is consistent with the gene/genomic region, is highly specific, but not necessarily unique to the gene/genomic region",
        "Confirmed de novo: 0.30 points each\n" +
        "Assumed de novo: 0.15 points each\n" +
        "(Range : 0 to 0.45)", defaultMax));
    evidenceCategories.add(new EvidenceCategoryConfig("4C", "\u2026the reported phenotype is consistent with the gene/genomic region, but not highly specific and/or with high genetic heterogeneity",
        "Confirmed de novo: 0.15 point each\n" +
        "Assumed de novo: 0.10 points each\n" +
        "(Range : 0 to 0.30)", defaultMax));
    evidenceCategories.add(new EvidenceCategoryConfig("4D", "\u2026the reported phenotype is NOT consistent with what is expected for the gene/genomic region or not consistent in general",
        "0 points each\n" +
        "(Range: 0 to -0.30)", -0.3));
    evidenceCategories.add(new EvidenceCategoryConfig("4E", "Reported proband has a highly specific phenotype consistent with the gene/genomic region, but the inheritance of the variant is unknown.",
        "0.10 points each\n" +
        "(Range : 0 to 0.15)", 0.3));
    evidenceCategories.add(new EvidenceCategoryConfig("4F-H", "Individual case evidence \u2013 segregation among similarly affected family members"));
    defaultMax = 0.45;
    evidenceCategories.add(new EvidenceCategoryConfig("4F", "3-4 observed segregations", "0.15", 0.15));
    evidenceCategories.add(new EvidenceCategoryConfig("4G", "5-6 observed segregations", "0.30", 0.3));
    evidenceCategories.add(new EvidenceCategoryConfig("4H", "7 or more observed segregations", "0.45", defaultMax));
    evidenceCategories.add(new EvidenceCategoryConfig("4I", "Variant is NOT found in another individual in the proband\u2019s family " +
        "AFFECTED with a consistent, specific, well-defined phenotype (no known phenocopies)", "-0.45 points per family\n" +
        "(Range: 0 to -0.45)", -0.9));
    evidenceCategories.add(new EvidenceCategoryConfig("4J", "Variant IS found in another individual in the proband\u2019s family " +
        "UNAFFECTED with the specific, well-defined phenotype observed in the proband", "-0.30 points per family\n" +
        "(Range: 0 to -0.30)", -0.9));
    evidenceCategories.add(new EvidenceCategoryConfig("4K", "Variant IS found in another individual in the proband\u2019s family " +
        "UNAFFECTED with the non-specific phenotype observed in the proband", "-0.15 points per family\n" +
        "(Range: 0 to -0.15)", -0.3));

    evidenceCategories.add(new EvidenceCategoryConfig("4L", "Statistically significant increase amongst observations " +
        "in cases (with a consistent, specific, well-defined phenotype) compared to controls", "0.45 per study (Range: 0 to 0.45 per study)", 0.45));
    evidenceCategories.add(new EvidenceCategoryConfig("4M", "Statistically significant increase amongst observations " +
        "in cases (without a consistent, non-specific phenotype OR unknown phenotype) compared to controls", "0.30 per study (Range: 0 to 0.30 per study)", defaultMax));
    evidenceCategories.add(new EvidenceCategoryConfig("4N", "No statistically significant difference between observations in cases and controls", "-0.90 (per study) (Range: 0 to -0.90 per study)", -0.9));
    evidenceCategories.add(new EvidenceCategoryConfig("4O", "Overlap with common population variation", "-1.00 (Range: 0 to -1.00)", -1.0));

    sections.add(new SectionConfig(sectionId, sectionTitle, sectionDescription, evidenceCategories));

    sectionId = "5";
    sectionTitle = "Section 5: Evaluation of Inheritance Pattern/Family History for Patient Being Studied";
    sectionDescription = "Evaluation of inheritance pattern/family history for patient being studied";
    evidenceCategories = new ArrayList<>();
    // Section 5 matches the loss set except that 5B and 5C speak of a copy number gain and the 5H
    // text names 0.15, while 5H still passes the number 0.3.
    defaultMax = 0.45;
    evidenceCategories.add(new EvidenceCategoryConfig("5A", "Use appropriate category from de novo scoring section in Section 4.",
        "Use de novo scoring categories from Section 4 (4A-4D) to determine score", defaultMax));
    evidenceCategories.add(new EvidenceCategoryConfig("5B", "Patient with specific, well-defined phenotype and no family history. Copy number gain is inherited from an apparently unaffected parent.",
        "-0.30 (Range : 0 to -0.45)", -0.45));
    evidenceCategories.add(new EvidenceCategoryConfig("5C", "Patient with non-specific phenotype and no family history. Copy number gain is inherited from an apparently unaffected parent.",
        "-0.15 (Range : 0 to -0.30)", -0.3));
    evidenceCategories.add(new EvidenceCategoryConfig("5D", "CNV segregates with a consistent phenotype observed in the patient\u2019s family.",
        "Use segregation scoring categories from Section 4 (4F-4H) to determine score.", defaultMax));
    evidenceCategories.add(new EvidenceCategoryConfig("5E", "Use appropriate category from non-segregation section in Section 4.",
        "Use non-segregation scoring categories from Section 4 (4I-4K) to determine score.", -0.45));
    evidenceCategories.add(new EvidenceCategoryConfig("5F", "Inheritance information is unavailable or uninformative.", "0", 0.0));
    evidenceCategories.add(new EvidenceCategoryConfig("5G", "Inheritance information is unavailable or uninformative. The patient phenotype is non-specific, but is consistent with what has been described in similar cases.",
        "0.10 (Range : 0 to 0.15)", 0.15));
    evidenceCategories.add(new EvidenceCategoryConfig("5H", "Inheritance information is unavailable or uninformative. The patient phenotype is highly specific and consistent with what has been described in similar cases.",
        "0.15 (Range : 0 to 0.30)", 0.3));

    sections.add(new SectionConfig(sectionId, sectionTitle, sectionDescription, evidenceCategories));
    // As in the loss builder, dependencies are attached once every section has been added, before
    // the list is returned.
    addDependenciesToConfigs(sections, makeCnGainDependencies());
    return sections;
  }

  /**
   * Applies set of strings to the corresponding EvidenceCategoryConfig
   * @param sections The sections to modify
   * @param dependencies Set of strings to apply
   */
  private static void addDependenciesToConfigs(final List<SectionConfig> sections, final Map<String, List<String>> dependencies) {
    // For every editable row, the list stored under its row label is passed to
    // addIncompatibleSelections. Labels missing from the map get Collections.emptyList() instead
    // of null, so every editable row receives a non-null list.
    for (SectionConfig s : sections) {
      for (EvidenceCategoryConfig e : s.getEvidenceCategoryConfigs()) {
        // Rows for which isEditable returns false get no call at all, whether or not their label
        // is in the map.
        if(e.isEditable()) {
          // For example, in the loss set the lookup for 2H returns the other eleven section 2
          // labels followed by 1B.
          final List<String> incompatibleSelections = dependencies.getOrDefault(e.getRowLabel(), Collections.emptyList());
          e.addIncompatibleSelections(incompatibleSelections);
        }
      }
    }
  }

  /**
   * Creates a map of the rule keys that denote conflicting and or dependent evidence category selections.
   *
   * @return Set of rules denotes conflicts between applying different rule selections
   */
  private static Map<String, List<String>> makeCnLossDependencies() {

       // Each list below is a group whose members are recorded as incompatible with one another.
       // The helpers only read these fixed-size Arrays.asList views and never change them.
       final List<String> sectionOne = Arrays.asList(
            "1A", "1B");

       // The 2C and 2D labels are left out, so only their numbered sub-rows take part in the
       // section 2 exclusion.
       final List<String> sectionTwo = Arrays.asList(
            "2A", "2B", "2C-1", "2C-2", "2D-1", "2D-2", "2D-3", "2D-4"
            ,  "2E", "2F", "2G", "2H");

       final List<String> sectionThree = Arrays.asList(
            "3A", "3B", "3C");

      // 3A is left out here, so 1B excludes 3B and 3C but may still be combined with 3A.
      final List<String> sectionThreeBC = Arrays.asList(
            "3B", "3C");

      final List<String> sectionFive = Arrays.asList(
            "5A", "5B", "5C", "5D", "5E", "5F", "5G", "5H");

      final List<String> sectionFourAD = Arrays.asList(
            "4A", "4B", "4C", "4D");

      // 4D appears in this group and in sectionFourAD, which is how its list gets entries from
      // both.
      final List<String> sectionFourDE = Arrays.asList(
            "4D", "4E");

      final List<String> sectionFourFH = Arrays.asList(
            "4F", "4G", "4H");

      final List<String> sectionFourIK = Arrays.asList(
            "4I", "4J", "4K");

      final List<String> sectionFourLO = Arrays.asList(
            "4L", "4M", "4N", "4O");


      // HashMap from row label to a mutable list that the helpers keep appending to; the order of
      // the calls below fixes the order inside each list, while the contents are the same in any
      // order.
      final Map<String, List<String>> dependencies = new HashMap<>();
      // dependencies within a section
      addGroupedDependencies(dependencies, sectionOne);
      addGroupedDependencies(dependencies, sectionTwo);
      addGroupedDependencies(dependencies, sectionThree);
      addGroupedDependencies(dependencies, sectionFive);
      addGroupedDependencies(dependencies, sectionFourAD);
      addGroupedDependencies(dependencies, sectionFourDE);
      addGroupedDependencies(dependencies, sectionFourFH);
      addGroupedDependencies(dependencies, sectionFourIK);
      addGroupedDependencies(dependencies, sectionFourLO);
      // dependencies across sections
      addCrossSectionDependencies(dependencies, "1B", sectionTwo);
      addCrossSectionDependencies(dependencies, "1B", sectionThreeBC);

    return dependencies;
  }

  /**
   * Creates a map of the rule keys that denote conflicting and or dependent evidence category selections.
   *
   * @return Set of rules denotes conflicts between applying different rule selections
   */
  private static Map<String, List<String>> makeCnGainDependencies() {

    // Builds the gain-set map in the same way as makeCnLossDependencies; the only difference in
    // rules is how 2L is treated.
    final List<String> sectionOne = Arrays.asList(
            "1A", "1B");

    // Twelve labels, 2A to 2L; unlike the loss set, every section 2 row here has a score and takes
    // part in the rules.
    final List<String> sectionTwo = Arrays.asList(
            "2A", "2B", "2C", "2D", "2E", "2F", "2G", "2H", "2I", "2J", "2K", "2L");

    final List<String> sectionThree = Arrays.asList(
            "3A", "3B", "3C");

    final List<String> sectionThreeBC = Arrays.asList(
            "3B", "3C");

    final List<String> sectionFive = Arrays.asList(
            "5A", "5B", "5C", "5D", "5E", "5F", "5G", "5H");

    final List<String> sectionFourAD = Arrays.asList(
            "4A", "4B", "4C", "4D");

    final List<String> sectionFourDE = Arrays.asList(
            "4D", "4E");

    final List<String> sectionFourFH = Arrays.asList(
            "4F", "4G", "4H");

    final List<String> sectionFourIK = Arrays.asList(
            "4I", "4J", "4K");

    final List<String> sectionFourLO = Arrays.asList(
            "4L", "4M", "4N", "4O");

    // 2L may be combined with the other section 2 categories
    final List<String> sectionTwoInternal = new ArrayList<>(sectionTwo);
    // A copy is taken because lists from Arrays.asList throw on remove; the full sectionTwo, 2L
    // included, is still used for the 1B cross-section call below.
    sectionTwoInternal.remove("2L");

    final Map<String, List<String>> dependencies = new HashMap<>();
    addGroupedDependencies(dependencies, sectionOne);
    // Since 2L is not in this group, its only entry comes from the cross-section call, so 2L maps
    // to just [1B], while for example 2K maps to the ten other grouped labels plus 1B.
    addGroupedDependencies(dependencies, sectionTwoInternal);
    addGroupedDependencies(dependencies, sectionThree);
    addGroupedDependencies(dependencies, sectionFive);
    addGroupedDependencies(dependencies, sectionFourAD);
    addGroupedDependencies(dependencies, sectionFourDE);
    addGroupedDependencies(dependencies, sectionFourFH);
    addGroupedDependencies(dependencies, sectionFourIK);
    addGroupedDependencies(dependencies, sectionFourLO);
    // Passing the full sectionTwo here, not sectionTwoInternal, is what keeps 2L incompatible with
    // 1B.
    addCrossSectionDependencies(dependencies, "1B", sectionTwo);
    addCrossSectionDependencies(dependencies, "1B", sectionThreeBC);

    return dependencies;
  }

  /**
   * Add keys from a group of rule keys to each row_label's selection constraint set
   *
   * @param dependencies Map to add keys to
   * @param group List of rule keys to add
   */
  private static void addGroupedDependencies(final Map<String, List<String>> dependencies, final List<String> group) {
    // Appends every other member of the group to each member's list, making the group pairwise
    // incompatible; with group [1A, 1B] on an empty map, 1A maps to [1B] and 1B to [1A].
    for (String s: group) {
      // getOrDefault returns the list already stored, so appending keeps entries from earlier
      // groups; a new list is made only for a label not yet seen, and the put below is what stores
      // it.
      final List<String> labelDependencies = dependencies.getOrDefault(s, new ArrayList<>());
      // Filtering on equals keeps a label out of its own list. Nothing removes repeats, so passing
      // the same group twice, or two groups sharing two labels, appends those labels again.
      labelDependencies.addAll(group.stream().filter(x -> !x.equals(s)).collect(Collectors.toList()));
      dependencies.put(s, labelDependencies);
    }
  }

  /**
   * Add a list of rule keys to each row labels selection constraint set,
   * then add the row label to the constraints of each key in the list
   *
   * @param dependencies Map to update
   * @param category Rule key to use
   * @param group List of other rule keys
   */
  private static void addCrossSectionDependencies(final Map<String, List<String>> dependencies, final String category, final List<String> group) {
    // Links go both ways: category gets the whole group appended, and each member of the group
    // gets category appended. With category 1B and group [3B, 3C], 1B gains 3B and 3C, and 3B and
    // 3C each gain 1B.
    final List<String> newDependencies = dependencies.getOrDefault(category, new ArrayList<>());
    // The members of group are not made incompatible with one another here; that happens only
    // through addGroupedDependencies.
    newDependencies.addAll(group);
    dependencies.put(category, newDependencies);
    for (String s: group) {
      // As in addGroupedDependencies, a new list is created only for a label with no entry yet,
      // and the put stores it so later calls append to the same list.
      final List<String> labelDependencies = dependencies.getOrDefault(s, new ArrayList<>());
      labelDependencies.add(category);
      dependencies.put(s, labelDependencies);
    }

  }

  /**
   * Accessor method to get the scoring configuration.
   *
   * @return - the scoring configuration
   */
  public List<SectionConfig> getSections() {
    // The field's own list is returned, not a copy, so a caller's changes to it are seen by later
    // calls to getSections on the same instance.
    return sections;
  }
}
