package bd.nexus.srbam;

/**
 * One bin of a bin group: an inclusive one-based range and the number of read bases that fall in it.
 */
class SrBamBinGroupBin {

	private final int start;
	private final int end;
	private int count = 0;

	SrBamBinGroupBin(int start, int end) {
		this.start = start;
		this.end = end;
	}

	int getStart() {
		return start;
	}

	int getEnd() {
		return end;
	}

	int getCount() {
		return count;
	}

	void incrementCount(int overlap) {
		count += overlap;
	}

}
