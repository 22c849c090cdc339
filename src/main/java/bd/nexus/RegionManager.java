/*
 * Keeps one shared registry that loads region lists and copy-number-variant (CNV) data on demand
 * and caches them per organism. Region lists are cached in a map keyed by the file's full name,
 * and each cached genome is held only weakly, so it can be reclaimed and is then reloaded. Callers
 * either queue a callback that runs when a background worker finishes, or load inline under the
 * cache lock. CNV data is read lazily once per organism name and then kept.
 */
package bd.nexus;

import bd.collections.genome.GenomeData;
import bd.collections.tbl.Header;
import bd.collections.tbl.Tuple;
import bd.dbentities.io.UserInputException;
import bd.domainentities.core.NexusUser;
import bd.domainentities.newregions.RegionFile;
import bd.domainentities.newregions.RegionList;

import java.awt.Color;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.framework.ProgressDone;
import legacy.bd.io.FileFormatException;
import legacy.bd.nexus.data.AnnotatedRegions;
import legacy.bd.nexus.data.RepeatableCNVLoader;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Fun;
import legacy.bd.util.Pair;

import scala.Option;

/***************************************************************************
* Collects, loads and caches region lists
***************************************************************************/
public class RegionManager{

  /*******************************************************
  * Color as three comma-separated integers in brackets -
  * e.g. [255,128,0]
  *******************************************************/
  public static Color parseColor(String text){
    // Each component defaults to 0, so text without a bracket pair yields black. For example,
    // "[255, 128, 0]" is cut to "255, 128, 0", split and trimmed to Color(255,128,0), while
    // "[1,2]" fails the count check. A non-numeric part throws NumberFormatException, and a value
    // outside 0..255 makes the Color constructor throw; both are IllegalArgumentException
    // subclasses.
    int r = 0;
    int g = 0;
    int b = 0;
    int lbrack = text.indexOf('[');
    int rbrack = text.lastIndexOf(']');
    if((lbrack>=0)&&(rbrack>0)){
      String[] comps = text.substring(lbrack+1,rbrack).split(",");
      if(comps!=null){
        if(comps.length!=3) throw new IllegalArgumentException("Invalid color: " + text);
        r = Integer.parseInt(comps[0].trim());
        g = Integer.parseInt(comps[1].trim());
        b = Integer.parseInt(comps[2].trim());
      }
    }
    return new Color(r,g,b);
  }
  /*****************************************************
  * Region information
  *****************************************************/
  public static interface RegionValue{
    public String getEvent();
    public Color getColor();
    public String getURL();
    public String getAnnotation();
  }
  /**
   * Cache entry for one region file. The worker field is non-null only while a background load
   * runs. toNotify holds callbacks waiting for that load. data weakly holds the last loaded genome
   * and reads back null once it has been collected.
   */
  private class RegionData{
    final OrganismInfo organismInfo;
    final RegionFile target;
    WeakReference<ValuedGenome<RegionValue>> data;
    List<Fun<ValuedGenome<RegionValue>,Void>> toNotify = new CopyOnWriteArrayList<Fun<ValuedGenome<RegionValue>,Void>>();
    BdSwingxWorker<ValuedGenome<RegionValue>,Void> worker;
    RegionData(OrganismInfo org, RegionFile reg){
      organismInfo = org;
      target = reg;
    }
    private void load(){
      // Only one worker is started while a load is in progress, so concurrent requests for the
      // same file share a single load and just add their callbacks.
      if(worker==null){
        worker = new BdSwingxWorker<ValuedGenome<RegionValue>,Void>(){
          protected void finishUp(boolean cancelled){
            ValuedGenome<RegionValue> r = bdGet();
            // The result is stored, worker cleared and the queued callbacks taken under the cache
            // lock; the callbacks then run outside it.
            List<Fun<ValuedGenome<RegionValue>,Void>> ks;
            synchronized(regionsVG){
              data = new WeakReference<ValuedGenome<RegionValue>>(r);
              worker = null;
              ks = new ArrayList<Fun<ValuedGenome<RegionValue>,Void>>(toNotify);
              toNotify.clear();
            }
            // Callbacks run after the lock is released, so a callback can call back into the
            // manager without blocking other threads on the cache lock.
            for(Fun<ValuedGenome<RegionValue>,Void> k : ks) k.eval(r);
          }
          protected ValuedGenome<RegionValue> compute(final ProgressDone progress){
            return RegionData.this.performLoad(organismInfo,target);
          }
          protected void failed(){
            worker = null;
          }
        };
        worker.start(false);
      }
    }
    /**
     * Runs on the calling thread and stores the weak reference directly. The caller's own strong
     * reference is what keeps the result alive.
     */
    private ValuedGenome<RegionValue> loadSynchronous(){
      ValuedGenome<RegionValue> r = performLoad(organismInfo,target);
      data = new WeakReference<ValuedGenome<RegionValue>>(r);
      return r;
    }
    private ValuedGenome<RegionValue> performLoad(OrganismInfo organismInfo, RegionFile reg){
      // If the file yields no genome data, an empty table is converted instead, producing a genome
      // with no regions.
      Option<GenomeData> result = reg.retrieveGenomeData(true);
      GenomeData data = GenomeData.empty();
      if(result.isDefined()) data = result.get();
      Header hdr = data.header();
      final Map<String,Color> colorMap = new HashMap<String,Color>();
      // Maps each logical column to its position in this file's header; a negative position means
      // the column is absent, and stringValue then reads it as empty text.
      final int[] inds = RegionList.columnOrders(hdr);
      final String regName = reg.name();
      ValuedRegionList<RegionValue> v = TblValuedRegionConverter.toValuedRegionListIgnoreUnknownChromosomes(organismInfo, data, new RowConverter<RegionValue>(){
        private String stringValue(Tuple t, int index){
          return (inds[index]<0)? "" : t.s(inds[index]);
        }
        public ValuedRegion<RegionValue> convert(final OrganismInfo organismInfo, final int chrom, Tuple t){
          String annot = stringValue(t,RegionList.ANNOT_IDX());
          String colorStr = stringValue(t,RegionList.COLOR_IDX());
          String url = stringValue(t,RegionList.LINK_IDX());
          final String event = stringValue(t,RegionList.EVENT_IDX());
          // Parsed colors are memoised per distinct color text for this load only, so repeated
          // color strings across rows are parsed once.
          Color c = colorMap.get(colorStr);
          if(c==null){
            try{
              c = RegionManager.parseColor(colorStr);
            } catch(IllegalArgumentException exc){
              // Color errors, including bad numbers, are reported as user input errors prefixed
              // with the region list name.
              throw new UserInputException(regName + ": " + exc.getMessage());
            }
            colorMap.put(colorStr, c);
          }
          final Color color = c;
          final String  finURL = url;
          final String finEvent = event;
          final String finAnnot = annot;
          final RegionValue val = new RegionValue(){
            public String getAnnotation(){ return finAnnot; }
            public Color getColor(){ return color; }
            public int hashCode(){ return super.hashCode(); }
            public String getEvent(){ return finEvent; }
            public String getURL(){ return finURL; }
          };
          // The tuple's first two numeric columns are passed as the region bounds on the given
          // chromosome.
          return ValuedRegions.create(organismInfo,chrom,t.d(0),t.d(1),val);
        }
        public Tuple convert(ValuedRegion<RegionValue> vr){ return null; }
        public Header header(){ return null; }
        public Header valueHeader(){ return null; }
      });
      return new ValuedGenome<RegionValue>(organismInfo,v);
    }
  }
  /*****************************************************
  * Internals
  *****************************************************/
  private RegionList[] allRegionLists;
  /**
   * The shared instance is replaced by reset(), which discards both caches. Code still holding the
   * old instance keeps using the old caches.
   */
  private static RegionManager instance = new RegionManager();
  public static RegionManager getInstance(){ return instance; }
  public static void reset(){ instance = new RegionManager(); }
  /*****************************************************
  * Region cache
  *****************************************************/
  private final Map<String,RegionData> regionsVG = new HashMap<String,RegionData>();
  /**
   * Scans all cache entries by short name rather than full name and returns the first one whose
   * genome is still in memory. It returns null if none is loaded or all were collected, and it
   * never triggers a load.
   */
  public Pair<RegionFile,ValuedGenome<RegionValue>> getLoadedRegionList(String name){
    synchronized(regionsVG){
      for(RegionData data : regionsVG.values()){
        if(data.target.name().equals(name)){
          ValuedGenome<RegionValue> vg = (data.data==null)? null : data.data.get();
          if(vg!=null) return new Pair<RegionFile,ValuedGenome<RegionValue>>(data.target, vg);
        }
      }
    }
    return null;
  }
  /**
   * Drops the entry so the next request builds a fresh one and reloads. The key must be the file's
   * full name, as used by getRegion.
   */
  public void invalidate(String fullName){
    synchronized(regionsVG){
      regionsVG.remove(fullName);
    }
  }
  /*****************************************************
  * Region details
  *****************************************************/
  public RegionFile[] getRegionFiles(String organism, String build){
    return RegionList.allRegionFiles(new String[]{organism, build});
  }
  public RegionList[] getRegionLists(String organism, String build){
    return (RegionList[])(Object)RegionList.allRegionFiles(new String[]{organism, build});
  }
  /*****************************************************
  * @param k for when region data is loaded by another thread
  *****************************************************/
  public void getRegion(OrganismInfo organismInfo, RegionFile reg, Fun<ValuedGenome<RegionValue>,Void> k){
    // If the genome is cached, k runs at once on the calling thread. Otherwise k is queued and
    // runs on the worker's completion path once the background load finishes.
    ValuedGenome<RegionValue> result = null;
    synchronized(regionsVG){
      RegionData dat = regionsVG.get(reg.fullName());
      if(dat==null){
        dat = new RegionData(organismInfo,reg);
        regionsVG.put(reg.fullName(),dat);
      }
      result = (dat.data==null)? null : dat.data.get();
      if(result==null){
        dat.toNotify.add(k);
        dat.load();
      }
    }
    if(result!=null) k.eval(result);
  }
  /*****************************************************
  * retrieve the region list
  *****************************************************/
  public ValuedGenome<RegionValue> getRegionSynchronous(OrganismInfo organismInfo, RegionFile reg){
    // The load happens while holding the cache lock, so other cache calls block until this file
    // has been read.
    synchronized(regionsVG){
      RegionData dat = regionsVG.get(reg.fullName());
      if(dat==null){
        dat = new RegionData(organismInfo,reg);
        regionsVG.put(reg.fullName(),dat);
      }
      ValuedGenome<RegionValue> result = (dat.data==null)? null : dat.data.get();
      if(result==null){
        // The result is kept in a local strong reference, so it stays reachable for the caller.
        result = dat.loadSynchronous();
      }
      return result;
    }
  }
  /*****************************************************
  * Integer value, optionally followed by '%'; 0 if invalid
  *****************************************************/
  private int extractInteger(String s){
    // Accepts an optional trailing percent sign. For example, " 50% " becomes 50, while null or
    // "abc" becomes 0.
    if(s==null) return 0;
    s = s.trim();
    if(s.endsWith("%")) s = s.substring(0,s.length()-1);
    try{
      return Integer.parseInt(s);
    } catch(NumberFormatException nfe){
      return 0;
    }
  }
  public static String getFullName(RegionList reg){ return reg.fullName(); }
  /*****************************************************
  * CNVs
  *****************************************************/
  private AnnotatedRegions loadCNVsV2(OrganismInfo info) throws FileFormatException{ return loadCNVs(info, "DGV_variants.txt"); }
  private AnnotatedRegions loadCNVsV1(OrganismInfo info) throws FileFormatException{ return loadCNVs(info, "cnvs.txt"); }
  /**
   * Tries the newer "DGV_variants.txt" file first and falls back to "cnvs.txt" if that fails. If
   * both fail, a CompletionException carrying the second file's message is thrown.
   */
  private AnnotatedRegions loadCNVs(OrganismInfo info){
    try{
      return loadCNVsV2(info);
    } catch(FileFormatException ffe){
      try{
        return loadCNVsV1(info);
      } catch(FileFormatException ffe2){
        throw new CompletionException(ffe2.getMessage());
      }
    }
  }
  /*****************************************************
  * CNVs data
  *****************************************************/
  private AnnotatedRegions loadCNVs(final OrganismInfo orgInfo, String fileName) throws FileFormatException{
    final String path = "Organisms/" + orgInfo.species() + "/" + orgInfo.build() + "/" + fileName;
    final RepeatableCNVLoader loader = new RepeatableCNVLoader(orgInfo);
    ValuedGenome<AnnotatedRegions.RegionData> vg = null;
    try{
      System.err.println("Tryaing to load CNVs from " + path);
      // An absent resource surfaces as NoSuchElementException from get(), which is turned into
      // FileFormatException so the caller can try the other file name.
      vg = loader.loadCNVs(NexusUser.user().resourceStore().stream(path).get().toStreamable().inputStream());
    } catch(NoSuchElementException nse){
      throw new FileFormatException("Not existing CNVs " + path);
    }
    // A loader result of null yields an empty region set instead of an error.
    if(vg==null) return AnnotatedRegions.empty();
    return new AnnotatedRegions(vg,loader.columns());
  }
  /*****************************************************
  * CNVs reference
  *****************************************************/
  private class CNVRef{
    final OrganismInfo info;
    AnnotatedRegions cnvRegions;
    CNVRef(OrganismInfo info){ this.info = info; }
    public synchronized AnnotatedRegions get(){
      if(cnvRegions==null) cnvRegions = RegionManager.this.loadCNVs(info);
      return cnvRegions;
    }
  }
  private final Map<String,CNVRef> cnvRefMap = new HashMap<String,CNVRef>();
  public AnnotatedRegions getCNVs(OrganismInfo info){
    final String key = info.name();
    CNVRef ref;
    // The map lock is held only to find or create the reference. Loading happens outside it, so
    // different organisms can load in parallel.
    synchronized(cnvRefMap){
      ref = cnvRefMap.get(key);
      if(ref==null){
        ref = new CNVRef(info);
        cnvRefMap.put(key,ref);
      }
    }
    return ref.get();
  }
}
