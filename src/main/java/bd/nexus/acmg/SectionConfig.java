package bd.nexus.acmg;

import java.util.List;

import lombok.Value;

/**
 * A section of the ACMG scoring sheet with its evidence category rows.
 */
@Value
public class SectionConfig {
  String sectionId;
  String sectionTitle;
  String sectionDescription;
  List<EvidenceCategoryConfig> evidenceCategoryConfigs;
}
