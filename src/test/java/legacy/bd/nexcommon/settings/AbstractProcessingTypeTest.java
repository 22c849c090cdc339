/*
 * Restores processing settings from XML, saves them to a temporary file and restores that file
 * into a new object. The test then checks that the id survives and that saving again gives a node
 * equal to the source XML, including the step "Extra" that the type doesn't declare.
 */
package legacy.bd.nexcommon.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

import legacy.bd.util.XMLDocumentSaver;

import org.junit.Test;
import org.w3c.dom.Element;

public class AbstractProcessingTypeTest {
    /**
     * Declares a single step adapter, "Analysis".
     */
    private static class TestType extends AbstractProcessingType {
        TestType() {
            super("Test", new StepAdapter[] {new StepAdapter<Object>("Analysis")});
        }
    }

    @Test
    public void savedSettingsRestore() throws Exception {
        String xml = "<ProcessingType name=\"Test\" id=\"mine\"><procParam name=\"p\" value=\"1\"/>"
                + "<step name=\"Analysis\" operation=\"op\"><common_param name=\"c\" value=\"2\"/>"
                + "<param name=\"Homozygous\" value=\"0.9\"/></step><step name=\"Extra\"/></ProcessingType>";
        Element original = XMLDocumentSaver.getDocument(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement();
        TestType saved = new TestType();
        saved.restore(original);
        File file = File.createTempFile("settings", ".xml");
        XMLDocumentSaver.save(saved.save(null), file);

        TestType restored = new TestType();
        // A stale param that restore must remove. If it stayed, the re-saved XML would differ from
        // the original.
        restored.steps.get(0).params.put("stale", "x");
        try (FileInputStream in = new FileInputStream(file)) {
            restored.restore(XMLDocumentSaver.getDocument(in).getDocumentElement());
        }
        assertEquals("mine", restored.getId());
        // isEqualNode compares every attribute and the children in order.
        assertTrue(original.isEqualNode(restored.save(null).getDocumentElement()));
    }
}
