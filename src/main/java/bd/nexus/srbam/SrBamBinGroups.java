/*
 * Holds bin groups per chromosome, indexed by chromosome position, where a null entry means that
 * chromosome has none; the total is counted once at construction, skipping nulls, so later changes
 * to the lists do not change nTotalBinGroups.
 */
package bd.nexus.srbam;

import java.util.ArrayList;

public class SrBamBinGroups {

	private final ArrayList<ArrayList<SrBamBinGroup>> allBinGroups;
	private final long nTotalBinGroups;

	SrBamBinGroups(ArrayList<ArrayList<SrBamBinGroup>> allBinGroups) {
		this.allBinGroups = allBinGroups;
		long total = 0;
		for (ArrayList<SrBamBinGroup> binGroups : allBinGroups) {
			if (binGroups != null) {
				total += binGroups.size();
			}
		}
		this.nTotalBinGroups = total;
	}

	ArrayList<ArrayList<SrBamBinGroup>> ofEachChromosome() {
		return allBinGroups;
	}

	ArrayList<SrBamBinGroup> ofChromosome(int chromosomeIndex) {
		return allBinGroups.get(chromosomeIndex);
	}

	long nTotalBinGroups() {
		return nTotalBinGroups;
	}

}
