/*
 * Turns one CEL file's probe intensities into two genome-wide tracks: log2 copy-number ratios and
 * normalized B-allele frequencies. It uses a per-chip-type reference zip (.cnf) that supplies CDF
 * probe-set definitions, a quantile profile, probe effects, reference intensities, chromosome
 * regions and genotype cluster centres. readAsGenomeData loads the whole reference into
 * referenceBuffered, and each helper then rereads a named entry from it through
 * getDataInputStream, so that field must be set before any helper runs. Probe values are
 * quantile-normalized on autosomal probes, corrected by probe effects and collapsed to A and B
 * probe-set medians. The CN and SNP builders then read those medians, indexed in the same
 * probe-set order as the CDF lists and the region arrays.
 */
package bd.nexus.io.affycel;

import bd.collections.genome.GenomeData;
import bd.collections.genome.GenomeDataBuilder;
import bd.collections.tbl.CompoundTuple;
import bd.collections.tbl.SingletonTuple;
import bd.collections.tbl.Tuple;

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
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.framework.Progress;
import legacy.bd.math.QuantileAggregator;
import legacy.bd.util.Array;
import legacy.bd.util.CompletionException;
import legacy.bd.util.DoubleList;
import legacy.bd.util.Misc;
import legacy.bd.util.Pair;

public class CelToGenomeDataReader extends CelCommons {
    private OrganismInfo organism;
    /**
     * Whole reference zip held in memory; getDataInputStream rewinds it on every entry lookup, and
     * it is only set once readAsGenomeData has loaded the file.
     */
    private ByteArrayInputStream referenceBuffered;

    public CelToGenomeDataReader(OrganismInfo organism) {
        this.organism=organism;
    }
    
    /**
     * The reference is looked up as <chipType>.cnf in referenceDir; a missing file fails with a
     * CompletionException instead of returning anything.
     */
    private File getNormFile(String chipType, File referenceDir) {
        File f = new File(referenceDir,chipType+".cnf");
        if (!f.exists())
            throw new CompletionException("No reference file for chip type "+chipType+", expected file\n"+f.getPath()+"\ndoes not exist. Or if this is a Affymetrix 2.7M CEL file please process it using\nAffymetrix's ChAS software and load the CYCHP files into Nexus.");
        return f;
    }

    /**
     * Maps a raw B/(A+B) ratio onto a scale where the AA, AB and BB cluster centres land at 0, 0.5
     * and 1, interpolating linearly on whichever half the raw value falls in. A missing AB centre
     * becomes the midpoint of the other two. A missing homozygous centre is mirrored around AB and
     * held inside [0,1]. With both homozygous centres missing, the result is NaN.
     */
    private double normalizedBAlleleFreq(double nominalBAlleleFreq, double aa, double ab, double bb) {
        if (Double.isNaN(ab)) ab = (aa+bb)/2;
        boolean aaNaN = Double.isNaN(aa);
        boolean bbNaN = Double.isNaN(bb);
        if(aaNaN && bbNaN)
            return Double.NaN;
        // Example of the mirror: for ab=0.5 and bb=0.9, a missing aa becomes 0.1.
        if (aaNaN) aa = Math.max(0, 2*ab-bb);
        else if (bbNaN) bb = Math.min(1, 2*ab-aa);
        
        // Clamping the raw value to [aa,bb] keeps the result inside [0,1], because the chosen line
        // maps aa to 0 and bb to 1.
        double clippedBAlleleFreq = Math.max(aa, Math.min(bb, nominalBAlleleFreq));
        
        // line joining the AB cluster (at 0.5) and the nearer homozygous cluster (at 0 or 1)
        
        double y1 = 0.5;
        double x1 = ab;
        double y2, x2;
        if (nominalBAlleleFreq>ab) {
            y2 = 1;
            x2 = bb;
        } else {
            y2 = 0;
            x2 = aa;
        }
        // Example: aa=0.1, ab=0.5, bb=0.9 and nominal 0.7 pick the upper line with m=1.25 and
        // c=-0.125, giving 0.75.
        double m = (y2-y1)/(x2-x1);
        double c = (y1*x2-y2*x1)/(x2-x1);
        return m*clippedBAlleleFreq+c;
    }
    
