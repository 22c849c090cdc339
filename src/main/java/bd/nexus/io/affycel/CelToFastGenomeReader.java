/*
 * Reads a CEL file's probe intensities and turns them into two genome-wide tracks: log2
 * copy-number ratios and normalized B-allele frequencies. It does this with a per-chip-type
 * reference zip that is held in memory. readFastGenomeData sets the order: load the reference
 * bytes into referenceBuffered, read the probeset definitions and region coordinates,
 * quantile-normalize against a stored profile using non-sex probes, subtract per-probe effects,
 * take A and B medians per probeset, then build both tracks. Every reference entry is read through
 * getDataInputStream, which rewinds the shared buffer, so entries can be read in any order once
 * referenceBuffered is set. Probesets, regions and reference arrays are matched only by index.
 */
package bd.nexus.io.affycel;

import bd.common.genome.fast.FloatValRegionList;
import bd.common.genome.fast.FloatValRegionListBuilder;
import bd.common.genome.fast.ValuedGenome;
import bd.common.genome.fast.ValuedGenomeBuilder;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.framework.Progress;
import legacy.bd.math.QuantileAggregator;
import legacy.bd.util.Array;
import legacy.bd.util.CompletionException;
import legacy.bd.util.DoubleList;
import legacy.bd.util.Misc;
import legacy.bd.util.Pair;

public class CelToFastGenomeReader extends CelCommons {

    /**
     * The whole reference file's bytes, shared by every reading helper. Since no mark is ever set,
     * reset() always returns to byte 0.
     */
    private ByteArrayInputStream referenceBuffered;

    /**
     * Retrieves a reference File which has to be located in the given referenceDir directory. However, if the return
     * File does not exist, a CompletionException is thrown.
     */
    private File getNormFile(String chipType, File referenceDir) {
        // The reference is looked up only by chip type plus ".cnf" inside referenceDir. No other
        // directory is searched.
        File f = new File(referenceDir, chipType + ".cnf");
        if (!f.exists()) {
            throw new CompletionException("No reference file for chip type " + chipType + ", expected file\n" +
                    f.getPath() + "\ndoes not exist. " +
                    "Or if this is a Affymetrix 2.7M CEL file please process it using\n" +
                    "Affymetrix's ChAS software and load the CYCHP files into Nexus.");
        }
        return f;
    }

    /**
     * Maps a raw B fraction piecewise-linearly so that the AA cluster centre goes to 0, AB to 0.5
     * and BB to 1. A missing AB is replaced by the midpoint of AA and BB.
     */
    private double normalizedBAlleleFreq(double nominalBAlleleFreq, double aa, double ab, double bb) {
        if (Double.isNaN(ab))
            ab = (aa + bb) / 2;
        boolean aaNaN = Double.isNaN(aa);
        boolean bbNaN = Double.isNaN(bb);
        // With both homozygous centres missing there is nothing to map against. With one missing,
        // it is mirrored about AB and clamped to [0,1]. For example, ab=0.5 and bb=0.8 give
        // aa=0.2.
        if (aaNaN && bbNaN)
            return Double.NaN;
        else if (aaNaN)
            aa = Math.max(0, 2 * ab - bb);
        else if (bbNaN)
            bb = Math.min(1, 2 * ab - aa);
        // Clamping the input to [aa, bb] keeps the result in [0,1] whenever aa < ab < bb. A NaN
        // input passes through Math.min and Math.max and yields NaN.
        double clippedBAlleleFreq = Math.max(aa, Math.min(bb, nominalBAlleleFreq));
        // linear map through (ab, 0.5) and either (bb, 1) or (aa, 0)
        double y1 = 0.5;
        double x1 = ab;
        double y2;
        double x2;
        // The segment is chosen from the unclipped input compared with ab: above ab uses the AB–BB
        // line, otherwise the AA–AB line.
        if (nominalBAlleleFreq > ab) {
            y2 = 1;
            x2 = bb;
        } else {
            y2 = 0;
            x2 = aa;
        }
        // Slope and intercept of the line through (x1,y1) and (x2,y2). Example: aa=0.1, ab=0.5,
        // bb=0.9, input 0.7 gives m=1.25, c=-0.125, result 0.75.
        double m = (y2 - y1) / (x2 - x1);
        double c = (y1 * x2 - y2 * x1) / (x2 - x1);
        return m * clippedBAlleleFreq + c;
    }

