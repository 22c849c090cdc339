/*
 * Turns the probe intensities of one CEL file into copy-number log ratios and B-allele-frequency
 * estimates, using a zip archive of reference entries that a subclass supplies for the chip type.
 * process reads the probes, then quantile-normalizes them against a reference profile using only
 * probes outside chrX and chrY. It then subtracts per-probe effects, takes medians per probe set,
 * and builds both output lists. Every reference reader rewinds and rescans the one shared archive
 * buffer, so referenceBuffered must be set before any helper runs, and only one entry stream is
 * read at a time. Probe-set index i lines up across the CDF lists, the regions array and every
 * per-probe-set reference entry.
 */
package bd.nexus.io.affycel;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.framework.Progress;
import legacy.bd.math.QuantileAggregator;
import legacy.bd.util.Array;
import legacy.bd.util.DoubleList;
import legacy.bd.util.Misc;
import legacy.bd.util.Pair;

// normalizes CEL probe data against a zipped reference (probe set definitions, regions, profiles)
public abstract class CelReference extends CelCommons {

	/**
	 * A chromosome region carrying a flag byte: flags 1 and 3 admit it to copy-number output,
	 * flags above 1 to B-allele-frequency output.
	 */
	private static class FlaggedChromosomeRegion extends ChromosomeRegion {
		public final byte flag;

		public FlaggedChromosomeRegion(OrganismInfo orgInfo, int chrom, double bpstart, double bpend, byte value) {
			super(orgInfo, chrom, bpstart, bpend);
			flag = value;
		}
	}

	/**
	 * Only put into the progress text; it starts empty.
	 */
	private String id = "";
	/**
	 * Zip bytes for the current chip; each getDataInputStream call rewinds and scans it.
	 */
	private ByteArrayInputStream referenceBuffered;

	public void setId(String identifier) {
		id = identifier;
	}

	/*
	 * Processes a CEL file and returns the copy number values and the B allele frequency values.
	 * Returns null if the progress is cancelled.
	 */
	public Pair<ValuedRegionList<Double>, ValuedRegionList<Double>> process(OrganismInfo orgInfo, File celFile, Progress progress) throws IOException {
		// Each phase checks for cancellation afterwards and returns null, leaving the reference
		// stream open.
		String sref = "Cel Reference " + id;
		CelData cel = new CelData(celFile, progress);
		float[] data = cel.probes;
		progress.setText(sref + "Norm file");

		// Must come before getCDFData and the other readers, since they all read from this buffer.
		referenceBuffered = getReferenceInputStream(cel.chipType);
		cel = null;		// conserve memory
		if (progress.isCancelled())
			return null;

		progress.setText(sref + "Retrieving CDF data");
		CDFData cdf = getCDFData();

		progress.setText(sref + "Loading regions");
		FlaggedChromosomeRegion regions[] = loadRegions(orgInfo);
		if (progress.isCancelled())
			return null;

		progress.setText(sref + "Quantile normalize");
		// Normalization runs on raw probes before probe effects are subtracted, so the reference
		// profile has to match that stage.
		quantileNormalize(data, nonSexProbes(orgInfo, cdf, regions));
		if (progress.isCancelled())
			return null;

		progress.setText(sref + "Adjust probe values");
		adjustProbeValues(data, cdf);
		if (progress.isCancelled())
			return null;

		progress.setText(sref + "Probeset values");
		final float[][] probeSetValues = getProbeSetValues(data, cdf);
		if (progress.isCancelled())
			return null;

		data = null;		// conserve memory
		progress.setText(sref + "CN values");
		ValuedRegionList<Double> cnvals = createCNVals(orgInfo, probeSetValues, regions, cdf);
		if (progress.isCancelled())
			return null;

		progress.setText(sref + "SNP values");
		ValuedRegionList<Double> snpvals = createSNPVals(orgInfo, probeSetValues, regions, cdf);

		referenceBuffered.close();

		return Pair.create(cnvals, snpvals);
	}

	/**
	 * Same pipeline as process but without quantile normalization, probe-effect adjustment or flag
	 * filtering; it splits log ratios by whether a probe set is a SNP.
	 */
	public Pair<ValuedRegionList<Double>, ValuedRegionList<Double>> splitCNAndSnpData(OrganismInfo orgInfo, File celFile) throws IOException {
		CelData cel = new CelData(celFile, new AbsorbingProgressDone());
		float[] data = cel.probes;

		referenceBuffered = getReferenceInputStream(cel.chipType);
		CDFData cdf = getCDFData();
		ChromosomeRegion regions[] = loadRegions(orgInfo);
		final float[][] probeSetValues = getProbeSetValues(data, cdf);
		data = null;		// reduce memory

		return splitCNAndSnpProbeSets(orgInfo, probeSetValues, regions, cdf);
	}