    private CDFData getCDFData() throws IOException {
        DataInputStream in = getDataInputStream("probeset_definitions.dat");
        CDFData cdf = CDFData.fromSerialized(in);
        in.close();
        return cdf;
    }
    /**
     * Returns two rows indexed by probe set: row 0 holds the median of the A perfect-match probes
     * and row 1 that of the B probes, each taken with Array.finiteMedian.
     */
    private float[][] getProbeSetValues(float[] probeValues, CDFData cdf) {
        float[][] result = new float[2][cdf.perfectMatchProbesA.size()];
        for(int i=0;i<cdf.perfectMatchProbesA.size();i++) {
            result[0][i] = median(probeValues,cdf.perfectMatchProbesA.get(i));
            result[1][i] = median(probeValues,cdf.perfectMatchProbesB.get(i));
        }
        return result;
    }
    /**
     * Copies the selected probe values into a fresh array and takes their median there; allvalues
     * is only read.
     */
    private float median(float[] allvalues, int[] inds) {
        float[]tmp = new float[inds.length];
        for(int i=0;i<inds.length;i++)
            tmp[i] = allvalues[inds[i]];
        return Array.finiteMedian(tmp);
    }
    /**
     * Subtracts per-probe effects in place. The effects file is one flat list walked in this exact
     * order, each probe set's A probes and then its B probes, so these loops must match the order
     * in which the file was written.
     */
    private void adjustProbeValues(float[] probeValues, CDFData cdf) throws IOException {
        float[] probeAdjustments = readArrayFromZip("probe_effects.dat");
        int ind=0;
        for(int i=0;i<cdf.perfectMatchProbesA.size();i++) {
            for(int pi:cdf.perfectMatchProbesA.get(i))
                probeValues[pi] -= probeAdjustments[ind++];
            for(int pi:cdf.perfectMatchProbesB.get(i))
                probeValues[pi] -= probeAdjustments[ind++];
        }
    }
    /**
     * Reshapes all probe values in place toward the stored profile, passing the autosomal probe
     * indices as the subset.
     */
    private void quantileNormalize(float[] probeValues, int[] nonSexProbes) throws IOException {
        float[] profile = readArrayFromZip("profile.dat");
        QuantileAggregator.reshapeBasedOnSubset(profile, probeValues, nonSexProbes);
    }
    
    /**
     * Entry layout: a big-endian int count followed by that many floats, as DataInputStream reads
     * them.
     */
    private float[] readArrayFromZip(String entry) throws IOException {
        DataInputStream in = getDataInputStream(entry);
        int size = in.readInt();
        float[] result = new float[size];
        for(int i=0;i<size;i++) {
            result[i] = in.readFloat();
        }
        in.close();
        return result;
    }
    
    /**
     * Reads exactly length bytes in a single read call; a shorter read throws rather than leaving
     * part of the buffer as zeros.
     */
    private ByteArrayInputStream createByteInputStream(InputStream in, int length) {
        byte[] buffer = new byte[length];
        try {
            int readCount = in.read(buffer, 0, length);
            if (readCount!=length) throw new RuntimeException("Wrong length "+readCount);
            return new ByteArrayInputStream(buffer);
        } catch (IOException ioe) { throw new CompletionException(ioe); }
    }
    /**
     * Rewinds the in-memory zip to its start (a ByteArrayInputStream resets to position 0 when no
     * mark was set), then walks the entries until the name matches. The returned stream reads that
     * entry's bytes. Closing it has no effect on the ByteArrayInputStream, which is why later
     * lookups still work.
     */
    private DataInputStream getDataInputStream(String entryName) throws IOException {
        referenceBuffered.reset();
        ZipInputStream zin = new ZipInputStream(referenceBuffered);
        ZipEntry ze = zin.getNextEntry();
        while (!ze.getName().equals(entryName)) {
            ze = zin.getNextEntry();
        }
        return new DataInputStream(new BufferedInputStream(zin));
    }
    
    /**
     * Per-probe-set genomic locations stored column-wise; index i is the same probe set as index i
     * in the CDF lists. A negative chromosome index marks a probe set with no usable location.
     */
    private static class UnorderedChromRegionsArray {
        int xval = ChromosomeRegion.chrToIndex("chrX");
        int yval = ChromosomeRegion.chrToIndex("chrY");
        
        private int[] chromInds;
        private int[] starts;
        private int[] ends;
        private UnorderedChromRegionsArray(int size) {
            chromInds=new int[size];
            starts=new int[size];
            ends=new int[size];
        }
        private void set(int index, int chromInd,  int start, int end) {
            chromInds[index]=chromInd;
            starts[index]=start;
            ends[index]=end;
        }
        private int length() { return chromInds.length; }
        private boolean isValid(int i) { return chromInds[i]>=0; }
        private boolean isNonSex(int i) {
            return chromInds[i]>=0&&chromInds[i]!=xval&&chromInds[i]!=yval;
        }
        private String chromosome(int i) { return ChromosomeRegion.chromName(chromInds[i]); }
}
    
