/*
 * Writes processing settings to XML and reads them back. save builds a root element with the name
 * and, when set, the id, then one procParam per parameter, then one step element per step holding
 * its common_param and param children. restore reads such an element back into the same fields.
 * The maps are LinkedHashMaps, so entries are written in insertion order. restore replaces params
 * and each named step's settings, keeps steps the element does not name, and appends steps it
 * names that this type lacks.
 */
package legacy.bd.nexcommon.settings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Processing settings kept as named parameters and steps. The XML form is
 * {@code <ProcessingType name=".." id="..">} holding {@code <procParam name value>} elements and
 * {@code <step name operation>} elements, each with {@code <common_param>} and {@code <param>}
 * elements.
 */
public abstract class AbstractProcessingType implements ProcessingType {
    private final String name;
    private String id;
    protected final Map<String, String> params = new LinkedHashMap<>();
    protected final List<StepAdapter<?>> steps = new ArrayList<>();

    protected AbstractProcessingType(String name) {
        this.name = name;
    }

    /**
     * The given steps are copied into the list in array order, and save writes them in that order.
     */
    protected AbstractProcessingType(String name, StepAdapter[] steps) {
        this.name = name;
        for (StepAdapter<?> step : steps) {
            this.steps.add(step);
        }
    }

    protected String getTagName() {
        return "ProcessingType";
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The root is appended directly to doc, and a DOM document holds at most one element child, so
     * a passed document must not already have a root element.
     */
    public Document save(Document doc) {
        if (doc == null) {
            try {
                doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            } catch (ParserConfigurationException e) {
                throw new IllegalStateException(e);
            }
        }
        Element root = doc.createElement(getTagName());
        root.setAttribute("name", name);
        if (id != null) {
            root.setAttribute("id", id);
        }
        appendParams(root, "procParam", params);
        for (StepAdapter<?> step : steps) {
            Element stepElement = doc.createElement("step");
            stepElement.setAttribute("name", step.name);
            // A step without an operation gets no operation attribute, and restore reads that
            // absence back as null.
            if (step.operation != null) {
                stepElement.setAttribute("operation", step.operation);
            }
            appendParams(stepElement, "common_param", step.commonParams);
            appendParams(stepElement, "param", step.params);
            root.appendChild(stepElement);
        }
        doc.appendChild(root);
        return doc;
    }

    /**
     * Each map entry becomes one child element carrying name and value attributes, in the map's
     * iteration order.
     */
    private static void appendParams(Element parent, String tag, Map<String, String> values) {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            Element param = parent.getOwnerDocument().createElement(tag);
            param.setAttribute("name", entry.getKey());
            param.setAttribute("value", entry.getValue());
            parent.appendChild(param);
        }
    }

    /**
     * Steps are matched by name; a step the element names but this type lacks is added.
     */
    public void restore(Element element) {
        // Without an id attribute, the id already held is kept rather than cleared.
        if (element.hasAttribute("id")) {
            id = element.getAttribute("id");
        }
        params.clear();
        for (Element child : children(element)) {
            // Children with tags other than procParam and step are ignored.
            if (child.getTagName().equals("procParam")) {
                params.put(child.getAttribute("name"), child.getAttribute("value"));
            } else if (child.getTagName().equals("step")) {
                StepAdapter<?> step = step(child.getAttribute("name"));
                // The matched step's operation and both parameter maps are replaced, not merged,
                // so settings absent from the element are dropped.
                step.operation = child.hasAttribute("operation") ? child.getAttribute("operation") : null;
                step.commonParams.clear();
                step.params.clear();
                for (Element param : children(child)) {
                    // Any child of a step that is not common_param, whatever its tag, goes into
                    // the step's params.
                    Map<String, String> target = param.getTagName().equals("common_param") ? step.commonParams : step.params;
                    target.put(param.getAttribute("name"), param.getAttribute("value"));
                }
            }
        }
    }

    /**
     * Returns the first step with this name. When there is none, a new step with no operation is
     * appended, so later saves write it too.
     */
    private StepAdapter<?> step(String stepName) {
        for (StepAdapter<?> step : steps) {
            if (step.name.equals(stepName)) {
                return step;
            }
        }
        StepAdapter<?> step = new StepAdapter<Object>(stepName);
        steps.add(step);
        return step;
    }

    /**
     * Collects only element nodes, skipping whitespace text and comments, so the XML's indentation
     * does not affect restore.
     */
    private static List<Element> children(Element element) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                result.add((Element) nodes.item(i));
            }
        }
        return result;
    }
}
