/*
 * Parses an XML stream into a DOM document and writes a DOM document to a file. Each static method
 * makes its own JAXP factory per call, so the two share no state and need no call order.
 */
package legacy.bd.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Reads and writes XML documents.
 */
public class XMLDocumentSaver {
    public static Document getDocument(InputStream in) throws IOException, SAXException, ParserConfigurationException {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
    }

    public static void save(Document doc, File file) throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // Without INDENT set to yes the identity transformer writes the tree without added line
        // breaks.
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // A StreamResult over a File writes the serialized document to that file, replacing its
        // contents.
        transformer.transform(new DOMSource(doc), new StreamResult(file));
    }
}