    /**
     * Each record is a chromosome name, with or without the chr prefix, and start and end as doubles,
     * truncated to int here.
     */
    private UnorderedChromRegionsArray loadRegionsArray() throws IOException {
        DataInputStream in = getDataInputStream("chromosome_regions.dat");
        int size = in.readInt();
        
        UnorderedChromRegionsArray result = new UnorderedChromRegionsArray(size);
        for(int i=0;i<size;i++) {
            String chrom = in.readUTF();
            double start = in.readDouble();
            double end = in.readDouble();
            
            // Names without the prefix get "chr" prepended so chrToIndex always sees one form; for
            // example, 7 becomes chr7.
            int chrInd = ChromosomeRegion.chrToIndex(chrom.startsWith("chr") ? chrom : "chr"+chrom);
            result.set(i,chrInd, (int)start, (int)end);
        }
        in.close();
        return result;
    }
    /**
     * Collects the A and B probe indices of every probe set located on a chromosome other than X
     * or Y. The first pass only counts, so the result array can be sized exactly; the second pass
     * copies in the same order.
     */
    private int[] nonSexProbes(CDFData cdf, UnorderedChromRegionsArray regions) {
        int nonSexProbesCount = 0;
        for(int i=0;i<cdf.perfectMatchProbesA.size();i++) {
            if (regions.isNonSex(i)) {
                nonSexProbesCount+=cdf.perfectMatchProbesA.get(i).length;
                nonSexProbesCount+=cdf.perfectMatchProbesB.get(i).length;
            }
        }
        int[] result = new int[nonSexProbesCount];
        int current = 0;
        for(int i=0;i<cdf.perfectMatchProbesA.size();i++) {
            if (regions.isNonSex(i)) {
                int[] inds = cdf.perfectMatchProbesA.get(i);
                System.arraycopy(inds,0,result,current,inds.length);
                current+=inds.length;
                inds = cdf.perfectMatchProbesB.get(i);
                System.arraycopy(inds,0,result,current,inds.length);
                current+=inds.length;
            }
        }
        return result;
    }
    
    /**
     * Builds the copy-number track: for each located probe set, log2 of its sample intensity over
     * the reference intensity. SNP sets sum their A and B medians, while other sets use A alone.
     */
    private GenomeData createGDCNVals(float[][] probeSetValues, UnorderedChromRegionsArray regions, CDFData cdf) throws IOException {
        float[] normValues = readArrayFromZip("probeset_intensities.dat");
        
        double log2 = Math.log(2);
        double[] values = new double[regions.length()];
        DoubleList snpValues = new DoubleList();
        DoubleList cnValues = new DoubleList();
        
        // The loop runs over the reference intensity count, so the region and probe-set arrays
        // must have at least that many entries.
        for(int i=0;i<normValues.length;i++) {
            if (regions.isValid(i)) {
                boolean isSnp = cdf.isSnp(i);
                float val = probeSetValues[0][i]+(isSnp?probeSetValues[1][i]:0);
                // Example: a sample value of 200 over a reference of 100 gives log2(2) = 1.
                values[i]= Math.log((double)val/normValues[i])/log2;
                if (isSnp)
                    snpValues.add(values[i]);
                else
                    cnValues.add(values[i]);
            }
        }
        // shift SNP and CN probe sets towards a common median
        if (snpValues.size()>0&&cnValues.size()>0) {
            double snpmed = Array.finiteMedian(snpValues.toDoubleArray());
            double cnmed = Array.finiteMedian(cnValues.toDoubleArray());
            if (Misc.isFinite(snpmed)&&Misc.isFinite(cnmed)) {
                // Each group moves half the gap, so both medians meet at their average; for
                // example, snpmed=-0.2 and cnmed=0.2 give a shift of 0.2, moving both to 0.
                double halfCnMinusSnp = (cnmed-snpmed)/2;
                // Runs over every probe set, located or not; unlocated ones are skipped when the
                // track is built below.
                for(int i=0;i<regions.length();i++) {
                    if (cdf.isSnp(i))
                        values[i]+=halfCnMinusSnp;
                    else
                        values[i]-=halfCnMinusSnp;
                }
                Logger.getLogger(getClass().getName()).fine("cnmed-snpmed="+2*halfCnMinusSnp);
            }
        }
        
        GenomeDataBuilder builder = GenomeDataBuilder.floatValuesBuilder();
        
        for(int i=0;i<normValues.length;i++) {
            if (regions.isValid(i)) {
                // Non-finite ratios, such as those from a zero intensity, are dropped rather than
                // stored.
                if (Misc.isFinite(values[i])) {
                    // Each row is (start, end) joined with the value and filed under the
                    // chromosome name.
                    Tuple tuple = new CompoundTuple(new SingletonTuple(regions.starts[i]),new SingletonTuple(regions.ends[i]));
                    tuple = new CompoundTuple(tuple, new SingletonTuple(values[i]));
                    builder.add(regions.chromosome(i), tuple);
                }
            }
        }
        return builder.extract();
    }
  
