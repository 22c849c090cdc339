// Stands in for the Affymetrix Fusion SDK's affymetrix.calvin.parameter.ParameterNameValue (no registry
// serves that SDK): a named, typed value of a CHP file, here a metric column of a genotype row.
package affymetrix.calvin.parameter;

public class ParameterNameValue {
	private final String name;
	private final String parameterType;

	public ParameterNameValue(String name, String parameterType) {
		this.name = name;
		this.parameterType = parameterType;
	}

	public String getName() {
		return name;
	}

	public String getParameterType() {
		return parameterType;
	}
}