	public abstract ByteArrayInputStream getReferenceInputStream(String chipType);

	/**
	 * Two passes over the probe sets: the first counts indices to size the array exactly, the
	 * second copies the A then B perfect-match indices. A region of null, on an unknown
	 * chromosome, counts as non-sex.
	 */
	private int[] nonSexProbes(OrganismInfo orgInfo, CDFData cdf, ChromosomeRegion[] regions) {
		int nonSexProbesCount = 0;
		int xval = orgInfo.getChromosomeIndex("chrX");
		int yval = orgInfo.getChromosomeIndex("chrY");
		for (int i = 0; i < cdf.perfectMatchProbesA.size(); ++i) {
			if (regions[i] == null || (regions[i].chromosome() != xval && regions[i].chromosome() != yval)) {
				nonSexProbesCount += cdf.perfectMatchProbesA.get(i).length;
				nonSexProbesCount += cdf.perfectMatchProbesB.get(i).length;
			}
		}

		int[] result = new int[nonSexProbesCount];
		int current = 0;
		for (int i = 0; i < cdf.perfectMatchProbesA.size(); ++i) {
			if (regions[i] == null || (regions[i].chromosome() != xval && regions[i].chromosome() != yval)) {
				int[] inds = cdf.perfectMatchProbesA.get(i);
				System.arraycopy(inds, 0, result, current, inds.length);
				current += inds.length;
				inds = cdf.perfectMatchProbesB.get(i);
				System.arraycopy(inds, 0, result, current, inds.length);
				current += inds.length;
			}
		}

		return result;
	}

	/**
	 * Maps a raw frequency piecewise-linearly so the AA, AB and BB cluster centres land on 0, 0.5
	 * and 1. With aa=0.2, ab=0.5, bb=0.8 and nominal 0.65, the upper half gives slope 1.667 and
	 * intercept -0.333, so the result is 0.75.
	 */
	private double normalizedBAlleleFreq(double nominalBAlleleFreq, double aa, double ab, double bb) {
		// A missing AB centre becomes the midpoint of the outer two.
		if (Double.isNaN(ab))
			ab = (aa + bb) / 2;

		final boolean aaNaN = Double.isNaN(aa);
		final boolean bbNaN = Double.isNaN(bb);

		if (aaNaN && bbNaN)
			return Double.NaN;

		// A missing outer cluster is mirrored about AB and clamped to [0,1]. For example, bb=0.8
		// and ab=0.5 give aa=0.2.
		if (aaNaN)
			aa = Math.max(0, 2 * ab - bb);
		else if (bbNaN)
			bb = Math.min(1, 2 * ab - aa);

		// Clipping to [aa, bb] keeps the result in [0, 1] once the lines are applied.
		double clippedBAlleleFreq = Math.max(aa, Math.min(bb, nominalBAlleleFreq));

		// now resolve the two halves
		double y1 = .5, y2;
		double x1 = ab, x2;
		if (nominalBAlleleFreq > ab) {
			y2 = 1;
			x2 = bb;
		} else {
			y2 = 0;
			x2 = aa;
		}

		double m = (y2 - y1) / (x2 - x1);
		double c = (y1 * x2 - y2 * x1) / (x2 - x1);

		return m * clippedBAlleleFreq + c;
	}

	private ValuedRegionList<Double> createSNPVals(OrganismInfo orgInfo, float[][] probeSetValues, FlaggedChromosomeRegion[] regions, CDFData cdf) throws IOException {
		// The entry holds three doubles (AA, AB, BB centres) for each probe set with B probes, in
		// probe-set order.
		DataInputStream in = getDataInputStream("b_allele_freq_clusters.dat");

		// count number of snps
		int count = 0;
		for (int i = 0; i < cdf.perfectMatchProbesB.size(); ++i) {
			if (cdf.perfectMatchProbesB.get(i).length > 0)
				++count;
		}

		ValuedRegionListBuilder<Double> result = ValuedRegionLists.create(orgInfo, count);
		Logger.getLogger(getClass().getName()).fine("snp probeSet count = " + count);

		int badReferenceCount = 0;		// debug
		// store output regions and compute output values
		for (int i = 0; i < cdf.perfectMatchProbesB.size(); ++i) {
			// read reference
			if (cdf.perfectMatchProbesB.get(i).length > 0) {
				// These reads happen for every SNP probe set, even skipped ones, so the stream
				// stays aligned with index i.
				final double aa = in.readDouble();
				final double ab = in.readDouble();
				final double bb = in.readDouble();

				if (regions[i] != null && regions[i].flag > 1) {
					final double newEstimate;
					// store adjusted estimate
					int nanRefs = 0;
					nanRefs += Double.isNaN(aa) ? 1 : 0;
					nanRefs += Double.isNaN(ab) ? 1 : 0;
					nanRefs += Double.isNaN(bb) ? 1 : 0;
					// NaN fails every comparison, so a single missing centre passes the order
					// test; two or more are rejected.
					if (aa >= ab || ab >= bb || aa >= bb || nanRefs >= 2) {
						newEstimate = Double.NaN;
						++badReferenceCount;
					} else {
						// map the nominal b allele frequency onto the reference clusters
						final double nominalBAlleleFreq = probeSetValues[1][i] / ((double)probeSetValues[0][i] + probeSetValues[1][i]);	   // nominal
						newEstimate = normalizedBAlleleFreq(nominalBAlleleFreq, aa, ab, bb);

						if (newEstimate > 1.01) // debug
							normalizedBAlleleFreq(nominalBAlleleFreq, aa, ab, bb);
					}

					// NaN estimates are dropped, not stored.
					if (Misc.isFinite(newEstimate))
						result.add(ValuedRegions.create(regions[i], newEstimate));
				}
			}
		}

		ValuedRegionList<Double> finalResult = result.extract();
		System.err.append("snp count output = " + finalResult.size());
		System.err.append("bad reference count = " + badReferenceCount);

		in.close();
		return finalResult;
	}

