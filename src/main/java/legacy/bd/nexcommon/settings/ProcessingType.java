package legacy.bd.nexcommon.settings;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A named set of processing settings that is written to and read back from XML.
 */
public interface ProcessingType {
    /**
     * Appends this type's element to the document, or to a new document when doc is null.
     */
    Document save(Document doc);

    /**
     * Sets this type's id, parameters and steps from an element written by save.
     */
    void restore(Element element);

    String getId();

    void setId(String id);

    String getName();
}