    private CDFData getCDFData() throws IOException {
        DataInputStream in = getDataInputStream("probeset_definitions.dat");
        CDFData cdf = CDFData.fromSerialized(in);
        in.close();
        return cdf;
    }

    /**
     * First level index selects the A (0) or B (1) probes, second level index enumerates the probesets.
     */
    private float[][] getProbeSetValues(float[] probeValues, CDFData cdf) {
        float[][] result = new float[2][cdf.perfectMatchProbesA.size()];
        for (int i = 0; i < cdf.perfectMatchProbesA.size(); i++) {
            result[0][i] = median(probeValues, cdf.perfectMatchProbesA.get(i)); // both SNP and non-SNP
            result[1][i] = median(probeValues, cdf.perfectMatchProbesB.get(i)); // only SNP
        }
        return result;
    }

    /**
     * Copies only the selected intensities into a scratch array, so finiteMedian sees just this
     * probeset's values.
     */
    private float median(float[] allvalues, int[] inds) {
        float[] tmp = new float[inds.length];
        for (int i = 0; i < inds.length; i++)
            tmp[i] = allvalues[inds[i]];
        return Array.finiteMedian(tmp);
    }

    /**
     * probe_effects.dat is one flat array consumed in step: for each probeset, its A probes and
     * then its B probes. If probeset 0 has 3 A and 2 B probes, it uses entries 0–4 and probeset 1
     * starts at 5. The probe list order must match that layout.
     */
    private void adjustProbeValues(float[] probeValues, CDFData cdf) throws IOException {
        float[] probeAdjustments = readArrayFromZip("probe_effects.dat");
        int ind = 0;
        for (int i = 0; i < cdf.perfectMatchProbesA.size(); i++) {
            for (int pi : cdf.perfectMatchProbesA.get(i))
                probeValues[pi] -= probeAdjustments[ind++];
            for (int pi : cdf.perfectMatchProbesB.get(i))
                probeValues[pi] -= probeAdjustments[ind++];
        }
    }

    /**
     * Hands the stored profile, the probe array and the non-sex probe indices to
     * QuantileAggregator, so X and Y probes are left out of the subset. readFastGenomeData keeps
     * using the same array afterwards.
     */
    private void quantileNormalize(float[] probeValues, int[] nonSexProbes) throws IOException {
        float[] profile = readArrayFromZip("profile.dat");
        QuantileAggregator.reshapeBasedOnSubset(profile, probeValues, nonSexProbes);
    }

    /**
     * Entry layout is a big-endian int count followed by that many floats. A negative count raises
     * NegativeArraySizeException.
     */
    private float[] readArrayFromZip(String entry) throws IOException {
        DataInputStream in = getDataInputStream(entry);
        int size = in.readInt();
        float[] result = new float[size];
        for (int i = 0; i < size; i++)
            result[i] = in.readFloat();
        in.close();
        return result;
    }

    /**
     * Requires a single read call to fill the whole buffer; a shorter read throws
     * RuntimeException. An IOException is rethrown as CompletionException.
     */
    private ByteArrayInputStream createByteInputStream(InputStream in, int length) {
        byte[] buffer = new byte[length];
        try {
            int readCount = in.read(buffer, 0, length);
            if (readCount != length)
                throw new RuntimeException("Wrong length " + readCount);
            return new ByteArrayInputStream(buffer);
        } catch (IOException ioe) {
            throw new CompletionException(ioe);
        }
    }

