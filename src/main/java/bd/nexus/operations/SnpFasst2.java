/*
 * Converts between regions carrying a paired copy number and B-allele frequency and two separate
 * streams of doubles. unzip splits one CNSnpValue list into two lists with identical region
 * bounds. mergeVGs does the reverse for each chromosome, walking two sorted lists together. Where
 * an interval appears on only one side, the missing value becomes NaN.
 */
package bd.nexus.operations;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import legacy.bd.cgh.CNSnpRegion;
import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.DoubleRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.cgh.segment.CNSnpValue;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Pair;

/**
 * Helpers for combining and splitting copy number and allele fraction values.
 */
public class SnpFasst2 {

  /** Simple way to get a ValuedRegionList of CNSnpValue into a pair of CN and BAF lists */
  public static Pair.Of<ValuedRegionList<Double>> unzip(ValuedRegionList<CNSnpValue> segs) {
    // Both builders are presized to segs.size() because each input region yields exactly one
    // region in each output.
    ValuedRegionListBuilder<Double> cg = ValuedRegionLists.create(segs.getOrganism(), segs.size());
    ValuedRegionListBuilder<Double> bg = ValuedRegionLists.create(segs.getOrganism(), segs.size());
    for (ValuedRegion<CNSnpValue> v : segs) {
      CNSnpValue cnSnpVal = v.getValue();
      cg.add(ValuedRegions.create(v.chromosome(), v.start(), v.end(), cnSnpVal.cn));
      bg.add(ValuedRegions.create(v.chromosome(), v.start(), v.end(), cnSnpVal.balleleFreq));
    }
    return Pair.Of.make(cg.extract(), bg.extract());
  }

  /**
   * Given CN & baf values merges the 2 streams into a valued genome composed with type CNSnpValue
   * @param cns cn value vg
   * @param snps baf value vg
   * @return a merged stream of CNSnpValue
   */
  public static ValuedGenome<CNSnpValue> mergeVGs(ValuedGenome<Double> cns, ValuedGenome<Double> snps) {
    Map<Integer, ValuedRegionList<CNSnpValue>> result = new HashMap<Integer, ValuedRegionList<CNSnpValue>>();
    // The TreeSet holds the union of chromosomes from both genomes, visited in ascending order.
    TreeSet<Integer> chroms = new TreeSet<Integer>(cns.availableChromosomes());
    OrganismInfo org = cns.getOrganism();
    chroms.addAll(snps.availableChromosomes());
    for (Integer chr : chroms) {
      ValuedRegionList<Double> c = cns.get(chr);
      // The merge below assumes ascending CN regions, so any out-of-order adjacent pair throws
      // CompletionException. The SNP list gets no such check.
      for (int i = 0; i < c.size()-1; i++) {
        if (c.get(i).compareTo(c.get(i+1)) > 0) {
          throw new CompletionException("Order : " + c.get(i).getRegion() + " >= " + c.get(i+1).getRegion());
        }
      }
      ValuedRegionList<Double> s = snps.get(chr);
      // Capacity is 1.2 times the longer list, rounded. For example, 100 CN regions and 80 SNP
      // regions give 120, which leaves room for intervals that appear on only one side.
      ValuedRegionListBuilder<CNSnpValue> res = ValuedRegionLists.create(org, (int) Math.round(1.2*Math.max(c.size(), s.size())));
      int ci = 0;
      int si = 0;
      // merge the two sorted into a joint sorted without duplicates
      while (ci < c.size() && si < s.size()) {
        // Elements are cast to DoubleRegion to read value, so any other region type throws
        // ClassCastException.
        DoubleRegion cv = (DoubleRegion) c.get(ci);
        DoubleRegion sv = (DoubleRegion) s.get(si);
        int comp = ChromosomeRegion.compareIntervals(cv, sv);
        // An identical interval on both sides becomes one region holding both values, and both
        // cursors advance, so shared intervals are not duplicated.
        if (comp == 0) {
          res.add(new CNSnpRegion(org, cv.chromosome(), cv.start(), cv.end(), cv.value, sv.value));
          ci++;
          si++;
        } else if (comp < 0) {
          res.add(new CNSnpRegion(org, cv.chromosome(), cv.start(), cv.end(), cv.value, Double.NaN));
          ci++;
        } else {
          res.add(new CNSnpRegion(org, sv.chromosome(), sv.start(), sv.end(), Double.NaN, sv.value));
          si++;
        }
      }
      // Once one list runs out, the rest of the other is copied with NaN in the missing field.
      for (; ci < c.size(); ci++) {
        DoubleRegion cv = (DoubleRegion) c.get(ci);
        res.add(new CNSnpRegion(org, cv.chromosome(), cv.start(), cv.end(), cv.value, Double.NaN));
      }
      for (; si < s.size(); si++) {
        DoubleRegion sv = (DoubleRegion) s.get(si);
        res.add(new CNSnpRegion(org, sv.chromosome(), sv.start(), sv.end(), Double.NaN, sv.value));
      }
      result.put(chr, res.extract());
    }
    // The organism for the merged genome comes from cns only.
    return new ValuedGenome<CNSnpValue>(cns.getOrganism(), result);
  }
}
