/*
 * Reads the ACMG scoring sheets for losses (sign -1) and gains (sign 0 here) into maps of rows by
 * label. It checks which rows each sheet has and which selections each row excludes. It then
 * checks an interpretation's total score and that a copy's evidence categories change apart from
 * the original's.
 */
package bd.nexus.acmg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bd.kb.domain.AcmgEvidenceCategory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class ScoringConfigTest {
    /** The rows of the sheet for a sign, by label. */
    public static Map<String, EvidenceCategoryConfig> rows(int sign) {
        Map<String, EvidenceCategoryConfig> rows = new HashMap<>();
        // Flattens every section's rows into one map keyed by row label; a label repeated across
        // sections keeps the last row put.
        new ScoringConfig(sign).getSections().forEach(s -> s.getEvidenceCategoryConfigs().forEach(e -> rows.put(e.getRowLabel(), e)));
        return rows;
    }

    @Test
    public void sheetsExclusiveRulesAndInterpretation() {
        Map<String, EvidenceCategoryConfig> loss = rows(-1);
        Map<String, EvidenceCategoryConfig> gain = rows(0);
        // 2C-1 is on the loss sheet only, and 2L is on the gain sheet.
        assertTrue(loss.containsKey("2C-1") && !gain.containsKey("2C-1") && gain.containsKey("2L"));
        assertEquals(Set.of("1A", "2A", "2B", "2C-1", "2C-2", "2D-1", "2D-2", "2D-3", "2D-4", "2E", "2F", "2G", "2H", "3B", "3C"),
                new HashSet<>(loss.get("1B").getIncompatibleSelections()));
        assertEquals(Set.of("4A", "4B", "4C", "4E"), new HashSet<>(loss.get("4D").getIncompatibleSelections()));
        // gain 2L goes with the other section 2 rows, but not with 1B
        List<String> twoL = gain.get("2L").getIncompatibleSelections();
        assertFalse(twoL.contains("2A"));
        assertEquals(List.of("1B"), twoL);
        assertTrue(gain.get("2A").getIncompatibleSelections().contains("2K"));
        // header rows score nothing and exclude nothing
        assertTrue(Double.isNaN(loss.get("2C").getEffectiveMaxScore()) && loss.get("2C").getIncompatibleSelections().isEmpty());

        AcmgInterpretation interpretation = AcmgInterpretation.createEmpty();
        // A fresh interpretation with no categories totals NaN, not 0.
        assertTrue(Double.isNaN(interpretation.getTotalScore()));
        interpretation.getEvidenceCategories().put("2A", new AcmgEvidenceCategory(1, "HI gene"));
        interpretation.getEvidenceCategories().put("1A", new AcmgEvidenceCategory(0, ""));
        AcmgInterpretation copy = interpretation.copy();
        copy.getEvidenceCategories().get("2A").setScore(0.45);
        // The original still totals 1 + 0 = 1 after the copy's 2A score became 0.45.
        assertEquals(1.0, interpretation.getTotalScore(), 0);
        // 1A is listed before 2A although 2A was added first; text in brackets shows only when it
        // is non-empty.
        assertEquals(List.of("1A: 0.0", "2A: 0.45 (HI gene)"), AcmgInterpretation.displayStrings(copy.getEvidenceCategories()));
    }
}