    /**
     * Retrieves one of the files packaged in the reference zip.
     *
     * @param entryName one of the packaged files like "profile.dat".
     * @return DataInputStream from which to read the requested object.
     * @throws IOException
     */
    private DataInputStream getDataInputStream(String entryName) throws IOException {
        // Each lookup rescans the zip from its first entry. If the name is absent, getNextEntry
        // returns null and getName throws NullPointerException.
        referenceBuffered.reset();
        ZipInputStream zin = new ZipInputStream(referenceBuffered);
        ZipEntry ze = zin.getNextEntry();
        while (!ze.getName().equals(entryName))
            ze = zin.getNextEntry();
        // The returned stream yields only the found entry's data. Closing it reaches the
        // ByteArrayInputStream, whose close has no effect, so the buffer stays usable for the next
        // lookup.
        return new DataInputStream(new BufferedInputStream(zin));
    }

    /**
     * Parallel arrays indexed by probeset number. A negative chromosome index marks a probeset
     * with no usable region.
     */
    private static class ChromosomeRegionSequence {
        int xval = ChromosomeRegion.chrToIndex("chrX");
        int yval = ChromosomeRegion.chrToIndex("chrY");

        private int[] chromInds;
        private int[] starts;
        private int[] ends;

        private ChromosomeRegionSequence(int size) {
            chromInds = new int[size];
            starts = new int[size];
            ends = new int[size];
        }

        private void set(int index, int chromInd, int start, int end) {
            chromInds[index] = chromInd;
            starts[index] = start;
            ends[index] = end;
        }

        private int length() {
            return chromInds.length;
        }

        private boolean isValid(int i) {
            return chromInds[i] >= 0;
        }

        /**
         * True only for valid regions not on chrX or chrY. These probes form the subset used for
         * quantile normalization.
         */
        private boolean isNonSex(int i) {
            return chromInds[i] >= 0 && chromInds[i] != xval && chromInds[i] != yval;
        }

        private String chromosome(int i) {
            return ChromosomeRegion.chromName(chromInds[i]);
        }
    }

    /**
     * Each record is a UTF chromosome name followed by start and end as doubles, which are
     * truncated to int. Names lacking the "chr" prefix get it, so "7" becomes "chr7".
     */
    private ChromosomeRegionSequence loadRegionsArray() throws IOException {
        DataInputStream in = getDataInputStream("chromosome_regions.dat");
        int size = in.readInt();
        ChromosomeRegionSequence result = new ChromosomeRegionSequence(size);
        for (int i = 0; i < size; i++) {
            String chrom = in.readUTF();
            double start = in.readDouble();
            double end = in.readDouble();
            int chrInd = ChromosomeRegion.chrToIndex(chrom.startsWith("chr") ? chrom : "chr" + chrom);
            result.set(i, chrInd, (int) start, (int) end);
        }
        in.close();
        return result;
    }

