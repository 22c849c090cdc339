/*
 * Checks that a set of VCF filter tags serializes as known enum tags followed by extra strings,
 * joined by semicolons. Deserializing splits that string back into accepted enum tags and
 * remaining strings. It also checks that htsjdk header line types map to VcfFieldType values.
 */
package bd.nexus;

import static org.junit.Assert.assertEquals;

import htsjdk.variant.vcf.VCFHeaderLineType;

import java.util.Arrays;
import java.util.EnumSet;

import org.junit.Test;

public class VcfFilterTagTest {

    @Test
    public void filterTagsRoundTripWithUnknownTagsKeptApart() {
        String serialized = VcfFilterTag.serializeSetWithAddition(
                EnumSet.of(VcfFilterTag.Masked, VcfFilterTag.PASS), Arrays.asList("q10", "LowGQ"));
        // The enum tags come first, then the extra strings in the order given.
        assertEquals("PASS;Masked;q10;LowGQ", serialized);
        VcfFilterTag.DeserializedVcfFilterTagsResult result = VcfFilterTag.deserializeSet(serialized);
        assertEquals(EnumSet.of(VcfFilterTag.PASS, VcfFilterTag.Masked), result.getAcceptedTags());
        // The remaining tags come back reordered: q10 was written first, but LowGQ is listed
        // first.
        assertEquals(Arrays.asList("LowGQ", "q10"), result.getRemainingTags());
        // An empty string yields no remaining tags.
        assertEquals(0, VcfFilterTag.deserializeSet("").getRemainingTags().size());
    }

    @Test
    public void htsjdkTypesMapToFieldTypes() {
        assertEquals(VcfFieldType.CHAR, VcfFieldType.HTS2BDI(VCFHeaderLineType.Character));
        assertEquals(VcfFieldType.FLOAT, VcfFieldType.HTS2BDI(VCFHeaderLineType.Float));
        assertEquals(VcfFieldType.FLAG, VcfFieldType.HTS2BDI(VCFHeaderLineType.Flag));
        assertEquals(VcfFieldType.INTEGER, VcfFieldType.HTS2BDI(VCFHeaderLineType.Integer));
        assertEquals(VcfFieldType.STRING, VcfFieldType.HTS2BDI(VCFHeaderLineType.String));
    }
}
