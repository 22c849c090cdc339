/*
 * Holds one VCF data row: chromosome, position, ID, a mutable list of alleles with per-allele
 * depths (REF first) and genotype indexes into that list. vcfString renders it with QUAL, FILTER
 * and INFO as '.' and a GT:DP:AD sample column. addIds, addAlleleDepths, mergeAlleles and
 * setGenotype change a line in place while lines at one position are merged. compareTo orders
 * lines by chromosome string, position, alleles and genotype.
 */
package bd.nexus.io.gtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * A line in a VCF file
 * that represents a genotype.
 * The ID can be extended with {@link #addIds(String)};
 * alleles, depths and genotype can change while lines are merged.
 */
class GtcVcfLine implements Comparable<GtcVcfLine> {

	final String chr;
	final int pos;
	private String id;

	private final List<Allele> alleles;
	// indexes into alleles, 0 being the reference
	private final int[] genotypeIndexes;

	public GtcVcfLine(String chr, int pos, String id, List<Allele> alleles, int[] genotypeIndexes) {
		this.chr = chr;
		this.pos = pos;
		this.id = id;
		this.alleles = alleles;
		this.genotypeIndexes = genotypeIndexes;
	}

	public String vcfString() {
		// Example: chr "1", pos 100, id ".", alleles A depth 70 and G depth 30, genotype [0,1]
		// render tab-separated as 1, 100, ., A, G, ., ., ., GT:DP:AD, 0/1:100:70,30.
		return String.join("\t", chr, Integer.toString(pos), id, ref(), alts(), ".", ".", ".", "GT:DP:AD", getSampleData());
	}

	private String getSampleData() {
		return String.join(":", getGT(), getDP(), getAD());
	}

	private String getGT() {
		// An empty genotype array is refused here, so any line that is rendered must have at least
		// one index.
		if (genotypeIndexes.length == 0) {
			throw new IllegalStateException("genotypeIndexes was empty at " + chr + ":" + pos);
		}
		return Arrays.stream(genotypeIndexes)
				.mapToObj(Integer::toString)
				.collect(Collectors.joining("/"));
	}

	private String getDP() {
		// DP is the sum of all allele depths, which is 100 for a single converted probe.
		return Integer.toString(alleles.stream()
				.mapToInt(a -> a.depth)
				.sum());
	}

	private String getAD() {
		return alleles.stream()
				.map(a -> Integer.toString(a.depth))
				.collect(Collectors.joining(","));
	}

	String getIds() {
		return id;
	}

	String ref() {
		return alleles.get(0).bases;
	}

	private String alts() {
		return alleles.subList(1, alleles.size())
				.stream()
				.map(a -> a.bases)
				.collect(Collectors.joining(","));
	}

	/**
	 * Drops empty and "." parts before joining: "." plus "rs1" gives "rs1", "rs1" plus "rs2" gives
	 * "rs1,rs2", and two "." parts give ".".
	 */
	void addIds(String addId) {
		final List<String> ids = new ArrayList<>(2);
		if (!id.isEmpty() && !".".equals(id))
			ids.add(id);
		if (!addId.isEmpty() && !".".equals(addId))
			ids.add(addId);
		// for some reason the ID column in VCF
		// has a period as default null value.
		id = ids.isEmpty() ? "." : String.join(",", ids);
	}

	void addAlleleDepths(GtcVcfLine toAdd) {
		// Adds depths position by position; only the allele counts are checked, not the bases.
		if (alleles.size() != toAdd.alleles.size()) {
			throw new IllegalStateException("cannot add allele depths for vcf lines with differing number of alleles.");
		}
		for (int i = 0; i < alleles.size(); i++) {
			final Allele allele = getAllele(i);
			allele.depth += toAdd.alleles.get(i).depth;
		}
	}

	/**
	 * Requires equal REF bases. It adds the other line's REF depth and appends only its first ALT,
	 * the same Allele object, so this list must be mutable. The genotype is left unchanged.
	 */
	void mergeAlleles(GtcVcfLine toMerge) {
		final List<Allele> toMergeAlleles = toMerge.alleles;
		final Allele thisRef = alleles.get(0);
		final Allele toMergeRef = toMergeAlleles.get(0);
		if (!thisRef.bases.equals(toMergeRef.bases)) {
			throw new IllegalStateException("Mismatched reference at " + chr + ":" + pos + " (" + ref() + "," + toMerge.ref() + ")");
		}
		thisRef.depth += toMergeRef.depth;
		alleles.add(toMergeAlleles.get(1));
	}

	/**
	 * Allows setting the same position as homozygous ALT
	 */
	void setGenotype(int a, int b) {
		// Needs an array of at least two entries; a haploid line's one-element array would throw
		// here.
		genotypeIndexes[0] = a;
		genotypeIndexes[1] = b;
	}

	public Allele getAllele(int index) {
		return alleles.get(index);
	}

	@Override
	public boolean equals(Object obj) {
		boolean result;
		if (obj instanceof GtcVcfLine) {
			GtcVcfLine that = (GtcVcfLine) obj;
			// Depths count toward equality because Allele.equals compares them. hashCode leaves
			// out chr, which still keeps it consistent with equals.
			result = this.posEqual(that) &&
					this.id.equals(that.id) &&
					this.alleles.equals(that.alleles) &&
					this.genotypeEquals(that);
		} else {
			result = false;
		}
		return result;
	}

	@Override
	public int hashCode() {
		return Objects.hash(pos, id, alleles, Arrays.hashCode(genotypeIndexes));
	}

	public boolean posEqual(GtcVcfLine that) {
		return this.chr.equals(that.chr) && this.pos == that.pos;
	}

	public boolean alleleBasesEquals(GtcVcfLine that) {
		boolean result = true;
		if (this.alleles.size() != that.alleles.size()) {
			result = false;
		} else {
			for (int i = 0; i < alleles.size(); i++) {
				if (!alleles.get(i).bases.equals(that.alleles.get(i).bases)) {
					result = false;
					break;
				}
			}
		}
		return result;
	}

	public boolean genotypeEquals(GtcVcfLine that) {
		return Arrays.equals(this.genotypeIndexes, that.genotypeIndexes);
	}

	public boolean isHomozygousAlt() {
		// True only for "1/1"; "2/2" and haploid "1" return false.
		return genotypeIndexes.length == 2
				&& genotypeIndexes[0] == 1
				&& genotypeIndexes[1] == 1;
	}

	public boolean isSingleAlt() {
		return alleles.size() == 2;
	}

	@Override
	public int compareTo(GtcVcfLine o) {
		int cmp = this.chr.compareTo(o.chr);
		if (cmp == 0) {
			cmp = Integer.compare(this.pos, o.pos);
			if (cmp == 0) {
				// Ties on position break by allele count, then bases in order, then genotype
				// length and values. Depth and ID are ignored, so compareTo can return 0 for lines
				// that equals treats as different.
				cmp = Integer.compare(this.alleles.size(), o.alleles.size());
				for (int alleleIndex = 0; cmp == 0 && alleleIndex < alleles.size(); alleleIndex++) {
					cmp = this.alleles.get(alleleIndex).bases.compareTo(o.alleles.get(alleleIndex).bases);
				}
				if (cmp == 0) {
					cmp = Integer.compare(this.genotypeIndexes.length, o.genotypeIndexes.length);
					for (int gt = 0; cmp == 0 && gt < genotypeIndexes.length; gt++) {
						cmp = Integer.compare(this.genotypeIndexes[gt], o.genotypeIndexes[gt]);
					}
				}
			}
		}
		return cmp;
	}

	/**
	 * An allele's bases are fixed, while its depth is changed in place by setDepth and the merge
	 * methods.
	 */
	public static class Allele {
		private final String bases;
		private int depth;

		Allele(String bases) {
			this(bases, 0);
		}

		Allele(String bases, int depth) {
			this.bases = bases;
			this.depth = depth;
		}

		void setDepth(int d) {
			this.depth = d;
		}

		@Override
		public boolean equals(Object obj) {
			boolean result;
			if (obj instanceof Allele) {
				Allele that = (Allele) obj;
				result = this.bases.equals(that.bases) && this.depth == that.depth;
			} else {
				result = false;
			}
			return result;
		}

		@Override
		public int hashCode() {
			return Objects.hash(bases, depth);
		}
	}
}
