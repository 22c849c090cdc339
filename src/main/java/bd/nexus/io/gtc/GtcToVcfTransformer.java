/*
 * Turns one sample's GTC probe data into a VCF text stream. The constructor takes base-call,
 * B-allele-frequency and genotype iterators from the parser. convertToVcf walks them in lockstep
 * with the manifest, one probe per step, and builds a GtcVcfLine for each probe that carries an
 * ALT allele. It then sorts the lines and hands them to GtcToVcfLineMerger. convertToInputStream
 * puts a fixed VCF 4.1 header in front and serves the result through SimpleVcfInputStream, and
 * inconsistent probe data aborts the conversion with CompletionException.
 */
package bd.nexus.io.gtc;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;

import legacy.bd.util.CompletionException;

/**
 * Receives cooked inputStream from GTC files
 * and prepares them for VCF formatting
 */
public class GtcToVcfTransformer {

	// Total depth the BAF is spread over for each probe
	private static final int TOTAL_READS = 100;

	/**
	 * The manifest and the three sample iterators below are advanced together, one element per
	 * probe, so their orders must correspond.
	 */
	private final GtcToVcfManifest vcfManifest;
	private final Iterator<GtcToVcfStreamParser.BaseCall> sampleBaseCallIterator;
	/**
	 * Per-probe BAF, taken as the B allele's fraction; fillAlleleAD flips it when the ALT sits on
	 * the A side.
	 */
	private final Iterator<Float> sampleBaf;
	private final Iterator<GtcToVcfStreamParser.Genotype> sampleGenotypeIterator;
	/**
	 * Only affects chromosome X: when true, homozygous X calls get a single-index genotype.
	 */
	private final boolean isMale;

	public GtcToVcfTransformer(GtcToVcfStreamParser sample, GtcToVcfManifest vcfManifest, boolean isMale) {
		this.vcfManifest = vcfManifest;
		this.sampleBaseCallIterator = sample.getBaseCalls();
		this.sampleBaf = sample.getBAlleleFrequencyIterator();
		this.sampleGenotypeIterator = sample.getGenotypes();
		this.isMale = isMale;
	}

	/**
	 * Runs the whole conversion eagerly, so every probe is read and every exception is thrown
	 * here, before any output exists. Sorting by compareTo (chromosome as a string, then position)
	 * puts lines with the same chr and pos next to each other before the merge; string order puts
	 * "10" before "2".
	 */
	public Iterator<GtcVcfLine> convertToVcf() {
		List<GtcVcfLine> allLines = new ArrayList<>();
		while (hasNext()) {
			Optional<GtcVcfLine> vcfline = next();
			vcfline.ifPresent(allLines::add);
		}
		Collections.sort(allLines);
		List<GtcVcfLine> mergedLines = mergePositions(allLines);
		return mergedLines.iterator();
	}

	/**
	 * True only while the manifest, base-call and BAF iterators all still have elements. If they
	 * disagree at any step, e.g. the GTC has one probe more than the manifest, the conversion
	 * fails rather than pairing probes with the wrong annotations.
	 */
	private boolean hasNext() {
		final boolean vcfManNext = vcfManifest.hasNext();
		final boolean baseCallNext = sampleBaseCallIterator.hasNext();
		final boolean bafNext = sampleBaf.hasNext();
		if (vcfManNext == baseCallNext && baseCallNext == bafNext) {
			return vcfManNext;
		} else {
			throw new CompletionException("Mismatched manifest file. GTC file and manifest file did not have the same number of probes.");
		}
	}

	/**
	 * Expects the user will call {@link #hasNext()} to guard
	 */
	private Optional<GtcVcfLine> next() {
		// All four iterators advance before any check, so a skipped probe still consumes its slot
		// and the streams stay aligned.
		final GtcToVcfStreamParser.BaseCall baseCall = sampleBaseCallIterator.next();
		final Float baf = sampleBaf.next();
		final GtcToVcfStreamParser.Genotype gen = sampleGenotypeIterator.next();
		final Optional<GtcToVcfManifest.GtcSnpAnnotation> maybeAnnotation = vcfManifest.next();
		Optional<GtcVcfLine> result = Optional.empty();
		// A probe with no manifest annotation, or with both base calls '-', yields no line.
		if (maybeAnnotation.isPresent() && (baseCall.A != '-' || baseCall.B != '-')) {
			final GtcToVcfManifest.GtcSnpAnnotation annotation = maybeAnnotation.get();
			// a and b are positions of the called bases in the expected REF+ALT string, position 0
			// being REF; with "AG", calls G,G give a=b=1 (hom ALT) and A,G give a=0, b=1.
			final int a = annotation.expectedBaseCallRefAlt.indexOf(baseCall.A);
			final int b = annotation.expectedBaseCallRefAlt.indexOf(baseCall.B);
			if (a < 0 || b < 0) {
				throw new CompletionException("Unmatched allele. "
						+ getAlleleErrorDetails(annotation.expectedBaseCallRefAlt, baseCall, annotation));
			} else if (a > 0 && b > 0 && a != b) {
				//multiallelic
				throw new CompletionException("Unexpected multi-ALT probe. "
						+ getAlleleErrorDetails(annotation.expectedBaseCallRefAlt, baseCall, annotation));
			}
			if (a != 0 || b != 0) { // has at least one ALT allele. Homozygous reference positions are skipped here.
				validateGenotype(gen, a, b, annotation);
				// The list order, REF followed by annotation.alts, is what the indexes a and b
				// refer to.
				final List<GtcVcfLine.Allele> allAlleles = new ArrayList<>(annotation.expectedBaseCallRefAlt.length());
				allAlleles.add(new GtcVcfLine.Allele(annotation.ref));
				Arrays.stream(annotation.alts)
						.map(GtcVcfLine.Allele::new)
						.forEach(allAlleles::add);
				// XY is written as X, but the unchanged annotation.chr goes to getGenotypeIndexes,
				// so XY probes stay diploid even for males.
				final String chrStr = annotation.chr.equals("XY") ? "X" : annotation.chr;
				final int[] gt = getGenotypeIndexes(annotation.chr, a, b);
				fillAlleleAD(allAlleles, gen, baf, a, b, annotation);
				result = Optional.of(new GtcVcfLine(chrStr, annotation.pos, ".", allAlleles, gt));
			}
		}
		return result;
	}

