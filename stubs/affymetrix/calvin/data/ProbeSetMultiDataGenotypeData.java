// Stands in for the Affymetrix Fusion SDK's affymetrix.calvin.data.ProbeSetMultiDataGenotypeData (no
// registry serves that SDK): one row of the genotype data set of a multi-data CHP file, its probe set
// name, its call code and its extra columns as metrics.
package affymetrix.calvin.data;

import affymetrix.calvin.parameter.ParameterNameValue;

import java.util.List;

public class ProbeSetMultiDataGenotypeData {
	private final String name;
	private final byte call;
	private final List<ParameterNameValue> metrics;

	public ProbeSetMultiDataGenotypeData(String name, byte call, List<ParameterNameValue> metrics) {
		this.name = name;
		this.call = call;
		this.metrics = metrics;
	}

	public String getName() {
		return name;
	}

	public byte getCall() {
		return call;
	}

	public List<ParameterNameValue> getMetrics() {
		return metrics;
	}
}
