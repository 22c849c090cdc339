package bd.nexus.acmg.autofill;

import java.util.ArrayList;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;

/**
 * Calculator of an event's HI benign region overlap category.
 */
public class HiBenignOverlapCalculator
{
	private final ChromosomeRegion eventRegion;

	/**
	 * Calculates the HI benign overlap category associated with this object's
	 * event region.  If there is an overlap, there may be multiple overlapping
	 * benign regions.  Our goal is to report an overlap category that
	 * categorizes <i>all</i> overlapping benign regions.  So the category of
	 * "enclosing" means that the event is enclosed by all benign regions.
	 * @param hiBenignGenesChrVrl valued region list of HI benign
	 * gene regions associated with the event's chromosome
	 * @param hiBenignRegionsChrVrl valued region list of HI benign non-gene
	 * region chromosomal regions associated with the event's chromosome
	 * @return the event's HI benign overlap category
	 */
	public HiBenignOverlap calculate(
			ValuedRegionList<?> hiBenignGenesChrVrl,
			ValuedRegionList<?> hiBenignRegionsChrVrl)
	{
		// Gene and non-gene benign regions are pooled; which list a region came from does not
		// matter for the category.
		ArrayList<ChromosomeRegion> allOverlappingBenign = new ArrayList<>();
		for (ValuedRegion<?> benignGene : hiBenignGenesChrVrl.getOverlapping(
				eventRegion.start(),eventRegion.end()))
		{
			allOverlappingBenign.add(benignGene.getRegion());
		}
		for (ValuedRegion<?> benignRegion : hiBenignRegionsChrVrl.getOverlapping(
				eventRegion.start(),eventRegion.end()))
		{
			allOverlappingBenign.add(benignRegion.getRegion());
		}

		HiBenignOverlap overlap;
		if (allOverlappingBenign.isEmpty())
		{
			overlap = HiBenignOverlap.NONE;
		}
		else if (areAllBenignEnclosing(allOverlappingBenign))
		{
			overlap = HiBenignOverlap.ENCLOSING;
		}
		else
		{
			overlap = HiBenignOverlap.OTHER_OVERLAP;
		}
		return overlap;
	}

	private boolean areAllBenignEnclosing(
			ArrayList<ChromosomeRegion> allOverlappingBenign)
	{
		// Never empty here, because calculate checks isEmpty first and allMatch on an empty stream
		// would be true.
		return allOverlappingBenign.stream()
				.allMatch(overlappingBenign ->
						overlappingBenign.contains(eventRegion));
	}

	/**
	 * Constructs a calculator for a particular event.
	 * @param eventRegion event chromosomal region
	 */
	public HiBenignOverlapCalculator(ChromosomeRegion eventRegion)
	{
		this.eventRegion = eventRegion;
	}
}
