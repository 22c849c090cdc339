package bd.nexus.io.affycel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.framework.Progress;
import legacy.bd.math.QuantileAggregator;
import legacy.bd.math.regression.RobustRegression;
import legacy.bd.util.Array;
import legacy.bd.util.Lists;
import legacy.bd.util.Maps;
import legacy.bd.util.Pair;
import legacy.bd.util.StringUtil;
import legacy.bd.util.Triple;

/**
 * For generating .cnf files needed to do subsequent analysis of affymetrix oligo data.
 */
public class CelReferenceCreatorCore extends CelCommons
{
	private static Logger logger()
	{
		return Logger.getLogger(CelReferenceCreatorCore.class.getName());
	}

	private static final int FIRST=0, SECOND=1;

	/**
	 * Creates cnf files for use in copy number analysis
	 * @param chipDefinitionFile file that describes the type of chip being used
	 * @param chipLocationFiles chr, start, end locations of each probe
	 * @param celOrCHPFileLocations directories containing cel, and optionally chp files
	 * @param outputLocation where to write the cnf files
	 * @param prog progress object
	 * @throws IOException
	 */
	public static File create(File chipDefinitionFile, List<File> chipLocationFiles,
	                          List<File> celOrCHPFileLocations, String outputLocation, String sourceName, Progress prog) throws IOException
	{
		if (!chipDefinitionFile.exists()||chipDefinitionFile.isDirectory())
			throw new IllegalArgumentException("cdf file does not exist or is directory");

		Comparator<File> fileComparator = new Comparator<File>()
		{
			public int compare(File o1, File o2)
			{
				return o1.getName().compareToIgnoreCase(o2.getName());
			}
		};

		//Get all of the chp files and cel files.
		List<File> chpFiles = getFiles(celOrCHPFileLocations, ".chp");
		Collections.sort(chpFiles, fileComparator);

		List<File> celFiles = getFiles(celOrCHPFileLocations, ".cel");
		Collections.sort(celFiles, fileComparator);

		if (chpFiles.size()>0)
		{
			ensureMatch(celFiles, chpFiles);
			Set<String> celnames = getSampleNames(celFiles);
			List<File> matched = new ArrayList<File>();
			for (File f : chpFiles)
				if (celnames.contains(getSampleName(f)))
					matched.add(f);
			chpFiles = matched;
		}

		//Load probe definitions
		prog.setText("Loading cdf file");
		CDFData cdf = new CDFData(chipDefinitionFile);

		prog.setText("writing cdf info");

		boolean hasOutputLocation = (outputLocation!=null&&!"".equals(outputLocation.trim()));
		boolean hasSourceName = (sourceName!=null&&!"".equals(sourceName.trim()));
		File outputFile = null;
		if (hasOutputLocation&&hasSourceName)
			outputFile = new File(outputLocation, sourceName+".cnf");
		else if (!hasOutputLocation&&hasSourceName)
			outputFile = new File(sourceName+".cnf");
		else if (hasOutputLocation&&!hasSourceName)
			outputFile = new File(outputLocation, cdf.chipType+".cnf");
		else
			outputFile = new File(cdf.chipType+".cnf");

		//open output streams
		ZipOutputStream zout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outputFile.getAbsoluteFile())));
		try
		{

		//write CDF data
		writeCDFInfo(zout, cdf);
		logger().fine("CDF info written");

		//write probe positions - these come back in the same order they go in - a good thing.
		prog.setText("writing probe locations");

		// Returns bitsets indexed by probeset position, marking the X and Y chromosome probesets.
		Pair<BitSet,BitSet> sexChromInfo = writeLocations(zout, chipLocationFiles, cdf);
		logger().fine("locations written");
		final BitSet xSet = sexChromInfo.first;
		final BitSet ySet = sexChromInfo.second;

		//create profile file
		prog.setText("creating profile");

		int[] nonSexProbes = nonSexProbes(cdf, xSet, ySet);

		// The profile is built from autosomal probes only and compressed to 10000 quantiles.
		float[] profile = createProfile(celFiles, nonSexProbes, 10000);

		prog.setText("writing profile");
		writeArray(zout, profile, "profile.dat");

		//create database of values that have been snapped to the quantile profile
		prog.setText("normalizing");
		Pair<List<File>, List<double[]>> info = normalize(cdf, celFiles, profile, nonSexProbes, xSet, ySet);
		// Both are cleared to let large arrays be collected before the probe effect pass.
		nonSexProbes = null; //for gc
		profile = null; //for gc

		List<File> normedProbeFiles = info.first;
		List<double[]> genderStatsList = info.second;
		Pair<int[], int[]> maleFemaleIndexPair = inferGenders(genderStatsList);
		logger().fine("cels normalized");

		//compute probe effects and probeset effects
		prog.setText("computing probe effects");
		Pair<float[], float[]> probeEffectsInfo = computeProbeEffects(cdf, normedProbeFiles, xSet, ySet, maleFemaleIndexPair.first, maleFemaleIndexPair.second);
		maleFemaleIndexPair = null;//for gc
		logger().fine("probe effects computed");

		writeArray(zout, probeEffectsInfo.first, "probe_effects.dat");
		logger().fine("probe effects written");
		writeArray(zout, probeEffectsInfo.second, "probeset_intensities.dat");
		logger().fine("probeset intensities written");

		prog.setText("creating call files");

		List<File> callFiles = null; //create call files
		// Existing CHP calls are used when present; otherwise genotypes are called from the A/B
		// values.
		if (chpFiles.size()>0)
		{
			callFiles = createCallFiles(chpFiles, cdf);
		}
		else
		{
			File allelesFile = writeAlleleValuesFile(normedProbeFiles, probeEffectsInfo.first, cdf);
			callFiles = createCallFilesFromScratch(allelesFile);
		}

		prog.setText("creating b-allele info");
		createBAlleleFile(callFiles, normedProbeFiles, probeEffectsInfo.first, cdf, zout);
		logger().fine("B allele stuff written");

		// Closing the zip also closes the underlying file; each entry's wrapper stream has only
		// been flushed, not closed, so that the zip stays open until here.
		}
		finally
		{
			zout.close();
		}

		logger().fine("File " + outputFile.getAbsolutePath()+" created");

		return outputFile;
	}

	private static Pair<int[], int[]> inferGenders(List<double[]> genderStatsList)
	{
		List<Integer> male = new ArrayList<Integer>();
		List<Integer> female = new ArrayList<Integer>();
		for (int i = 0; i<genderStatsList.size(); i++)
		{
			double[] val = genderStatsList.get(i);
			logger().fine("gender score "+i+" "+val[0]+"\t"+val[1]);
			// A sample whose X-to-autosome ratio is above 0.82 is taken as female; everyone else,
			// including samples with a NaN score, is taken as male. The Y score is only logged.
			if (val[0]>0.82)
				female.add(i);
			else
				male.add(i);
		}
		return Pair.create(Lists.toInt(male), Lists.toInt(female));
	}

	private static int[] nonSexProbes(CDFData cdf, BitSet xSet, BitSet ySet)
	{
		int nonSexProbesCnt = 0;
		for (int i = 0; i<cdf.perfectMatchProbesA.size(); i++)
		{
			if (!xSet.get(i)&&!ySet.get(i))
			{
				nonSexProbesCnt += cdf.perfectMatchProbesA.get(i).length;
				nonSexProbesCnt += cdf.perfectMatchProbesB.get(i).length;
			}
		}
		int[] nonSexProbes = new int[nonSexProbesCnt];
		int cnt = 0;
		for (int i = 0; i<cdf.perfectMatchProbesA.size(); i++)
		{
			if (!xSet.get(i)&&!ySet.get(i))
			{
				int[] inds = cdf.perfectMatchProbesA.get(i);
				System.arraycopy(inds, 0, nonSexProbes, cnt, inds.length);
				cnt += inds.length;
				inds = cdf.perfectMatchProbesB.get(i);
				System.arraycopy(inds, 0, nonSexProbes, cnt, inds.length);
				cnt += inds.length;
			}
		}
		return nonSexProbes;
	}

	private static void writeArray(ZipOutputStream zout, float[] values, String entryName) throws IOException
	{
		// The wrapper is flushed but not closed, since closing it would close the zip stream.
		zout.putNextEntry(new ZipEntry(entryName));
		DataOutputStream dout = new DataOutputStream(new BufferedOutputStream(zout));
		write(dout, values);
		dout.flush();
		zout.closeEntry();
	}

	private static void writeCDFInfo(ZipOutputStream zout, CDFData cdf) throws IOException
	{
		zout.putNextEntry(new ZipEntry("probeset_definitions.dat"));
		DataOutputStream dout = new DataOutputStream(new BufferedOutputStream(zout));
		cdf.serialize(dout);
		dout.flush();
		zout.closeEntry();
	}

	private static void write(DataOutputStream dout, float[] probes) throws IOException
	{
		dout.writeInt(probes.length);
		for (float f: probes)
			dout.writeFloat(f);
	}

	private static List<DataInputStream> createInputStreams(List<File> normedProbeFiles) throws IOException
	{
		List<DataInputStream> result = new ArrayList<DataInputStream>(normedProbeFiles.size());
		for (File f: normedProbeFiles)
			result.add(new DataInputStream(new BufferedInputStream(new FileInputStream(f))));
		return result;
	}

	private static void createBAlleleFile(List<File> callFiles, List<File> normedProbeFiles, float[] probeEffects, CDFData cdf, ZipOutputStream zout) throws IOException
	{
		List<DataInputStream> calls = createInputStreams(callFiles);
		List<DataInputStream> probes = createInputStreams(normedProbeFiles);
		zout.putNextEntry(new ZipEntry("b_allele_freq_clusters.dat"));
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(zout));

		int probeBase = 0;
		int badBAllelesCount = 0;
		for (int i = 0; i < cdf.perfectMatchProbesA.size(); i++)
		{
			int aSize = cdf.perfectMatchProbesA.get(i).length;
			int bSize = cdf.perfectMatchProbesB.get(i).length;
			double[] scores = computeBAlleleClusters(calls, probes, probeEffects, probeBase, aSize, bSize);
			// Only SNP probesets are written, three doubles each, so this entry lines up with the
			// call files rather than with all probesets.
			if (bSize>0)
			{
				for (int j = 0; j<scores.length; j++)
					out.writeDouble(scores[j]);
				// Cluster medians are expected to rise in the order of calls 6, 8, 7; a probeset
				// breaking that order is only counted and logged, and its values are still
				// written.
				if (scores[0]>scores[1]||scores[1]>scores[2])
					badBAllelesCount++;
			}
			probeBase += aSize + bSize;
		}
		logger().fine("Bad B alleles count : "+badBAllelesCount);
		for (DataInputStream s : calls)
			s.close();
		for (DataInputStream s : probes)
			s.close();
		out.flush();
		zout.closeEntry();
	}

	private static double[] computeBAlleleClusters(List<DataInputStream> callStreams, List<DataInputStream> probeStreams, float[] probeEffects, int probeBase, int aSize, int bSize) throws IOException
	{
		double[] bAlleleFreq = new double[callStreams.size()];
		for (int i = 0; i<probeStreams.size(); i++)
		{
			DataInputStream in = probeStreams.get(i);
			double avalue = computeProbeSetValue(in, probeEffects, probeBase, aSize);
			double bvalue = computeProbeSetValue(in, probeEffects, probeBase+aSize, bSize);
			// Fraction of signal from the B allele, e.g. A=300, B=100 gives 0.25. Probe streams
			// are read for every probeset whatever bSize is, to keep them aligned.
			bAlleleFreq[i] = bvalue/(avalue + bvalue);
		}
		// Call files hold one byte per SNP probeset only (bSize > 0), so a call byte is read only
		// for those; reading one for non-SNP probesets would shift every later call.
		if (bSize>0)
		{
			byte[] calls = new byte[callStreams.size()];
			for (int i = 0; i<calls.length; i++)
				calls[i] = callStreams.get(i).readByte();

			double[][] partition = partition(calls, bAlleleFreq);
			double[] result = new double[3];
			for (int i = 0; i<3; i++)
				if (partition[i]==null)
					result[i] = Double.NaN;
				else
					result[i] = Array.finiteMedian(partition[i]);
			return result;
		}
		else
			return new double[]{Double.NaN, Double.NaN, Double.NaN};
	}

	private static int countSnps(CDFData cdf)
	{
		int result = 0;
		for (int i = 0; i<cdf.perfectMatchProbesB.size(); i++)
		{
			if (cdf.perfectMatchProbesB.get(i).length>0)
				result++;
		}
		return result;
	}

	private static File writeAlleleValuesFile(List<File> normedProbeFiles, float[] probeEffects, CDFData cdf) throws IOException
	{
		List<DataInputStream> probes = createInputStreams(normedProbeFiles);
		// Holds the sample count, the SNP count, and then for each SNP probeset one (A, B) float
		// pair per sample, in CDF order. This is the layout read by createCallFilesFromScratch.
		File destination = File.createTempFile("adkls", "dksla");
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(destination)));
		out.writeInt(normedProbeFiles.size());
		out.writeInt(countSnps(cdf));
		int probeBase = 0;
		for (int i = 0; i<cdf.perfectMatchProbesA.size(); i++)
		{
			int aSize = cdf.perfectMatchProbesA.get(i).length;
			int bSize = cdf.perfectMatchProbesB.get(i).length;
			double[][] alleles = getAlleleValues(probes, probeEffects, probeBase, aSize, bSize);
			if (bSize>0)
			{
				for (int j = 0; j<alleles[FIRST].length; j++)
				{
					out.writeFloat((float)alleles[FIRST][j]);
					out.writeFloat((float)alleles[SECOND][j]);
				}
			}
			probeBase += aSize + bSize;
		}
		for (DataInputStream s : probes)
			s.close();
		out.flush();
		out.close();
		return destination;
	}

	private static double[][] getAlleleValues(List<DataInputStream> probeStreams, float[] probeEffects, int probeBase, int aSize, int bSize) throws IOException
	{
		double[] As = new double[probeStreams.size()], Bs = new double[probeStreams.size()];
		for (int i = 0; i<probeStreams.size(); i++)
		{
			// Each stream is read forward only: the A block and then the B block of this probeset
			// are consumed here, so probesets must be visited in file order with no skipping, even
			// when bSize is 0.
			DataInputStream in = probeStreams.get(i);
			As[i] = computeProbeSetValue(in, probeEffects, probeBase, aSize);
			Bs[i] = computeProbeSetValue(in, probeEffects, probeBase+aSize, bSize);
		}
		return new double[][]{As, Bs};
	}

	private static float computeProbeSetValue(DataInputStream probeStream, float[] probeEffects, int base, int size) throws IOException
	{
		float[] values = new float[size];
		for (int i = 0; i<size; i++)
			values[i] = probeStream.readFloat() - probeEffects[base+i];
		return Array.finiteMedian(values);
	}

	/**
	 * Sample values are grouped by their calls; the groups for calls 6, 8 and 7 are returned, in that order.
	 * @param calls the calls
	 * @param bAlleleFreq the values to partition
	 * @return corresponding double[]
	 */
	private static double[][] partition(byte[] calls, double[] bAlleleFreq)
	{
		Map<Byte,Integer> callCounts = new HashMap<Byte,Integer>();
		for (byte b: calls)
		{
			Integer cnt = callCounts.get(b);
			if (cnt==null)
				cnt=0;
			callCounts.put(b, cnt+1);
		}

		Map<Byte,double[]> m = new HashMap<Byte,double[]>();
		// The key set is copied so that the counts can be reset to zero while iterating; the
		// counts then serve as fill positions for each group.
		for (byte b: new HashSet<Byte>(callCounts.keySet()))
		{
			m.put(b, new double[callCounts.get(b)]);
			callCounts.put(b, 0);
		}

		for (int i = 0; i<calls.length; i++)
		{
			byte call = calls[i];
			int cnt = callCounts.get(call);
			m.get(call)[cnt]=bAlleleFreq[i];
			callCounts.put(call, cnt+1);
		}
		// A call that no sample has gives a null group, which the caller turns into NaN.
		return new double[][]{m.get(GTData.AA), m.get(GTData.AB), m.get(GTData.BB)};
	}

	private static List<File> createCallFilesFromScratch(File allelesFile) throws IOException
	{
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(allelesFile)));
		int samples = in.readInt();
		int rows = in.readInt();
		List<File> result = new ArrayList<File>(samples);
		List<DataOutputStream> callStreams = new ArrayList<DataOutputStream>(samples);
		for (int i = 0; i<samples; i++)
		{
			File f = File.createTempFile("ksxa", "rueo");
			result.add(f);
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
			callStreams.add(out);
		}

		GenotypeModelBuilder gtmb = new GenotypeModelBuilder();
		// One row per SNP probeset; the genotype model is fitted across all samples at once, and
		// the resulting calls are split into one byte stream per sample.
		for (int row = 0; row<rows; row++)
		{
			float[] As = new float[samples], Bs = new float[samples];
			for (int i = 0; i<samples; i++)
			{
				As[i] = in.readFloat();
				Bs[i] = in.readFloat();
			}
			byte[] calls = gtmb.process(As, Bs);
			for (int i = 0; i<samples; i++)
			{
				callStreams.get(i).writeByte(calls[i]);
			}
		}

		for (DataOutputStream out: callStreams)
			out.close();
		in.close();

		return result;
	}

	/**
	 * Create a call file for each of the given CHP files.  The temp files contain only the calls for SNP
	 * probesets, in the order provided in the CDF file.
	 * @param chpFiles the chp files
	 * @param cdf to use so we make sure we put the calls in reasonable order
	 * @return a list containing all of the temp files created
	 */
	private static List<File> createCallFiles(List<File> chpFiles, CDFData cdf) throws IOException
	{
		List<File> result = new ArrayList<File>();
		for (File f : chpFiles)
		{
			GTData gtd = new GTData(f, cdf);
			Map<String, Integer> lookup = Maps.indexMap(gtd.names);

			File tmpFile = File.createTempFile("bskc", "dils");
			tmpFile.deleteOnExit();

			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmpFile)));
			// Call files cover only probesets with B probes, in CDF order, matching what
			// computeBAlleleClusters reads.
			for (int i = 0; i<cdf.perfectMatchProbesB.size(); i++)
			{
				//We go only for SNP's. I.E., probesets for which we have a B value!
				if (cdf.perfectMatchProbesB.get(i).length>0)
				{
					//probesets we don't have calls for get call 11
					Integer loc = lookup.get(cdf.probeSetNames.get(i));
					// Probesets with no call in the CHP file get call 11, which is none of the
					// clustered calls 6, 8 or 7.
					if (loc!=null)
						out.writeByte(gtd.calls[loc]);
					else
						out.writeByte(GTData.NO_CALL);
				}
			}
			out.close();
			result.add(tmpFile);
			logger().fine("created call file "+result.size()+" of "+chpFiles.size());
		}
		return result;
	}

	/**
	 * Check to make sure that the cel and chp files match. If some cel files have no chp file, log and throw.
	 * @param celFiles the cel files
	 * @param chpFiles the chp files
	 */
	private static void ensureMatch(List<File> celFiles, List<File> chpFiles)
	{
		Set<String> celnames = getSampleNames(celFiles);
		Set<String> chpnames = getSampleNames(chpFiles);

		// Extra CHP samples with no CEL file are tolerated; only CEL samples lacking a CHP file
		// cause a failure.
		if (celnames.equals(chpnames))
			return; //everything checks out.

		Set<String> celNotChp = new TreeSet<String>(celnames);
		celNotChp.removeAll(chpnames);

		Set<String> chpNotCel = new TreeSet<String>(chpnames);
		chpNotCel.removeAll(celnames);

		//If there are celnames that don't have chp files then that's a problem that should be corrected.
		if (celNotChp.size()>0)
		{
			logger().fine("Samples with cel but no chp: "+celNotChp);
			logger().fine("Samples with chp but no cel: "+chpNotCel);
			throw new IllegalArgumentException("cel and chp mismatch.");
		}
	}

	/**
	 * Extracts a set of sample names from a list of cel or chp files
	 * @param files some files in which each file is named with the pattern name[.cel|.chp|.cel.gz]
	 * @return a set of the sample names
	 */
	private static Set<String> getSampleNames(List<File> files)
	{
		TreeSet<String> result = new TreeSet<String>();
		for (File f : files)
		{
			// Duplicate sample names across all directories are rejected, since names must
			// identify one sample.
			if (!result.add(getSampleName(f)))
				throw new IllegalArgumentException("Duplicate entry "+getSampleName(f));
		}
		return result;
	}

	private static String getSampleName(File f)
	{
		// The name ends at the first dot, so "a.b.cel" gives "a". A name with no dot makes indexOf
		// return -1, and substring then throws.
		String s = f.getName();
		int ind = s.indexOf('.');
		return s.substring(0, ind);
	}

	/**
	 * Compute a set of probe and probeset effects summarizing Affymetrix oligo data
	 * @param cdf the probeset definitions
	 * @param probeValueFiles files containing one collection of probe values per chip
	 * @param xSet index of x chrom probesets
	 * @param ySet index of y chrom probesets
	 * @param males male samples to pull Y calls from
	 * @param females female samples to pull X calls from
	 * @return the probe effects (one per probe) and the probeset values (one per probeset)
	 */
	private static Pair<float[], float[]> computeProbeEffects(CDFData cdf, List<File> probeValueFiles, BitSet xSet, BitSet ySet, int[] males, int[] females) throws IOException
	{
		List<DataInputStream> entries = createInputStreams(probeValueFiles);
		int size = 0;
		for (int i = 0; i<cdf.perfectMatchProbesA.size(); i++)
			size += cdf.perfectMatchProbesA.get(i).length + cdf.perfectMatchProbesB.get(i).length;
		float[] result = new float[size];
		float[] probeSetValues = new float[cdf.perfectMatchProbesA.size()];
		Arrays.fill(probeSetValues, Float.NaN);
		int iprobe = 0;
		float[] probeSetSampleValues = new float[entries.size()];
		for (int iprobeset = 0; iprobeset<cdf.perfectMatchProbesA.size(); iprobeset++)
		{
			int count = cdf.perfectMatchProbesA.get(iprobeset).length;
			// Holds each sample's A summary plus B summary for this probeset; it is reset for each
			// probeset.
			Arrays.fill(probeSetSampleValues, 0f);
			if (count>0)
			{
				// medianPolish fits sample rows against probe columns. The column effects (third)
				// become the per-probe effects, written in the same order as the normalized probe
				// files.
				Triple<Double,double[],double[]> t = summarizeValues(entries, count);
				for (int i = 0; i<probeSetSampleValues.length; i++)
					probeSetSampleValues[i] += t.second[i];

				for (double d : t.third)
					result[iprobe++] = (float)d;
			}
			count = cdf.perfectMatchProbesB.get(iprobeset).length;
			if (count>0)
			{
				Triple<Double,double[],double[]> t = summarizeValues(entries, count);
				for (int i = 0; i<probeSetSampleValues.length; i++)
					probeSetSampleValues[i] += t.second[i];
				for (double d : t.third)
					result[iprobe++] = (float)d;
			}
			//median probe set value: X probesets over females, Y probesets over males,
			// others over all samples
			if (xSet.get(iprobeset))
				probeSetValues[iprobeset] = Array.finiteMedian(Array.apply(probeSetSampleValues, females));
			else if (ySet.get(iprobeset))
				probeSetValues[iprobeset] = Array.finiteMedian(Array.apply(probeSetSampleValues, males));
			else
				probeSetValues[iprobeset] = Array.finiteMedian(probeSetSampleValues);
		}
		for (DataInputStream e : entries)
			e.close();
		return Pair.create(result, probeSetValues);
	}

	private static double[][] extractValues(List<DataInputStream> entries, int groupSize) throws IOException
	{
		double[][] values = new double[entries.size()][groupSize];
		for (int i = 0; i<entries.size(); i++)
			for (int j = 0; j<groupSize; j++)
				values[i][j] = entries.get(i).readFloat();
		return values;
	}

	private static Triple<Double,double[],double[]> summarizeValues(List<DataInputStream> entries, int groupSize) throws IOException
	{
		double[][] values = new double[entries.size()][groupSize];
		for (int i = 0; i<entries.size(); i++)
			for (int j = 0; j<groupSize; j++)
				values[i][j] = entries.get(i).readFloat();

		Triple<Double,double[],double[]> polish = RobustRegression.medianPolish(values);
		double[] probeSetSummaries = new double[entries.size()];
		double[] scratch = new double[groupSize];
		for (int i = 0; i<entries.size(); i++)
		{
			for (int j = 0; j<groupSize; j++)
				scratch[j] = values[i][j] - polish.third[j];
			probeSetSummaries[i] = Array.finiteMedian(scratch);
		}
		return Triple.create(polish.first, probeSetSummaries, polish.third);
	}

	/**
	 * Using the provided probe profile, standardize the intensity distribution of every sample.  This is just a quantile
	 * normalizer wrapped around
	 * @param profile the probe intensity profile
	 */
	private static Pair<List<File>, List<double[]>> normalize(CDFData cdf, List<File> celFiles, float[] profile, int[] nonSexProbes, BitSet xSet, BitSet ySet) throws IOException
	{

		List<File> result = new ArrayList<File>();
		List<double[]> genderStats = new ArrayList<double[]>();
		int cnt = 0;
		for (File celFile : celFiles)
		{
			CelData cel = new CelData(celFile, new AbsorbingProgressDone());
			float[] probes = cel.probes;
			// Each sample is mapped onto the reference quantile profile using only the autosomal
			// probes, so that sex-chromosome dosage does not skew the normalization.
			QuantileAggregator.reshapeBasedOnSubset(profile, probes, nonSexProbes);
			result.add(writeProbes(probes, cdf));
			cnt++;
			logger().fine("normalized "+cnt+" of "+celFiles.size());
			// The 95th percentile of the profile, e.g. index 9500 for 10000 entries, caps
			// intensities so that saturated probes do not dominate the gender ratios.
			float xcut = profile[(int)(0.95*profile.length)];
			double[] genderScores = computeGenderStats(probes, cdf, xSet, ySet, xcut);
			logger().fine("Gender Scores "+celFile.getName()+"\t"+genderScores[0]+"\t"+genderScores[1]);
			genderStats.add(genderScores);
		}
		return Pair.create(result, genderStats);
	}

	/**
	 * Score each sample on the basis of it's x and y chromosome intensities.
	 * @param values the intensity values
	 * @param cdf the probeset definitions
	 * @param xSet the indices of the x chromosome
	 * @param ySet the indices of the y chromosome
	 * @param max a maximum value to truncate inputs (probably the 95th percentile)
	 * @return a score
	 */
	private static double[] computeGenderStats(float[] values, CDFData cdf, BitSet xSet, BitSet ySet, float max)
	{
		int autoCnt = 0;
		double autosomalTotal = 0;
		int xcnt = 0;
		double xTotal = 0;
		int ycnt = 0;
		double yTotal = 0;
		for (int i = 0; i<cdf.perfectMatchProbesA.size(); i++)
		{
			double a = 0;
			int acnt = cdf.perfectMatchProbesA.get(i).length;
			for (int ii: cdf.perfectMatchProbesA.get(i))
				a += Math.min(max, values[ii]);
			// Dividing by max(1, count) gives 0 rather than NaN for an empty allele group.
			a /= Math.max(1, acnt);

			double b = 0;
			int bcnt = cdf.perfectMatchProbesB.get(i).length;
			for (int ii: cdf.perfectMatchProbesB.get(i))
				b += Math.min(max, values[ii]);
			b /= Math.max(1, bcnt);

			double total = a + b;

			if (xSet.get(i))
			{
				xcnt++;
				xTotal += total;
			}
			else if (ySet.get(i))
			{
				ycnt++;
				yTotal += total;
			}
			else
			{
				autoCnt++;
				autosomalTotal += total;
			}
		}

		// If there are no X or no Y probesets, the count is 0, giving NaN; the NaN falls through
		// to male in inferGenders.
		double autoScore = autosomalTotal/autoCnt;
		double xScore = xTotal/xcnt;
		double yScore = yTotal/ycnt;

		return pair(xScore/autoScore, yScore/autoScore);
	}

	private static File writeProbes(float[] values, CDFData cdf) throws IOException
	{
		File probeFile = File.createTempFile("axx", ".pros");
		probeFile.deleteOnExit();
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(probeFile)));
		//write values as per the indices dictated by the cdf file
		for (int i = 0; i<cdf.perfectMatchProbesA.size(); i++)
		{
			for (int ii: cdf.perfectMatchProbesA.get(i))
				out.writeFloat(values[ii]);
			for (int ii: cdf.perfectMatchProbesB.get(i))
				out.writeFloat(values[ii]);
		}
		out.close();
		return probeFile;
	}

	/**
	 * Produce a compressed profile of expected probe intensities
	 * @param celFiles the affy generated cel files
	 * @param profileCount the number of probes to have in our profile
	 * @return a profile of probe intensity values
	 */
	private static float[] createProfile(List<File> celFiles, int[] nonSexProbes, int profileCount)
	{
		QuantileAggregator agg = new QuantileAggregator(profileCount);
		int cnt = 0;
		float[] scratch = new float[nonSexProbes.length];
		for (File celFile : celFiles)
		{
			CelData cel = new CelData(celFile, new AbsorbingProgressDone());
			Array.apply(cel.probes, nonSexProbes, scratch);
			agg.add(scratch);
			cnt++;
			logger().fine("aggregating "+cnt+" of "+celFiles.size());
		}
		return agg.extractProfile();
	}

	private static List<File> getFiles(List<File> sourceDirs, String suffix)
	{
		List<File> result = new ArrayList<File>();
		for (File dir : sourceDirs)
			result.addAll(getFiles(dir, suffix));
		return result;
	}

	private static Pair<BitSet, BitSet> writeLocations(ZipOutputStream zout, List<File> locationFiles, CDFData cdf) throws IOException
	{
		int probeSetCount = cdf.probeSetNames.size();
		// Sized at 1.5 times the probeset count so that the map does not rehash during loading.
		Map<String, ChromLoc> m = new HashMap<String, ChromLoc>(3*probeSetCount/2);
		for (File locationFile : locationFiles)
			augmentMap(locationFile, m);

		zout.putNextEntry(new ZipEntry("chromosome_regions.dat"));
		DataOutputStream dout = new DataOutputStream(new BufferedOutputStream(zout));
		int good = 0, bad = 0, xcount = 0, ycount = 0;
		logger().fine("probeSet Count:"+probeSetCount);
		BitSet xSet = new BitSet(probeSetCount);
		BitSet ySet = new BitSet(probeSetCount);
		dout.writeInt(probeSetCount);
		for (int i = 0; i<probeSetCount; i++)
		{
			String s = cdf.probeSetNames.get(i);
			ChromLoc r = m.get(s);
			// Probesets with no location still get a record (empty chromosome, NaN start and end),
			// so the entry keeps one record per probeset.
			if (r==null)
			{
				dout.writeUTF("");
				dout.writeDouble(Double.NaN);
				dout.writeDouble(Double.NaN);
				bad++;
			}
			else
			{
				dout.writeUTF(r.chrom);
				dout.writeDouble(r.start);
				dout.writeDouble(r.end);
				good++;
				// The chromosome match ignores case and accepts "X" or "chrX".
				if (r.isX())
				{
					xSet.set(i);
					xcount++;
				}
				if (r.isY())
				{
					ySet.set(i);
					ycount++;
				}
			}
		}
		dout.flush();
		zout.closeEntry();
		logger().fine("good ones :  "+good);
		logger().fine("bad ones : "+bad);
		logger().fine("x chrom ones : "+xcount);
		logger().fine("y chrom ones : "+ycount);
		return Pair.create(xSet, ySet);
	}

		private static class ChromLoc
		{
			final String chrom;
			final double start;
			final double end;

			public ChromLoc(String ch, double s, double e)
			{
				chrom = ch;
				start = s;
				end = e;
			}

			public boolean isX()
			{
				String c = chrom.toLowerCase();
				return c.equals("x")||c.equals("chrx");
			}

			public boolean isY()
			{
				String c = chrom.toLowerCase();
				return c.equals("y")||c.equals("chry");
			}
		}

	private static void augmentMap(File locationFile, Map<String, ChromLoc> m) throws IOException
	{
		BufferedReader in = new BufferedReader(new FileReader(locationFile));
		try
		{
		String line = in.readLine();
		// Leading "#" lines are skipped; the first other line is the CSV header.
		while (line!=null&&line.startsWith("#"))
			line = in.readLine();

		if (line==null)
			return;

		String[] headers = StringUtil.stripQuotes(line.split(","));
		Map<String,Integer> h = Maps.indexMap(headers);
		// The header must have "Probe Set ID" and "Chromosome"; if either is absent, unboxing null
		// throws.
		int p = h.get("Probe Set ID");
		int c = h.get("Chromosome");

		int s, e;
		if (h.containsKey("Chromosome Start"))
		{
			s = h.get("Chromosome Start");
			e = h.get("Chromosome Stop");
		}
		else
		{
			// With only a single position column, start and end are both taken from it.
			s = e = h.get("Physical Position");
		}

		int good = 0, bad = 0;
		line = in.readLine();
		while (line!=null)
		{
			// The split on plain commas does not honor commas inside quoted fields.
			String[] vals = line.split(",");
			String probeSet = new String(StringUtil.stripQuotes(vals[p]));
			String chrom = new String(StringUtil.stripQuotes(vals[c]));
			String start = StringUtil.stripQuotes(vals[s]);
			String end = StringUtil.stripQuotes(vals[e]);
			// Rows with non-numeric positions are skipped and counted as bad. Later files
			// overwrite earlier entries for the same probeset.
			try
			{
				m.put(probeSet, new ChromLoc(chrom, Double.parseDouble(start),
						Double.parseDouble(end)));
				good++;
			}
			catch (NumberFormatException nfe)
			{
				bad++;
			}
			line = in.readLine();
		}
		logger().fine("good : "+good);
		logger().fine("bad : "+bad);
		}
		finally
		{
			in.close();
		}
	}

	private static double[] pair(double d1, double d2)
	{
		double[] result = new double[2];
		result[0]=d1;
		result[1]=d2;
		return result;
	}

  private static List<File> getFiles(File dir, String suffix)
  {
	  final String lowerSuffix = suffix.toLowerCase();
    // listFiles returns null for a path that is not a readable directory, and asList then fails.
    return Arrays.asList(dir.listFiles(new FilenameFilter()
    {
      public boolean accept(File dir, String name)
      {
        return name.toLowerCase().endsWith(lowerSuffix);
      }
    }));
  }
}
