/*
 * Builds three per-probe genome tracks for a sample from two tab-separated files in its DNA data.
 * raw.txt gives a log ratio at each chromosome position, and raw_snps.txt gives B-allele frequency
 * and allelic difference. Probes from the first file are indexed by probe set name, so SNP rows
 * can reuse their chromosome and position. The shared stream field holds whichever file is open,
 * and each pass closes it in a finally block before the next opens.
 */
package bd.nexus.readers;

import bd.common.io.Streamable;
import bd.domainentities.core.Sample;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.io.TabbedKeyValueStream;
import legacy.bd.util.DataCheckException;
import legacy.bd.util.StringUtil;
import legacy.bd.util.Triple;

public class AffyOncoScanV3Loader {
  private String logRatioColumn;
  private Sample sample;
  private String problem;
  private TabbedKeyValueStream stream;

	public AffyOncoScanV3Loader(Sample sample, String lrColumn) {
  	this.sample = sample;
  	logRatioColumn = lrColumn;
  }
  
	/**
	 * Opens the named file and checks its header for every required column. If one is missing, the
	 * stream is closed before DataCheckException is thrown, so callers get either an open, checked
	 * stream or nothing.
	 */
	private TabbedKeyValueStream getStream(String fn, String[] columns) throws DataCheckException {
    Streamable streamable = sample.dnaData().streamFile(fn).toStreamable();
    BufferedReader reader = new BufferedReader(new InputStreamReader(streamable.inputStream()));
  	TabbedKeyValueStream stream = new TabbedKeyValueStream(streamable.dataLength(), reader, null, true);
  	for (String col : columns)
  		if (!stream.keys().contains(col)) {
  			stream.close();
  			throw new DataCheckException(fn + " of " + sample.name() + " doesn't contain column " + col);
  		}
  	return stream;
	}

	/**
	 * Setting the field to null after closing lets both finally blocks call this without closing
	 * the same stream twice.
	 */
	private void closeInputStream() {
		if (stream  != null) {
			stream.close();
			stream = null;
		}
	}
	
	public Triple<ValuedGenome<Double>,ValuedGenome<Double>,ValuedGenome<Double>> loadProbes(OrganismInfo org) throws DataCheckException {
    ValuedRegionListBuilder<Double> cns = ValuedRegionLists.create(10000);
    ValuedRegionListBuilder<Double> snps = ValuedRegionLists.create(10000);
    ValuedRegionListBuilder<Double> allelePeaks = ValuedRegionLists.create(10000);

    // Maps each probe set name to the copy-number region built for it; the SNP pass looks
    // positions up here.
    Map<String,ValuedRegion<Double>> probesets = new HashMap<>();
    
    try {
    	stream = getStream("raw.txt", new String[] {"Chromosome", "Position", logRatioColumn});
	    stream.keys(); // read header
	    for (Map<String, String> entry : stream) {
	      int chr = StringUtil.toInt(entry.get("Chromosome"));
	      // Numbers below 24 drop by one and the rest drop by two, so 1 becomes 0 and 25 becomes
	      // 23.
	      chr = (chr < 24) ? chr - 1 : chr - 2; // -1 for X and -2 for Y
	     	int position = StringUtil.toInt(entry.get("Position"));      
	      double value = StringUtil.toDouble(entry.get(logRatioColumn));
	      ValuedRegion<Double> r = ValuedRegions.create(chr, position, position, value);
	      cns.add(r);
        // ProbeSetName is not among the columns checked for raw.txt.
        probesets.put(entry.get("ProbeSetName"), r);
	    }
    }
    finally {
    	closeInputStream();
    }
    
    try {
    	stream = getStream("raw_snps.txt", new String[] {"ProbeSetName", "BAF", "AllelicDifference"});
	    for (Map<String, String> entry : stream) {
	    	String probeSetName = entry.get("ProbeSetName");
	      double value = StringUtil.toDouble(entry.get("BAF")); // BAF. ranges from 0 to 1.
	      double altValue = StringUtil.toDouble(entry.get("AllelicDifference"));
        ValuedRegion<Double> r = probesets.get(probeSetName);
        // A SNP row is skipped when its probe set was not in raw.txt or its BAF is NaN. Otherwise
        // both SNP tracks get an entry for that row at the probe's position, so the two stay the
        // same length.
        if ((r != null) && !Double.isNaN(value)) {
          snps.add(ValuedRegions.create(r.chromosome(), r.start(), r.end(), value));
          allelePeaks.add(ValuedRegions.create(r.chromosome(), r.start(), r.end(), altValue));
        }
	    }
    }
    finally {
    	closeInputStream();
    }
    
    // The triple holds log ratios, BAF values and allelic differences, in that order.
    return  new Triple<>(new ValuedGenome<Double>(cns.extract()), new ValuedGenome<Double>(snps.extract()), 
  		new ValuedGenome<Double>(allelePeaks.extract()));
	}
}