	private ValuedRegionList<Double> createCNVals(OrganismInfo orgInfo, float[][] probeSetValues, FlaggedChromosomeRegion[] regions, CDFData cdf) throws IOException {
		// One reference intensity per probe set, indexed like probeSetValues.
		float[] normValues = readArrayFromZip("probeset_intensities.dat");

		double log2 = Math.log(2);

		double values[] = new double[regions.length];
		DoubleList snpValues = new DoubleList(), cnValues = new DoubleList();
		for (int i = 0; i < normValues.length; ++i) {
			if (regions[i] == null || (regions[i].flag != 1 && regions[i].flag != 3))
				continue;
			final boolean isSnp = cdf.isSnp(i);
			// A SNP probe set's total signal is A plus B; a copy-number-only set uses A alone.
			final float val = probeSetValues[0][i] + (isSnp ? probeSetValues[1][i] : 0);
			// log2 of sample over reference, so 200 against 100 gives 1.
			values[i] = Math.log((double) val / normValues[i]) / log2;
			if (isSnp)
				snpValues.add(values[i]);
			else
				cnValues.add(values[i]);
		}

		if (snpValues.size() > 0 && cnValues.size() > 0) {
			final double snpmed = Array.finiteMedian(snpValues.toDoubleArray());
			final double cnmed = Array.finiteMedian(cnValues.toDoubleArray());

			if (Misc.isFinite(snpmed) && Misc.isFinite(cnmed)) {
				// shift snp and cn values towards a common median
				final double halfCnMinusSnp = (cnmed - snpmed) / 2;

				// Skipped entries also get shifted from 0 here, but the flag check below still
				// excludes them.
				for (int i = 0; i < regions.length; ++i) {
					if (cdf.isSnp(i))
						values[i] += halfCnMinusSnp;
					else
						values[i] -= halfCnMinusSnp;
				}
				Logger.getLogger(getClass().getName()).fine("cnmed-snpmed=" + 2 * halfCnMinusSnp);
			}
		}

		ValuedRegionListBuilder<Double> result = ValuedRegionLists.create(orgInfo, normValues.length);
		// store output regions and compute output values
		for (int i = 0; i < normValues.length; ++i) {
			// Same flag test as above, plus dropping non-finite ratios such as those from a zero
			// reference or a zero signal.
			if (regions[i] == null || (regions[i].flag != 1 && regions[i].flag != 3) || !Misc.isFinite(values[i]))
				continue;
			result.add(ValuedRegions.create(regions[i], values[i]));
		}
		return result.extract();
	}

	private Pair<ValuedRegionList<Double>, ValuedRegionList<Double>> splitCNAndSnpProbeSets(OrganismInfo orgInfo, float[][] probeSetValues, ChromosomeRegion[] regions, CDFData cdf) throws IOException {
		float[] normValues = CelReference.this.readArrayFromZip("probeset_intensities.dat");

		ValuedRegionListBuilder<Double> cn = ValuedRegionLists.create(orgInfo, normValues.length);
		ValuedRegionListBuilder<Double> snpCN = ValuedRegionLists.create(orgInfo, normValues.length);

		double log2 = Math.log(2);

		for (int i = 0; i < normValues.length; ++i) {
			if (regions[i] == null)
				continue;
			// No flag is read here, so every region on a known chromosome is eligible.
			final float val = probeSetValues[0][i] + (cdf.isSnp(i) ? probeSetValues[1][i] : 0);
			final double lograt = Math.log((double) val / normValues[i]) / log2;
			if (Misc.isFinite(lograt)) {
				@SuppressWarnings("unchecked")
				ValuedRegion<Double> region = ValuedRegions.create(regions[i], lograt);
				if (cdf.isSnp(i))
					snpCN.add(region);
				else
					cn.add(region);
			}
		}

		return Pair.create(cn.extract(), snpCN.extract());
	}