    /**
     * Runs two passes, counting first and then copying, so the result is sized exactly. Two
     * non-sex probesets with 3+2 and 4+0 probes give 9 indices, A before B within each, in
     * probeset order.
     */
    private int[] nonSexProbes(CDFData cdf, ChromosomeRegionSequence regions) {
        int nonSexProbesCount = 0;
        for (int i = 0; i < cdf.perfectMatchProbesA.size(); i++) {
            if (regions.isNonSex(i)) {
                nonSexProbesCount += cdf.perfectMatchProbesA.get(i).length;
                nonSexProbesCount += cdf.perfectMatchProbesB.get(i).length;
            }
        }
        int[] result = new int[nonSexProbesCount];
        int current = 0;
        for (int i = 0; i < cdf.perfectMatchProbesA.size(); i++) {
            if (regions.isNonSex(i)) {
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

    private ValuedGenome<FloatValRegionList> createCNVals(float[][] probeSetValues, ChromosomeRegionSequence regions,
                      CDFData cdf) throws IOException {
        // Holds one reference intensity per probeset. The loops below run to its length and index
        // regions, probeSetValues and values with the same i, so those must be at least as long.
        float[] normValues = readArrayFromZip("probeset_intensities.dat");
        double log2 = Math.log(2);
        double[] values = new double[regions.length()];
        DoubleList snpValues = new DoubleList();
        DoubleList cnValues = new DoubleList();
        for (int i = 0; i < normValues.length; i++) {
            if (regions.isValid(i)) {
                boolean isSnp = cdf.isSnp(i);
                // SNP probesets use the sum of the A and B medians and the others use the A median
                // only. For example, val=800 against a reference of 400 gives log2(2)=1.
                float val = probeSetValues[0][i] + (isSnp ? probeSetValues[1][i] : 0);
                values[i] = Math.log((double) val / normValues[i]) / log2;
                if (isSnp)
                    snpValues.add(values[i]);
                else
                    cnValues.add(values[i]);
            }
        }
        // Moves the SNP and non-SNP groups toward each other by half the gap between their
        // medians. With snpmed=0.2 and cnmed=-0.1 the shift is -0.15, and both medians land on
        // 0.05. Centring is skipped when either group is empty or either median is not finite.
        if (snpValues.size() > 0 && cnValues.size() > 0) {
            double snpmed = Array.finiteMedian(snpValues.toDoubleArray());
            double cnmed = Array.finiteMedian(cnValues.toDoubleArray());
            if (Misc.isFinite(snpmed) && Misc.isFinite(cnmed)) {
                double halfCnMinusSnp = (cnmed - snpmed) / 2;
                for (int i = 0; i < regions.length(); i++) {
                    if (cdf.isSnp(i))
                        values[i] += halfCnMinusSnp;
                    else
                        values[i] -= halfCnMinusSnp;
                }
                Logger.getLogger(getClass().getName()).fine("cnmed-snpmed=" + 2 * halfCnMinusSnp);
            }
        }

        ValuedGenomeBuilder<FloatValRegionListBuilder> builder =
                ValuedGenomeBuilder.createFloatRegionsBuilder(ChromosomeRegion.chromCount(), 1000);
        for (int i = 0; i < normValues.length; i++) {
            // Only finite values at valid regions enter the track. Invalid or non-finite probesets
            // leave no entry at all.
            if (regions.isValid(i) && Misc.isFinite(values[i])) {
                builder.chr(regions.chromInds[i]).add(regions.starts[i], regions.ends[i], (float) values[i]);
            }
        }
        return builder.extract();
    }

    /**
     * The cluster file holds three doubles per probeset with a non-empty B list, in probeset
     * order: the AA, AB and BB centres. Probesets with empty B lists have no record.
     */
    private ValuedGenome<FloatValRegionList> createSNPVals(float[][] probeSetValues, ChromosomeRegionSequence regions,
                     CDFData cdf) throws IOException {
        DataInputStream in = getDataInputStream("b_allele_freq_clusters.dat");
        int count = 0;
        for (int i = 0; i < cdf.perfectMatchProbesB.size(); i++) {
            if (cdf.perfectMatchProbesB.get(i).length > 0)
                count++;
        }
        ValuedGenomeBuilder<FloatValRegionListBuilder> builder =
                ValuedGenomeBuilder.createFloatRegionsBuilder(ChromosomeRegion.chromCount(), 1000);
        Logger.getLogger(getClass().getName()).fine("snp probeSet count = " + count);
        int badReferenceCount = 0;
        for (int i = 0; i < cdf.perfectMatchProbesB.size(); i++) {
            if (cdf.perfectMatchProbesB.get(i).length > 0) {
                // The three centres are read before any check, even for invalid regions, so the
                // stream stays aligned with the probeset index.
                double aa = in.readDouble();
                double ab = in.readDouble();
                double bb = in.readDouble();
                int nanRefs = 0;
                nanRefs += Double.isNaN(aa) ? 1 : 0;
                nanRefs += Double.isNaN(ab) ? 1 : 0;
                nanRefs += Double.isNaN(bb) ? 1 : 0;
                double newEstimate;
                // Rejects centres that are out of order or have two or more missing. Because NaN
                // comparisons are false, a single missing centre passes here and is filled in by
                // normalizedBAlleleFreq.
                if (aa >= ab || ab >= bb || aa >= bb || nanRefs >= 2) {
                    newEstimate = Double.NaN;
                    badReferenceCount++;
                } else {
                    // B share of the total, computed in double. For example, A=300 and B=100 give
                    // 0.25.
                    double nominalBAlleleFreq = probeSetValues[1][i] / ((double) probeSetValues[0][i] + probeSetValues[1][i]);
                    newEstimate = normalizedBAlleleFreq(nominalBAlleleFreq, aa, ab, bb);
                    if (newEstimate > 1.01){
                        normalizedBAlleleFreq(nominalBAlleleFreq, aa, ab, bb);
                    }

                }
                if (regions.isValid(i) && Misc.isFinite(newEstimate))
                    builder.chr(regions.chromInds[i]).add(regions.starts[i], regions.ends[i], (float) newEstimate);
            }
        }
        ValuedGenome<FloatValRegionList> finalResult = builder.extract();
        System.err.append("bad reference count = " + badReferenceCount);
        in.close();
        return finalResult;
    }

    /**
     * Returns null if cancellation is seen at any checkpoint; otherwise it returns the copy-number
     * track first and the B-allele track second. The reference file is fully read into memory
     * before its stream is closed in the finally block.
     */
    public Pair<ValuedGenome<FloatValRegionList>, ValuedGenome<FloatValRegionList>> readFastGenomeData(
        File celFile, File referenceDir, Progress progr) throws IOException {
        String sref = "Cel Reference: ";
        CelData cel = new CelData(celFile, progr);
        float[] data = cel.probes;
        progr.setText(sref + "Norm file");
        File normFile = getNormFile(cel.chipType, referenceDir);
        // Only the probe array and chip type are needed from the CEL data, so the reference to it
        // is dropped here.
        cel = null;
        InputStream normIn = new BufferedInputStream(new FileInputStream(normFile));
        try {
            referenceBuffered = createByteInputStream(normIn, (int)normFile.length());
        } finally {
            normIn.close();
        }
        if (progr.isCancelled()) return null;

        progr.setText(sref + "Retrieving CDF data");
        final CDFData cdf = getCDFData();
        progr.setText(sref + "Loading regions");
        // The regions must be loaded before normalization because nonSexProbes needs them to
        // choose the probe subset.
        final ChromosomeRegionSequence regions = loadRegionsArray();

        if (progr.isCancelled()) return null;
        progr.setText(sref + "Quantile normalize");
        quantileNormalize(data, nonSexProbes(cdf, regions));
        if (progr.isCancelled()) return null;
        progr.setText(sref + "Adjust probe values");
        adjustProbeValues(data, cdf);
        if (progr.isCancelled()) return null;
        progr.setText(sref + "Probeset values");
        final float[][] probeSetValues = getProbeSetValues(data, cdf);
        if (progr.isCancelled()) return null;
        data = null; // so it can be garbage collected
        progr.setText(sref + "CN values");
        ValuedGenome<FloatValRegionList> cnvals = createCNVals(probeSetValues, regions, cdf);
        if (progr.isCancelled()) return null;
        progr.setText(sref + "SNP values");
        ValuedGenome<FloatValRegionList> snpvals = createSNPVals(probeSetValues, regions, cdf);
        referenceBuffered.close();
        return Pair.create(cnvals, snpvals);
    }
}
