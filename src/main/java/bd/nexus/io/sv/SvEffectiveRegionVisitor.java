/*
 * Turns one structural-variant event into the chromosome regions it affects, chosen by the Bionano
 * type of the visited info. The constructor keeps the event's fusions and builds a break-end sort
 * order based on the organism's chromosome indices. For a paired inversion, visit merges the two
 * fusions end by end. For some other types it lists each break end's confidence region in sorted
 * order. Otherwise it spans all break ends at once. Gain and loss types are rejected.
 */
package bd.nexus.io.sv;

import bd.nexus.io.bionano.BngType;
import bd.nexus.io.bionano.sv.BnSvInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;
import lombok.Value;

public class SvEffectiveRegionVisitor implements SvInfoVisitor<List<ChromosomeRegion>> {
	private final List<SvFusion> fusions;
	private final OrganismInfo organism;
	private final Comparator<SvBreakEnd> breakEndComparator;

	public SvEffectiveRegionVisitor(SvEvent event, OrganismInfo organism) {
		fusions = event.getSvFusions();
		this.organism = organism;
		this.breakEndComparator = createBreakEndComparator(organism);
	}

	@Override
	public List<ChromosomeRegion> visit(BnSvInfo bnSvInfo) {
		BngType bngType = bnSvInfo.getBngType();

		// Needs at least two fusions, each with both break ends present; only the first two
		// fusions are used.
		if (bngType == BngType.PAIRED_INVERSION) {
			return mergePairedBreakEnds();
		}

		List<SvBreakEnd> breakEnds = getAllBreakEnds();

		if (bngType == BngType.INTERCHR_TRANSLOCATION || bngType == BngType.INTRACHR_FUSION || (
				bngType == BngType.UNPAIRED_INVERSION)) {
			return individualOrderedBreakEndRegions(breakEnds);
		}

		// GAIN and LOSS are checked only after the break ends are gathered, so they throw here
		// instead of reaching the span fallback.
		if (bngType == BngType.GAIN || bngType == BngType.LOSS) {
			throw new IllegalStateException("Unsupported type: " + bngType.name());
		}

		// Generic fallback: the full span of all break ends.
		return Collections.singletonList(getFullSpan(breakEnds));
	}

	public List<SvBreakEnd> getAllBreakEnds() {
		return fusions.stream()
					  .map(SvFusion::getBreakEnds)
					  .flatMap(Collection::stream)
					  .collect(Collectors.toList());
	}

	/**
	 * Keeps a's organism and chromosome; e.g. a=[100,200] and b=[150,300] give [100,300].
	 */
	public ChromosomeRegion mergeRegions(ChromosomeRegion a, ChromosomeRegion b) {
		return new ChromosomeRegion(a.getOrganism(), a.chromosome(), Math.min(a.start(), b.start()),
				Math.max(a.end(), b.end()));
	}

	public List<ChromosomeRegion> individualOrderedBreakEndRegions(List<SvBreakEnd> breakEnds) {
		return breakEnds.stream()
						.sorted(breakEndComparator)
						.map(bnd -> bnd.createConfidenceRegion(this.organism))
						.collect(Collectors.toList());
	}

	private List<ChromosomeRegion> mergePairedBreakEnds() {
		OrderedBreakEnds biFus1 = createOrderedBreakEnds(fusions.get(0));
		OrderedBreakEnds biFus2 = createOrderedBreakEnds(fusions.get(1));

		List<ChromosomeRegion> result = new ArrayList<>();

		// The left ends of both fusions are merged into one region, then the right ends into a
		// second, so the result holds exactly two regions in that order.
		result.add(this.mergeRegions(biFus1.left.createConfidenceRegion(this.organism),
				biFus2.left.createConfidenceRegion(this.organism)));
		result.add(this.mergeRegions(biFus1.right.createConfidenceRegion(this.organism),
				biFus2.right.createConfidenceRegion(this.organism)));

		return result;
	}

	/**
	 * An empty list makes Collections.min throw NoSuchElementException. The chromosome comes from
	 * the first break end only, while start and end come from whichever break ends hold the
	 * extremes.
	 */
	private ChromosomeRegion getFullSpan(List<SvBreakEnd> breakEnds) {
		double start = Collections.min(breakEnds, Comparator.comparing(SvBreakEnd::getStart)).getStart();
		double end = Collections.max(breakEnds, Comparator.comparing(SvBreakEnd::getEnd)).getEnd();
		int chrIndex = organism.getChromosomeIndex(breakEnds.get(0).getChr());
		return new ChromosomeRegion(organism, chrIndex, start, end);
	}

	/**
	 * Given a fusion event, return a bi-fusion where left and right are properly ordered.
	 *
	 * @param fus The fusion to convert
	 * @return The ordered break ends contained within.
	 */
	private OrderedBreakEnds createOrderedBreakEnds(SvFusion fus) {
		List<SvBreakEnd> allBreakEnds = fus.getBreakEnds();
		if (allBreakEnds.size() != 2) {
			throw new IllegalStateException("Expected both break ends to be present.");
		}

		// Equal positions fall to the else branch, so the second break end becomes left; e.g.
		// positions 500 and 200 give left=200, right=500.
		if (allBreakEnds.get(0).getPos() < allBreakEnds.get(1).getPos()) {
			return new OrderedBreakEnds(allBreakEnds.get(0), allBreakEnds.get(1));
		} else {
			return new OrderedBreakEnds(allBreakEnds.get(1), allBreakEnds.get(0));
		}
	}

	/**
	 * Orders by chromosome index, then position, interval start, interval end, and finally
	 * direction.
	 */
	private static Comparator<SvBreakEnd> createBreakEndComparator(final OrganismInfo organism) {
		return Comparator.comparingInt((SvBreakEnd bnd) -> organism.getChromosomeIndex(bnd.getChr()))
						 .thenComparingInt(SvBreakEnd::getPos)
						 .thenComparingDouble(SvBreakEnd::getStart)
						 .thenComparingDouble(SvBreakEnd::getEnd)
						 .thenComparingInt(SvEffectiveRegionVisitor::getOptBreakEndOrdinal);
	}

	/**
	 * An absent direction maps to -1, so it sorts before LEFT (0) and RIGHT (1).
	 */
	private static int getOptBreakEndOrdinal(SvBreakEnd breakEnd) {
		return breakEnd.getDirection().map(Enum::ordinal).orElse(-1);
	}

	@Value
	private static class OrderedBreakEnds {
		private final SvBreakEnd left;
		private final SvBreakEnd right;

		public OrderedBreakEnds(SvBreakEnd left, SvBreakEnd right) {
			this.left = left;
			this.right = right;
		}
	}
}
