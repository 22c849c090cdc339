/*
 * Declares a single lookup from a region list name to its ValuedGenome.
 */
package bd.nexus.eventautomaticclassification;

import bd.nexus.RegionManager;

import legacy.bd.cgh.ValuedGenome;

public interface RegionsNameLookup {

	ValuedGenome<RegionManager.RegionValue> loadRegionsByName(String regionListName);

}
