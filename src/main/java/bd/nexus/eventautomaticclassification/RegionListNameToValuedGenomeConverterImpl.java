/*
 * Turns a region list name into its ValuedGenome and into fusion pairs built from it. A lookup
 * first checks the per-name cache. It then asks the region manager for an already loaded list, or
 * searches the region files for the organism's species and build and needs exactly one name match.
 * Next it requests the region asynchronously and blocks on a one-slot callback queue for up to
 * timeoutInMillis. Fusion lists come from the same genome: regions are grouped by annotation, and
 * each group must hold exactly two regions. Both results are cached per name in concurrent maps.
 */
package bd.nexus.eventautomaticclassification;

import bd.domainentities.newregions.RegionFile;
import bd.nexus.RegionManager;
import bd.nexus.eventautomaticclassification.api.FusionList;
import bd.nexus.eventautomaticclassification.api.RegionListNameToValuedGenomeConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.Pair;

import scala.Tuple2;
import scala.collection.JavaConversions;

public class RegionListNameToValuedGenomeConverterImpl extends RegionListNameToValuedGenomeConverter implements RegionsNameLookup {

	private static final String couldNotFindRegionListExceptionMessagePattern =
			"Could not find region with name '%s'.";
    private static final String multipleRegionsWithSameNameExceptionPattern =
            "Ambiguous region name (Found %d regions with name '%s')";
    private static final String timeoutWhileWaitingForRegionListExceptionMessagePattern =
			"Timeout (%d ms) while waiting for region '%s'.";
	private static final String couldNotObtainRegionListExceptionMessagePattern =
			"Could not obtain region '%s'.";

	/**
	 * Genomes by region list name; filled from two places, the manager's already loaded lists and
	 * each completed load.
	 */
	private final Map<String, ValuedGenome<RegionManager.RegionValue>> valuedGenomeCache = new ConcurrentHashMap<>();
	private final Map<String, FusionList> fusionListCache = new ConcurrentHashMap<>();
	private final RegionManager regionManager;
	protected final OrganismInfo organismInfo;
	private final long timeoutInMillis;

	/**
	 * Region files for this organism, fetched on the first name search that misses the manager and
	 * reused after that, so files added later are not seen.
	 */
	private RegionFile[] regionLists = null;

	public RegionListNameToValuedGenomeConverterImpl(
			final RegionManager regionManager,
			final OrganismInfo organismInfo,
			final long timeoutInMillis) {
		this.regionManager = regionManager;
		this.organismInfo = organismInfo;
		this.timeoutInMillis = timeoutInMillis;
	}

	/**
	 * Besides returning the file, this caches the genome when the manager already holds the list.
	 * The calling load still requests the region and waits, so the cached entry only serves later
	 * calls.
	 */
	private RegionFile findRegionFileByName(String regionListName) {
        final Pair<RegionFile, ValuedGenome<RegionManager.RegionValue>> pair = this.regionManager.getLoadedRegionList(regionListName);
		if (pair != null) {
			// already loaded by the region manager: cache its genome under the list name
			this.valuedGenomeCache.put(regionListName, pair.second);
			return pair.first;
		}
		if (regionLists == null) {
			final long now = System.currentTimeMillis();
			this.regionLists = regionManager.getRegionFiles(this.organismInfo.species(), this.organismInfo.build());
			final long then = System.currentTimeMillis();
			System.err.println("getRegionLists elapsed: " + (then - now) + "ms");
		}

		RegionFile foundRegion = null;
		int regionsWithName = 0;
		// The loop counts every match rather than stopping at the first, so a duplicated name is
		// reported as ambiguous instead of picking one file silently.
		for (RegionFile rl : regionLists) {
			if (rl.name().equals(regionListName)) {
				regionsWithName++;
				foundRegion = rl;
			}
		}
		switch (regionsWithName) {
			case 0:
				throw new IllegalArgumentException(String.format(couldNotFindRegionListExceptionMessagePattern, regionListName));
			case 1:
				return foundRegion;
			default:
				throw new IllegalArgumentException(String.format(multipleRegionsWithSameNameExceptionPattern, regionsWithName, regionListName));
		}
    }

	/**
	 * The cache is checked first, so a name is fetched at most once once it has succeeded.
	 * Failures are not cached: unknown or ambiguous names, timeouts and interrupts all throw, and
	 * the next call tries again.
	 */
	@Override
	public ValuedGenome<RegionManager.RegionValue> loadRegionsByName(String regionListName) {
		try {

			ValuedGenome<RegionManager.RegionValue> result = this.valuedGenomeCache.get(regionListName);
			if (result != null) {
				return result;
			}

			final RegionFile regionList = findRegionFileByName(regionListName);
			final RegionManagerGetRegionCallback regionManagerGetRegionCallback = new RegionManagerGetRegionCallback();
			this.regionManager.getRegion(organismInfo, regionList, regionManagerGetRegionCallback);
			// poll returns null when nothing arrives within timeoutInMillis, and that null is
			// turned into the timeout exception below.
			result = regionManagerGetRegionCallback.blockingQueue.poll(timeoutInMillis, TimeUnit.MILLISECONDS);
			if (result == null) {
				throw new RuntimeException(
						String.format(timeoutWhileWaitingForRegionListExceptionMessagePattern, timeoutInMillis, regionListName));
			}
			this.valuedGenomeCache.put(regionListName, result);
			return result;
		} catch (InterruptedException e) {
			throw new RuntimeException(
					String.format(couldNotObtainRegionListExceptionMessagePattern, regionListName), e);
		}
	}

	public ValuedGenome<?> getValuedGenome(String regionListName) {
		return loadRegionsByName(regionListName);
	}

	/**
	 * computeIfAbsent builds each fusion list once per name. If loadFusions throws, nothing is
	 * stored and the exception reaches the caller.
	 */
	public FusionList getFusionList(String name) {
		return fusionListCache.computeIfAbsent(name, this::loadFusions);
	}

	private FusionList loadFusions(String name) {
		HashMap<String, List<ChromosomeRegion>> groupedRegions = new HashMap<>();
		ValuedGenome<RegionManager.RegionValue> vg = loadRegionsByName(name);
		// Regions are grouped by their annotation text, and each distinct annotation becomes one
		// fusion name.
		for (ValuedRegion<RegionManager.RegionValue> region : vg.allRegions()) {
			RegionManager.RegionValue value = region.getValue();
			String key = value.getAnnotation();
			ChromosomeRegion vgRegion = region.getRegion();

			List<ChromosomeRegion> group = groupedRegions.computeIfAbsent(key, k -> new ArrayList<ChromosomeRegion>());

			group.add(vgRegion);
		}
		HashMap<String, Tuple2<ChromosomeRegion, ChromosomeRegion>> fusions = new HashMap<>(groupedRegions.size());
		for (Map.Entry<String, List<ChromosomeRegion>> entry : groupedRegions.entrySet()) {
			String fusionName = entry.getKey();
			List<ChromosomeRegion> group = entry.getValue();
			int groupSize = group.size();
			// An annotation shared by one region or by three regions is rejected, so one bad
			// annotation fails the whole list. A pair keeps the order in which allRegions yielded
			// its two regions.
			if (groupSize != 2) {
				throw new IllegalArgumentException("Expected 2 fusion regions but found " + groupSize + ": " + fusionName + " (" + name + ")");
			}
			fusions.put(fusionName, new Tuple2<>(group.get(0), group.get(1)));
		}

		// The Java map is wrapped as a Scala map because FusionList is built from a Scala
		// collection.
		return FusionList.apply(JavaConversions.mapAsScalaMap(fusions));
	}


}