	/**
	 * Entry layout: an int count, then per region a UTF name, start, end and, in the flagged
	 * variant, one flag byte. Without the flagged entry every region gets flag 3, which admits it
	 * to both outputs.
	 */
	private FlaggedChromosomeRegion[] loadRegions(OrganismInfo orgInfo) throws IOException {
		// load region position and size information
		boolean hasFlag = true;
		DataInputStream in = getDataInputStream("flagged_chromosome_regions.dat");
		if (in == null) {
			in = getDataInputStream("chromosome_regions.dat");
			hasFlag = false;
		}
		final int size = in.readInt();
		FlaggedChromosomeRegion[] result = new FlaggedChromosomeRegion[size];
		for (int i = 0; i < size; ++i) {
			final String name = in.readUTF();
			// Names such as "7" become "chr7" before lookup.
			final String chrom = name.startsWith("chr") ? name : "chr" + name;
			final double start = in.readDouble();
			final double end = in.readDouble();
			byte flag = hasFlag ? in.readByte() : 3;

			// Unknown chromosomes leave a null slot so indices stay aligned with probe sets.
			if (orgInfo.isValidChromosomeName(chrom)) {
				final int chrInd = orgInfo.getChromosomeIndex(chrom);
				result[i] = new FlaggedChromosomeRegion(orgInfo, chrInd, start, end, flag);
			} else
				result[i] = null;
		}
		in.close();
		return result;
	}

	private CDFData getCDFData() throws IOException {
		DataInputStream in = getDataInputStream("probeset_definitions.dat");
		CDFData cdf = CDFData.fromSerialized(in);
		in.close();
		return cdf;
	}

	/**
	 * Row 0 holds the median of each probe set's A perfect-match probes, row 1 that of its B
	 * probes.
	 */
	private float[][] getProbeSetValues(float[] probeValues, CDFData cdf) {
		float[][] result = new float[2][cdf.perfectMatchProbesA.size()];

		for (int i = 0; i < cdf.perfectMatchProbesA.size(); ++i) {
			result[0][i] = median(probeValues, cdf.perfectMatchProbesA.get(i));
			result[1][i] = median(probeValues, cdf.perfectMatchProbesB.get(i));
		}

		return result;
	}

	/**
	 * Gathers the indexed probe values into a scratch array and takes their finite median.
	 */
	private float median(float[] allvalues, int[] inds) {
		float[] tmp = new float[inds.length];
		for (int i = 0; i < inds.length; ++i)
			tmp[i] = allvalues[inds[i]];
		return Array.finiteMedian(tmp);
	}

	/**
	 * The effects entry is one flat array in the same order as this walk: each probe set's A
	 * probes then its B probes, so ind runs on across probe sets.
	 */
	private void adjustProbeValues(float[] probeValues, CDFData cdf) throws IOException {
		float[] probeAdjustments = readArrayFromZip("probe_effects.dat");

		int ind = 0;
		for (int i = 0; i < cdf.perfectMatchProbesA.size(); ++i) {
			for (int pi : cdf.perfectMatchProbesA.get(i))
				probeValues[pi] -= probeAdjustments[ind++];
			for (int pi : cdf.perfectMatchProbesB.get(i))
				probeValues[pi] -= probeAdjustments[ind++];
		}
	}

	private void quantileNormalize(float[] probeValues, int[] nonSexProbes) throws IOException {
		float profile[] = readArrayFromZip("profile.dat");
		QuantileAggregator.reshapeBasedOnSubset(profile, probeValues, nonSexProbes);
	}

	/**
	 * Entry layout: an int count followed by that many floats.
	 */
	private float[] readArrayFromZip(String entry) throws IOException {
		DataInputStream in = getDataInputStream(entry);
		final int size = in.readInt();
		float[] result = new float[size];
		for (int i = 0; i < size; ++i)
			result[i] = in.readFloat();
		in.close();
		return result;
	}

	private DataInputStream getDataInputStream(String entryName) throws IOException {
		// Rewinds to the buffer's mark, so every entry lookup scans the zip from its start.
		referenceBuffered.reset();
		ZipInputStream zin = new ZipInputStream(referenceBuffered);

		boolean success = false;
		for (ZipEntry ze = zin.getNextEntry(); ze != null; ze = zin.getNextEntry()) {
			if (ze.getName().equals(entryName)) {
				success = true;
				break;
			}
		}

		// Returns null when the entry is absent, which loadRegions uses to fall back to the
		// unflagged regions entry.
		return success ? new DataInputStream(new BufferedInputStream(zin)) : null;
	}

}
