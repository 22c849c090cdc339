/*
 * Tumor-type node for the OncoTree format, adding a display name, main type, tissue and external
 * references read from JSON.
 */
package bd.nexus.canceront;

import java.util.List;
import java.util.Map;

public class TumorType extends AbstractTumorTypeCore<TumorType> {

	// Code keywords used for json
	private String name;
	private String mainType;
	private String tissue;
	private Map<String, List<String>> externalReferences;

	@Override
	public String getName() {
		return name;
	}

	public String getTissue() {
		return tissue;
	}
}
