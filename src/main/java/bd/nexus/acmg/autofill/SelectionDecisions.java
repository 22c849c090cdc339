/*
 * Collects the selected ACMG evidence categories both per configured section and in one shared
 * interpretation. The constructor maps each category ID from the ScoringConfig to its section; add
 * then uses that map to file each selection in both places.
 */
package bd.nexus.acmg.autofill;

import bd.kb.domain.AcmgEvidenceCategory;
import bd.nexus.acmg.AcmgInterpretation;
import bd.nexus.acmg.ScoringConfig;

import java.util.HashMap;
import java.util.Map;

import legacy.bd.util.CompletionException;

class SelectionDecisions {

    /**
     * Each category ID maps to exactly one section, which the duplicate check in
     * populateSectionsFromConfig enforces.
     */
    private final HashMap<String, String> categoryIdToSectionId = new HashMap<>();

    private final AcmgInterpretation interpretation = AcmgInterpretation.createEmpty();

    /**
     * An empty map is created for every configured section, so getSelections returns an empty map
     * for a section with no selections and null for an unknown section ID.
     */
    private final HashMap<String, HashMap<String, AcmgEvidenceCategory>> selectionsBySection = new HashMap<>();

    SelectionDecisions(ScoringConfig scoringConfig) {
        populateSectionsFromConfig(scoringConfig);
    }

    private void populateSectionsFromConfig(ScoringConfig scoringConfig) {
        for (var sectionConfig : scoringConfig.getSections()) {
            String sectionId = sectionConfig.getSectionId();
            selectionsBySection.put(sectionId, new HashMap<>());

            for (var evidenceCategoryConfig : sectionConfig.getEvidenceCategoryConfigs()) {
                String evidenceCategoryId = evidenceCategoryConfig.getRowLabel();

                // put returns the previous value, so a non-null result means the ID already
                // appeared in the same or another section.
                if (categoryIdToSectionId.put(evidenceCategoryId, sectionId) != null) {
                    String msg = "ACMG auto-fill duplicate evidence category ID: " + evidenceCategoryId;
                    throw new CompletionException(msg);
                }
            }
        }
    }

    void add(Decision decision) {
        if (!decision.isSelection()) {
            String msg = "Only decisions to select an evidence category should be added";
            throw new IllegalArgumentException(msg);
        }

        String evidenceCategoryId = decision.getId();
        // Decisions must carry an ID that exists in the config, because the section is found only
        // through this map.
        String sectionId = categoryIdToSectionId.get(evidenceCategoryId);
        var evidenceCategory = decision.getEvidenceCategory();

        // Adding the same ID again replaces the earlier category in both the section map and the
        // interpretation.
        selectionsBySection.get(sectionId).put(evidenceCategoryId, evidenceCategory);
        interpretation.getEvidenceCategories().put(evidenceCategoryId, evidenceCategory);
    }

    Map<String, AcmgEvidenceCategory> getSelections(String sectionId) {
        return selectionsBySection.get(sectionId);
    }

    /**
     * Returns the same interpretation instance that later add calls keep changing.
     */
    AcmgInterpretation toInterpretation() {
        return interpretation;
    }
}