	private String getAlleleErrorDetails(String expectedRefAlt, GtcToVcfStreamParser.BaseCall baseCall, GtcToVcfManifest.GtcSnpAnnotation annotation) {
		return "Expected " + expectedRefAlt + " got " + baseCall.A + "," + baseCall.B + annotation.getErrorPosString();
	}

	/**
	 * entry point
	 */
	public InputStream convertToInputStream(String sampleName) {
		// The header array is never empty, which SimpleVcfInputStream's constructor relies on.
		final Iterator<String> headerLines = Arrays.stream(getHeaderLines(sampleName)).iterator();
		final Iterator<GtcVcfLine> allLines = convertToVcf();
		return new SimpleVcfInputStream(headerLines, allLines);
	}

	/**
	 * Delegates combining the sorted lines to GtcToVcfLineMerger and logs its report to the logger
	 * named after this package.
	 */
	static List<GtcVcfLine> mergePositions(List<GtcVcfLine> allLines) {
		GtcToVcfLineMerger mergeHelper = new GtcToVcfLineMerger();
		final List<GtcVcfLine> result = mergeHelper.mergeAll(allLines);
		mergeHelper.logReport(Logger.getLogger(GtcToVcfTransformer.class.getPackage().getName()));
		return result;
	}

	/**
	 * Haploid homozygous calls give one index, e.g. a=b=1 on Y gives [1], written as "1".
	 * Otherwise the indexes are sorted, so a=1, b=0 gives [0,1]. An empty array makes
	 * GtcVcfLine.getGT throw if the line is rendered.
	 */
	private int[] getGenotypeIndexes(String chr, int a, int b) {
		if (a == -1 || b == -1) {
			return new int[]{};
		} else if (a == b && isHaploid(chr)) {
			return new int[]{a};
		} else {
			return new int[]{Math.min(a, b), Math.max(a, b)};
		}
	}

	/**
	 * Represents expected values: all reads are assigned to either
	 * the reference allele or the alternate allele. We calculate
	 * the ref allele from the number of reads "available" and the
	 * alt allele BAF. No hets or homs in the normal sense: all that
	 * matters is the proportion of reads assigned to REF and to ALT.
	 */
	private void fillAlleleAD(List<GtcVcfLine.Allele> alleles, GtcToVcfStreamParser.Genotype genotype, float baf, int a, int b, GtcToVcfManifest.GtcSnpAnnotation annotation) {
		// depthIndex picks which list entry receives the ALT depth; REF at index 0 always receives
		// the remainder.
		int depthIndex;
		if (a == 0 && b == 0) {
			throw new CompletionException("Unexpected homozygous reference."); // this shouldn't happen: they were removed before
		} else if (a == 0) { // heterozygous ALT
			depthIndex = b;
			validateHetBaf(baf, annotation);
		} else if (b == 0) { // heterozygous REF
			depthIndex = a;
			// For a REF/ALT het the ALT was the A call, so its share is 1 - BAF; a BAF of 0.3
			// becomes 0.7.
			baf = 1 - baf;
			validateHetBaf(baf, annotation);
		} else { // homozygous ALT
			depthIndex = a; // same as b in this case
			// For an AA homozygous ALT the ALT is the A allele, so BAF is flipped the same way;
			// for BB it is used as is.
			if (genotype == GtcToVcfStreamParser.Genotype.AA) {
				baf = 1 - baf;
			}
			// in a homozygous ALT, the alt allele should be ~ 1.0
			validateHomBaf(baf, annotation);
		}
		// Example: baf 0.3 gives round(30.0)=30 ALT and 70 REF reads; computing REF as the
		// remainder keeps the pair summing to exactly 100.
		final int altDepth = Math.round(TOTAL_READS * baf);
		final int refDepth = TOTAL_READS - altDepth;
		alleles.get(0).setDepth(refDepth);
		alleles.get(depthIndex).setDepth(altDepth);
	}