    /**
     * Builds the B-allele-frequency track. The cluster file holds three doubles (the AA, AB and BB
     * centres) for each probe set that has B probes, in probe-set order. It is therefore read for
     * every such set, even unlocated ones, to stay aligned.
     */
    private GenomeData createGDSNPVals(float[][] probeSetValues, UnorderedChromRegionsArray regions, CDFData cdf) throws IOException {
        DataInputStream in = getDataInputStream("b_allele_freq_clusters.dat");
        int count = 0;
        for(int i=0;i<cdf.perfectMatchProbesB.size();i++)
            if (cdf.perfectMatchProbesB.get(i).length>0) count++;
        GenomeDataBuilder builder = GenomeDataBuilder.floatValuesBuilder();
        Logger.getLogger(getClass().getName()).fine("snp probeSet count = "+count);
        int badReferenceCount=0;
        for(int i=0;i<cdf.perfectMatchProbesB.size();i++) {
                if (cdf.perfectMatchProbesB.get(i).length>0) {
                    double aa = in.readDouble();
                    double ab = in.readDouble();
                    double bb = in.readDouble();
                    int nanRefs=0;
                    nanRefs+=Double.isNaN(aa)?1:0;
                    nanRefs+=Double.isNaN(ab)?1:0;
                    nanRefs+=Double.isNaN(bb)?1:0;
                    double newEstimate;
                    // Centres must be strictly ordered and may lack at most one value. Comparisons
                    // with NaN are false, so a single missing centre passes here and is filled in
                    // by normalizedBAlleleFreq.
                    if (aa>=ab||ab>=bb||aa>=bb||nanRefs>=2) {
                        newEstimate = Double.NaN;
                        badReferenceCount++;
                    } else {
                        
                        // Raw B share of the total; for example, A=300 and B=100 give 0.25.
                        double nominalBAlleleFreq = probeSetValues[1][i]/((double)probeSetValues[0][i]+probeSetValues[1][i]);
                        
                        newEstimate = normalizedBAlleleFreq(nominalBAlleleFreq,aa,ab,bb);
                        
                        if (newEstimate>1.01) {
                            normalizedBAlleleFreq(nominalBAlleleFreq,aa,ab,bb);
                        }
                    }
                    if (regions.isValid(i)) {
                        if (Misc.isFinite(newEstimate)) {
                            Tuple tuple = new CompoundTuple(new SingletonTuple(regions.starts[i]),new SingletonTuple(regions.ends[i]));
                            tuple = new CompoundTuple(tuple, new SingletonTuple(newEstimate));
                            builder.add(regions.chromosome(i), tuple);
                        }
                    }
                }
        }
        GenomeData finalResult = builder.extract();
        System.err.append("bad reference count = "+badReferenceCount);
        in.close();
        return finalResult;
    }
    /**
     * Runs the whole pipeline and returns the copy-number track first and the B-allele track
     * second, or null as soon as progr reports cancellation. The order matters: the reference must
     * be buffered before any entry is read, and normalization and probe-effect correction change
     * data in place before the medians are taken.
     */
    public Pair<GenomeData,GenomeData> readAsGenomeData(File celFile, File referenceDir, Progress progr) throws IOException {
        String sref = "Cel Reference: ";
        CelData cel = new CelData(celFile,progr);
        float[] data = cel.probes;
        
        progr.setText(sref+"Norm file");
		File normFile = getNormFile(cel.chipType, referenceDir);
		// Drops the CEL object once its probes and chip type have been taken.
		cel = null;
		InputStream normIn = new BufferedInputStream(new FileInputStream(normFile));
		try {
			// The int cast requires the reference file to fit in an int-sized byte array.
			referenceBuffered=createByteInputStream(normIn,(int)normFile.length());
		} finally {
			normIn.close();
		}
        
        if (progr.isCancelled()) return null;
        progr.setText(sref+"Retrieving CDF data");
        CDFData cdf = getCDFData();
        progr.setText(sref+"Loading regions");
        UnorderedChromRegionsArray regions = loadRegionsArray();
        if (progr.isCancelled()) return null;
        progr.setText(sref+"Quantile normalize");
        quantileNormalize(data,nonSexProbes(cdf,regions));
        if (progr.isCancelled()) return null;
        progr.setText(sref+"Adjust probe values");
        adjustProbeValues(data,cdf);
		if (progr.isCancelled()) return null;
        progr.setText(sref+"Probeset values");
        float[][] probeSetValues = getProbeSetValues(data, cdf);
		if (progr.isCancelled()) return null;
        data=null; //Free up memory
        progr.setText(sref+"CN values");
        GenomeData cnvals=createGDCNVals(probeSetValues, regions, cdf);
		if (progr.isCancelled()) return null;
        progr.setText(sref+"SNP values");
        GenomeData snpvals=createGDSNPVals(probeSetValues, regions, cdf);
		referenceBuffered.close();
        return Pair.create(cnvals,snpvals);
    }
}
