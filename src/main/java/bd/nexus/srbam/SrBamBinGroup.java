/*
 * Groups an array of bins into one unit spanning from the first bin's start to the last bin's end,
 * so getStart and getEnd need a non-empty array; it also holds per-group correction parameters, a
 * lazily computed depth and an optional corrected log ratio, with NaN marking each as unset.
 */
package bd.nexus.srbam;

import bd.nexus.BamBinGroup;

public class SrBamBinGroup implements BamBinGroup {

	private final SrBamBinGroupBin[] bins;
	private final double[] sysCorrParams;
	private double depth = Double.NaN;
	private double correctedLogRatio = Double.NaN;

	SrBamBinGroup(SrBamBinGroupBin[] bins, int nSysCorrParams) {
		this.bins = bins;
		this.sysCorrParams = new double[nSysCorrParams];
	}

	SrBamBinGroupBin[] getBins() {
		return bins;
	}

	public int getStart() {
		return bins[0].getStart();
	}

	public int getEnd() {
		return bins[bins.length - 1].getEnd();
	}

	double[] getSysCorrParams() {
		return sysCorrParams;
	}

	void setSysCorrParam(int index, double value) {
		sysCorrParams[index] = value;
	}

	double getDepth() {
		if (Double.isNaN(depth)) {
			int count = 0;
			int width = 0;
			for (SrBamBinGroupBin bin : bins) {
				count += bin.getCount();
				width += bin.getEnd() - bin.getStart() + 1;
			}
			// Depth is total count over total inclusive width, e.g. counts 50 and 150 over bins
			// 1–100 and 101–200 give 200/200 = 1.0; it is cached after the first call, and zero
			// width gives 0.
			depth = width > 0 ? (double) count / width : 0d;
		}
		return depth;
	}

	public void setCorrectedLogRatio(double correctedLogRatio) {
		this.correctedLogRatio = correctedLogRatio;
	}

	public boolean hasCorrectedLogRatio() {
		return !Double.isNaN(correctedLogRatio);
	}

	public double getCorrectedLogRatio() {
		return correctedLogRatio;
	}

}
