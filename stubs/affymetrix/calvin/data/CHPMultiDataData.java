// Stands in for the Affymetrix Fusion SDK's affymetrix.calvin.data.CHPMultiDataData (no registry serves
// that SDK): only its MultiDataType, naming the genotype data set that FusionCHPMultiDataData reads.
package affymetrix.calvin.data;

public class CHPMultiDataData {
	public enum MultiDataType {
		GenotypeMultiDataType
	}
}