	/**
	 * Compares the manifest name, so "XY" is never treated as haploid.
	 */
	private boolean isHaploid(String chr) {
		return "Y".equals(chr)
				|| "X".equals(chr) && isMale;
	}

	private void validateHomBaf(float baf, GtcToVcfManifest.GtcSnpAnnotation annotation) {
		// 0.5 itself passes; only BAF strictly below it fails.
		if (baf < 0.5) {
			throw new CompletionException("Unexpected ALT depth. Homozygous ALT had ALT depth below 50%" + annotation.getErrorPosString());
		}
	}

	private void validateHetBaf(float baf, GtcToVcfManifest.GtcSnpAnnotation annotation) {
		// The accepted range is 0.01 to 0.99 inclusive, checked after the flip for REF-side hets.
		if (baf < 0.01) {
			throw new CompletionException("Unexpected ALT depth. Heterozygous base call had very low ALT depth" + annotation.getErrorPosString());
		}
		if (baf > 0.99) {
			throw new CompletionException("Unexpected ALT depth. Heterozygous base call had very high ALT depth" + annotation.getErrorPosString());
		}
	}

	/**
	 * Cross-checks the GTC genotype against the base-call indexes: equal indexes require AA or BB,
	 * and different ones require AB.
	 */
	private void validateGenotype(GtcToVcfStreamParser.Genotype gen, int a, int b, GtcToVcfManifest.GtcSnpAnnotation annotation) {
		if (gen == GtcToVcfStreamParser.Genotype.UNSUPPORTED) { // The only ones we can deal with are AA, AB and BB.
			throw new CompletionException("Unsupported GTC genotype" + annotation.getErrorPosString());
		} else if (gen == GtcToVcfStreamParser.Genotype.NC) {
			throw new CompletionException("Inconsistent GTC calls: No-Call genotype with valid base calls" + annotation.getErrorPosString());
		} else if (a == b && gen != GtcToVcfStreamParser.Genotype.AA && gen != GtcToVcfStreamParser.Genotype.BB) {
			throw new CompletionException("Unexpected GTC genotype. Base calls were the same, but genotype was " + gen.name() + annotation.getErrorPosString());
		} else if (a != b && gen != GtcToVcfStreamParser.Genotype.AB) {
			throw new CompletionException("Unexpected GTC genotype. Base calls were different, but genotype was " + gen.name() + annotation.getErrorPosString());
		}
	}

	/**
	 * The FORMAT IDs match the GT:DP:AD layout written by GtcVcfLine.vcfString, and the last
	 * column is named by sampleName.
	 */
	private static String[] getHeaderLines(String sampleName) {
		return new String[]{
				"##fileformat=VCFv4.1",
				"##FORMAT=<ID=GT,Number=1,Type=String,Description=\"Genotype\">",
				"##FORMAT=<ID=DP,Number=1,Type=Integer,Description=\"Read Depth\">",
				"##FORMAT=<ID=AD,Number=R,Type=Integer,Description=\"Read depth for each allele\">",
				"#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\t" + sampleName,
		};
	}

	/**
	 * Serves header lines and then data lines as characters. A '\n' is emitted before each line
	 * after the first, so the output has no trailing newline.
	 */
	private static class SimpleVcfInputStream extends InputStream {
		Iterator<String> headerIterator;
		Iterator<GtcVcfLine> lineIterator;
		int currentCharIndex;
		String currentStr;

		private SimpleVcfInputStream(Iterator<String> headerLines, Iterator<GtcVcfLine> allLines) {
			this.headerIterator = headerLines;
			this.lineIterator = allLines;
			this.currentCharIndex = 0;
			// Loads the first header line eagerly; an empty header iterator would throw here.
			this.currentStr = headerIterator.next();
		}

		/**
		 * In contrast with how VCF files are represented
		 * as objects, this iterates through the file
		 * character-by-character, header lines first,
		 * separating lines with a newline.
		 */
		@Override
		public int read() {
			int result;
			// Returns the next char of the current line. At its end it returns '\n' and loads the
			// next line in the same call, and it returns -1 once both iterators are drained.
			if (currentCharIndex < currentStr.length()) {
				final char currentChar = currentStr.charAt(currentCharIndex);
				currentCharIndex++;
				result = currentChar;
			} else if (hasNext()) {
				currentStr = nextLine();
				currentCharIndex = 0;
				result = '\n';
			} else {
				result = -1; // indication that we are done
			}
			return result;
		}

		private String nextLine() {
			String nextStr;
			if (headerIterator.hasNext()) {
				nextStr = headerIterator.next();
			} else {
				nextStr = lineIterator.next().vcfString();
			}
			return nextStr;
		}

		private boolean hasNext() {
			return headerIterator.hasNext() || lineIterator.hasNext();
		}
	}
}
