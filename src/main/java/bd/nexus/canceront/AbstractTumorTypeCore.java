/*
 * Base node of a tumor-type tree, holding a code and a map of child nodes keyed by code; the map
 * is created only on the first addChild, and the read accessors return empty collections instead
 * of null until then.
 */
package bd.nexus.canceront;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public abstract class AbstractTumorTypeCore<T extends AbstractTumorTypeCore> {

	// Code keywords used for json
	protected String code;
	protected Map<String, T> children;

	// needed for json deserialisation
	AbstractTumorTypeCore() {
	}

	public AbstractTumorTypeCore(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return code;
	}

	public Set<String> getChildrenCodes() {
		return children != null ? children.keySet() : Collections.emptySet();
	}

	public T getChild(String code) {
		return children != null ? children.get(code) : null;
	}

	public Collection<T> getChildren() {
		return children != null ? children.values() : Collections.emptySet();
	}

	public Map<String, T> getChildrenMap() {
		return children != null ? children : Collections.emptyMap();
	}

	public void addChild(T child) {
		if (children == null)
			children = new LinkedHashMap<>();
		// A child whose code is already present replaces the earlier one, and the LinkedHashMap
		// keeps children in insertion order.
		children.put(child.getCode(), child);
	}
}
