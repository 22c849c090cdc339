/*
 * Writes an OncoTree JSON and a WHO JSON under the Human organism resources and loads both trees
 * through CancerOntologies. It checks lookup by code, subtree codes, case-insensitive keys, and
 * the version fields with their defaults. It also checks that asking for a Mouse WHO tree throws
 * IOException.
 */
package bd.nexus.canceront;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.util.Set;

import org.junit.Test;

import bd.domainentities.core.NexusUser;
import bd.nexus.TestUserDirs;

public class CancerOntologiesTest {
    @Test
    public void loadsOncoTreeAndWhoTreeFromResourceStore() {
        // One tissue node, TISSUE, with one child, BRCA, which has a tissue, a main type and a
        // UMLS reference; plus a version block with a name and a release date.
        TestUserDirs.writeResource("Organisms/Human/oncotree.json", "{\"root\":{\"TISSUE\":{\"code\":\"TISSUE\",\"name\":\"Tissue\","
                + "\"children\":{\"BRCA\":{\"code\":\"BRCA\",\"name\":\"Breast\",\"tissue\":\"Breast\",\"mainType\":\"Breast Cancer\","
                + "\"externalReferences\":{\"UMLS\":[\"C1\"]}}}}},\"version\":{\"name\":\"oncotree_x\",\"release_date\":\"2021-11-02\"}}");
        // no "version": the tree name and date fall back to their defaults
        TestUserDirs.writeResource("Organisms/Human/who.json",
                "{\"root\":{\"WHO\":{\"code\":\"WHO\",\"children\":{\"B1\":{\"code\":\"B1\",\"children\":{\"B11\":{\"code\":\"B11\"}}}}}}}");

        TumorTypeTree<TumorType> onco = CancerOntologies.getOncoTree();
        assertEquals("Breast", onco.getFromCode("BRCA").getName());
        assertEquals("Breast", onco.getFromCode("BRCA").getTissue());
        // A subtree's codes include the node itself as well as its descendants.
        assertEquals(Set.of("TISSUE", "BRCA"), onco.getSubTreeCodes("TISSUE"));
        assertEquals("oncotree_x", onco.getTreeName());
        assertEquals("2021-11-02", onco.getVersionReleaseDate());

        TumorTypeTree<TumorTypeCore> who = CancerOntologies.getWHOTree();
        // The WHO root has no name field, yet its name reads as its code.
        assertEquals("WHO", who.getRootTumorType().getName());
        assertEquals(Set.of("B1", "B11"), who.getSubTreeCodes("B1"));
        // A lower-case key maps back to the code as written.
        assertEquals("B11", who.getCaseInsensitiveKeys().get("b11"));
        assertEquals("NO TREE NAME", who.getTreeName());
        assertEquals("NO RELEASE DATE", who.getVersionReleaseDate());

        // No Mouse file was written, so retrieval throws IOException.
        assertThrows(IOException.class, () -> CancerOntologyResources.retrieveWHOTreeResource(NexusUser.user().resourceStore(), "Mouse"));
    }
}
