package bd.nexus.srbam;

/**
<p>
Variables
</p>

<b><tt>GCSUBBINS</tt></b><br />
Percent GC content (G + C) of all sub-bins within a bin group, except those
excluded due to low complexity as defined by pattern below.

<b><tt>GCSUBBINSABN</tt></b><br />
Anomaly between the percent GC content (G + C) of all sub-bins within a bin
group (except those excluded due to low complexity as defined by pattern below)
and the averaged percent GC content (G + C) of all sub-bins within the
neighboring bins, again without any excluded due to low complexity.

<b><tt>GCPROBE</tt></b><br />
Percent GC content (G + C) within the probe window, except those excluded due
to low complexity as defined by pattern below.
	
<b><tt>GCSPROBEABN</tt></b><br />
Anomaly between the percent GC content (G + C) within the probe window (except
those excluded due to low complexity as defined by pattern
below) and the averaged percent GC content (G + C) within the probe window of
the neighboring bins, again without any excluded due to low complexity.

<b><tt>AAA, ..., CCC</tt></b><br />
The rest of the column headers define the number of DNA words of length three
({A, C, G, T}^3) that are present in the probe window.

<p>
Systematic Correction Variables
</p>
<table border="1">
	<thead>
		<tr><th>Column Name</th><th align="left">Description</th></tr>
	</thead>
	<tbody>
		<tr><td>GCSUBBINS</td><td>GC content of sub-bin windows in bin</td></tr>
		<tr><td>GCSUBBINSABN</td><td>GC content anomaly of sub-bin windows in bin</td></tr>
		<tr><td>GCPROBE</td><td>GC content of probe window</td></tr>
		<tr><td>GCSPROBEABN</td><td>GC content anomaly of probe window</td></tr>
		<tr><td>AAA, ..., CCC</td><td align="left">Each three letter DNA "word" in the alphabet <tt>[AGCT]{3}</tt> that appears in the probe window in the reference genome</td></tr>
	</tbody>
</table>
*/
enum SrBamSysCorrType {
	/** Average GC content of sub-bins in a bin, excluding sub-bins marked as low complexity */
	GCSUBBINS(false, null),
	/** GC content of probe w/o sub-bin removal */
	GCPROBE(true, null),
	/** GC content anomaly of sub-bins in a bin, excluding sub-bins marked as low complexity */
	GCSUBBINSABN(false, GCSUBBINS),
	/** GC content anomaly of probe w/o sub-bin removal */
	GCSPROBEABN(false, GCPROBE),
	
	/* Word counts, indexed by the base 4 representation of each 3-mer. */
	AAA(false, null, "AAA"), AAT(false, null, "AAT"), AAG(false, null, "AAG"), AAC(false, null, "AAC"),
	ATA(false, null, "ATA"), ATT(false, null, "ATT"), ATG(false, null, "ATG"), ATC(false, null, "ATC"),
	AGA(false, null, "AGA"), AGT(false, null, "AGT"), AGG(false, null, "AGG"), AGC(false, null, "AGC"),
	ACA(false, null, "ACA"), ACT(false, null, "ACT"), ACG(false, null, "ACG"), ACC(false, null, "ACC"),
	TAA(false, null, "TAA"), TAT(false, null, "TAT"), TAG(false, null, "TAG"), TAC(false, null, "TAC"),
	TTA(false, null, "TTA"), TTT(false, null, "TTT"), TTG(false, null, "TTG"), TTC(false, null, "TTC"),
	TGA(false, null, "TGA"), TGT(false, null, "TGT"), TGG(false, null, "TGG"), TGC(false, null, "TGC"),
	TCA(false, null, "TCA"), TCT(false, null, "TCT"), TCG(false, null, "TCG"), TCC(false, null, "TCC"),
	GAA(false, null, "GAA"), GAT(false, null, "GAT"), GAG(false, null, "GAG"), GAC(false, null, "GAC"),
	GTA(false, null, "GTA"), GTT(false, null, "GTT"), GTG(false, null, "GTG"), GTC(false, null, "GTC"),
	GGA(false, null, "GGA"), GGT(false, null, "GGT"), GGG(false, null, "GGG"), GGC(false, null, "GGC"),
	GCA(false, null, "GCA"), GCT(false, null, "GCT"), GCG(false, null, "GCG"), GCC(false, null, "GCC"),
	CAA(false, null, "CAA"), CAT(false, null, "CAT"), CAG(false, null, "CAG"), CAC(false, null, "CAC"),
	CTA(false, null, "CTA"), CTT(false, null, "CTT"), CTG(false, null, "CTG"), CTC(false, null, "CTC"),
	CGA(false, null, "CGA"), CGT(false, null, "CGT"), CGG(false, null, "CGG"), CGC(false, null, "CGC"),
	CCA(false, null, "CCA"), CCT(false, null, "CCT"), CCG(false, null, "CCG"), CCC(false, null, "CCC");

	private final boolean isGcContent;
	private final SrBamSysCorrType neighborType;
	/**
	 * Word indexes are base-4 numbers with A=0, T=1, G=2, C=3; empty for non-word types.
	 */
	private final int[] wordIndexes;

	SrBamSysCorrType(boolean isGcContent, SrBamSysCorrType neighborType, String... words) {
		this.isGcContent = isGcContent;
		this.neighborType = neighborType;
		this.wordIndexes = indexesOfWords(words);
	}
	
	boolean isGcContent() {
		return isGcContent;
	}
	
	/**
	 * True only for the 3-mer constants, since only they are given words.
	 */
	boolean isWordCount() {
		return wordIndexes.length > 0;
	}
	
	int[] getWordIndexes() {
		return wordIndexes;
	}
	
	boolean hasNeighborType() {
		return neighborType != null;
	}
	
	SrBamSysCorrType getNeighborType() {
		return neighborType;
	}
	
	int getBinStart(SrBamBinGroup binGroup) {
		return binGroup.getStart();
	}
	
	int getBinEnd(SrBamBinGroup binGroup) {
		return binGroup.getEnd();
	}

	static final int UNDEFINED_DIGIT_VALUE = -1;

	/**
	 * Case-insensitive; any other byte, including N, maps to UNDEFINED_DIGIT_VALUE.
	 */
	static int digitValueOfWordChar(byte c) {
		switch ( c ) {
		case 'A':
		case 'a':
			return 0;
		case 'T':
		case 't':
			return 1;
		case 'G':
		case 'g':
			return 2;
		case 'C':
		case 'c':
			return 3;
		default:
			return UNDEFINED_DIGIT_VALUE;
		}
	}

	private static int indexOfWord(String word) {
		int index = 0;
		for ( char c : word.toCharArray() ) {
			int digitValue = digitValueOfWordChar((byte)c);
			if ( digitValue == UNDEFINED_DIGIT_VALUE )
				throw new IllegalArgumentException("Words must contain only 'digit' characters");
			// Most significant digit first, e.g. "ATG" = (0*4 + 1)*4 + 2 = 6 and "CCC" = 63.
			index = 4 * index + digitValue;
		}
		return index;
	}
	
	private static int[] indexesOfWords(String... words) {
		int[] indexes = new int[words.length];
		for ( int i = 0; i < indexes.length; ++i )
			indexes[i] = indexOfWord(words[i]);
		return indexes;
	}
}
