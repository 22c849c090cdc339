/*
 * Classifies how an event region overlaps each HI gene on its chromosome. Genes are labelled
 * COMPLETE when the event contains them and ENCLOSING when they contain the event. For partial
 * overlaps, the calculator fetches the overlapping gene model components once and groups the
 * gene's own components by type. It then infers the gene's coding direction from its UTR positions
 * and grades the overlap by which UTR and exon components are hit. Malformed component names,
 * duplicate component types or inconsistent UTR coordinates abort with CompletionException.
 */
package bd.nexus.acmg.autofill;

import bd.nexus.RegionManager;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.util.CompletionException;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Event overlapper and overlap categorizer for HI genes and their components.
 */
public class HiGeneOverlapCalculator
{
	/**
	 * Gene name and component type split from one gene model annotation. Lombok supplies equals,
	 * hashCode and toString over both fields.
	 */
	@EqualsAndHashCode
	@ToString
	private static class ParsedRegionName
	{
		private final String geneName;
		private final HiGeneComponent regionType;

		public ParsedRegionName(String geneName, HiGeneComponent regionType)
		{
			this.geneName = geneName;
			this.regionType = regionType;
		}

		public String getGeneName()
		{
			return geneName;
		}

		public HiGeneComponent getRegionType()
		{
			return regionType;
		}
	}

	/**
	 * Event being classified, fixed at construction and read by every overlap and direction test.
	 */
	private final ChromosomeRegion eventRegion;

	/**
	 * Calculates the HI gene overlap category associated with this object's
	 * event region.  If there is an overlap, there may be multiple overlapping
	 * HI genes.
	 * @param hiGenesChrVrl valued region list of (general) HI gene regions
	 * associated with the event's chromosome
	 * @param hiGeneComponentsChrVrl valued region list of HI gene model
	 * components region associated with the event's chromosome
	 * @return the event's HI gene overlap categories
	 */
	public Set<HiGeneOverlap> calculate(
			ValuedRegionList<RegionManager.RegionValue> hiGenesChrVrl,
			ValuedRegionList<RegionManager.RegionValue> hiGeneComponentsChrVrl)
	{
		// Obtain a list of all HI genes overlapped by this event.  Then
		// categorize each.
		ValuedRegionList<RegionManager.RegionValue> overlappedGenes =
				hiGenesChrVrl.getOverlapping(
						eventRegion.start(),eventRegion.end());

		// The overlaps are collected in a set, so equal overlaps are stored
		// only once.
		ValuedRegionList<RegionManager.RegionValue> overlappedGeneComponents =
				null;
		Set<HiGeneOverlap> geneOverlaps = new HashSet<>(overlappedGenes.size());
		for (ValuedRegion<RegionManager.RegionValue> overlappedGene :
				overlappedGenes)
		{
			String geneName = overlappedGene.getValue().getAnnotation();
			ChromosomeRegion geneRegion = overlappedGene.getRegion();
			// Containment of the gene is tested first, so a gene passing both tests is reported as
			// COMPLETE rather than ENCLOSING.
			if (eventRegion.contains(geneRegion))
			{
				geneOverlaps.add(new HiGeneOverlap(
						HiGeneOverlap.Type.COMPLETE,geneName));
			}
			else if (geneRegion.contains(eventRegion))
			{
				geneOverlaps.add(new HiGeneOverlap(
						HiGeneOverlap.Type.ENCLOSING,geneName));
			}
			else
			{
				// Partial overlap => load the gene model components (once).
				// If neither the 5'UTR nor the 3'UTR overlaps, no overlap
				// type is reported for this gene.
				if (overlappedGeneComponents == null)
				{
					// Fetched on the first partial overlap and reused for later genes. It holds
					// components of every gene near the event, which createGeneComponentsByType
					// filters by name.
					overlappedGeneComponents =
							hiGeneComponentsChrVrl.getOverlapping(
									eventRegion.start(),eventRegion.end());
				}
				calculatePartialOverlap(
						geneName,
						geneRegion,
						overlappedGeneComponents).ifPresent(geneOverlaps::add);
			}
		}
		return geneOverlaps;
	}

	/**
	 * Grades one partially overlapped gene. It returns empty when no coding direction can be
	 * inferred, or when neither UTR was fetched and also overlaps the gene. The 5'UTR is checked
	 * first, so it wins when both UTRs qualify.
	 */
	private Optional<HiGeneOverlap> calculatePartialOverlap(
			String geneName,
			ChromosomeRegion geneRegion,
			ValuedRegionList<RegionManager.RegionValue> overlappedGeneComponents)
	{
		EnumMap<HiGeneComponent,ChromosomeRegion> geneComponentsByType =
				createGeneComponentsByType(
						geneName,
						overlappedGeneComponents);
		CodingDir codingDir = decideCodingDir(
				geneName,
				geneRegion,
				geneComponentsByType);
		Optional<HiGeneOverlap> optOverlap = Optional.empty();
		if (codingDir != CodingDir.NONE)
		{
			if (isOverlap(HiGeneComponent.UTR_5,geneRegion,geneComponentsByType))
			{
				optOverlap = Optional.of(
						decide5UtrOverlap(geneName,codingDir,geneComponentsByType));
			}
			else if (isOverlap(HiGeneComponent.UTR_3,
					geneRegion,geneComponentsByType))
			{
				optOverlap = Optional.of(decide3UtrOverlap(
						geneName,geneRegion,codingDir,geneComponentsByType));
			}
		}
		return optOverlap;
	}

	/**
	 * Gives UTR_5_CODING when the event runs past the 5'UTR in the direction of transcription, and
	 * UTR_5_ONLY otherwise. Example on the plus strand: 5'UTR 100-120 with event 50-130 gives 120
	 * < 130, so UTR_5_CODING.
	 */
	private HiGeneOverlap decide5UtrOverlap(
			String geneName,
			CodingDir codingDir,
			EnumMap<HiGeneComponent,ChromosomeRegion> geneModelRegionsByType)
	{
		ChromosomeRegion utr5 = geneModelRegionsByType.get(HiGeneComponent.UTR_5);
		HiGeneOverlap overlap;
		if (codingDir.eventExtendsDownstream(eventRegion,utr5))
		{
			overlap = new HiGeneOverlap(
					HiGeneOverlap.Type.UTR_5_CODING,geneName);
		}
		else
		{
			overlap = new HiGeneOverlap(
					HiGeneOverlap.Type.UTR_5_ONLY,geneName);
		}
		return overlap;
	}

	/**
	 * Gives UTR_3_ONLY unless the event reaches upstream of the 3'UTR. If it does, an overlapping
	 * next-to-last component wins over an overlapping last-exon-path component, and with neither
	 * the result is UTR_3_LAST_EXON_ONLY. Example on the plus strand: 3'UTR 180-200 with event
	 * 170-250 gives 170 < 180, so the exon components decide.
	 */
	private HiGeneOverlap decide3UtrOverlap(
			String geneName,
			ChromosomeRegion geneRegion,
			CodingDir codingDir,
			EnumMap<HiGeneComponent,ChromosomeRegion> geneModelRegionsByType)
	{
		ChromosomeRegion utr3 = geneModelRegionsByType.get(HiGeneComponent.UTR_3);
		HiGeneOverlap overlap;
		if (!codingDir.eventExtendsUpstream(eventRegion,utr3))
		{
			overlap = new HiGeneOverlap(
					HiGeneOverlap.Type.UTR_3_ONLY,geneName);
		}
		else if (isOverlap(
				HiGeneComponent.NEXT_TO_LAST,geneRegion,geneModelRegionsByType))
		{
			overlap = new HiGeneOverlap(
					HiGeneOverlap.Type.UTR_3_OTHER_EXONS,geneName);
		}
		else if (isOverlap(
				HiGeneComponent.LAST_EXON_PATH,geneRegion,geneModelRegionsByType))
		{
			overlap = new HiGeneOverlap(
					HiGeneOverlap.Type.UTR_3_LAST_EXON_PATH,geneName);
		}
		else
		{
			overlap = new HiGeneOverlap(
					HiGeneOverlap.Type.UTR_3_LAST_EXON_ONLY,geneName);
		}
		return overlap;
	}

	/**
	 * A component is in the map only if it overlapped the event, so true means it touches both the
	 * event and this gene. A missing component gives false.
	 */
	private boolean isOverlap(
			HiGeneComponent regionType,
			ChromosomeRegion geneRegion,
			EnumMap<HiGeneComponent,ChromosomeRegion> geneModelRegionsByType)
	{
		ChromosomeRegion modelRegion = geneModelRegionsByType.get(regionType);
		return (modelRegion != null) && geneRegion.overlaps(modelRegion);
	}

	/**
	 * Splits an annotation by its suffix, for example GENE1-3UTR into GENE1 and UTR_3. A name with
	 * no known suffix throws CompletionException.
	 */
	private ParsedRegionName parseGeneModelRegionName(String regionName)
	{
		ParsedRegionName parsedRegionName = null;
		for (HiGeneComponent candidateRegionType :
				HiGeneComponent.values())
		{
			String suffix = candidateRegionType.getSuffix();
			if (regionName.endsWith(suffix))
			{
				String geneName = regionName.substring(
						0,regionName.length() - suffix.length());
				parsedRegionName = new ParsedRegionName(
						geneName,candidateRegionType);
			}
		}
		if (parsedRegionName == null)
		{
			String msg = "Unrecognized HI gene model region name format (" +
					regionName + ')';
			throw new CompletionException(msg);
		}
		return parsedRegionName;
	}

	/**
	 * Maps each component type to its region for the named gene, drawing only on components that
	 * overlap the event. Types not found are absent from the map.
	 */
	private EnumMap<HiGeneComponent,ChromosomeRegion>
			createGeneComponentsByType(
					String geneName,
					ValuedRegionList<RegionManager.RegionValue> overlappedGeneComponents)
	{
		EnumMap<HiGeneComponent,ChromosomeRegion> geneModelRegionsByType =
				new EnumMap<>(HiGeneComponent.class);
		for (ValuedRegion<RegionManager.RegionValue> geneModel :
				overlappedGeneComponents)
		{
			String name = geneModel.getValue().getAnnotation();
			ParsedRegionName parsed = parseGeneModelRegionName(name);
			// Other genes' components are skipped, but their names are still parsed. One malformed
			// name anywhere in the overlapped set therefore aborts the whole calculation.
			if (geneName.equals(parsed.getGeneName()))
			{
				// put returns the earlier region, so a second component of the same type for this
				// gene throws.
				if (geneModelRegionsByType.put(
						parsed.getRegionType(),geneModel.getRegion()) != null)
				{
					throw new CompletionException(
							"Duplicate region type (" + name + ')');
				}
			}
		}
		return geneModelRegionsByType;
	}

	/**
	 * Combines the direction inferred from each UTR. The result is NONE when neither UTR gives
	 * one, the single direction when only one does, and the shared direction when both agree.
	 * Opposite answers throw with all three regions in the message.
	 */
	private CodingDir decideCodingDir(
			String geneName,
			ChromosomeRegion geneRegion,
			EnumMap<HiGeneComponent,ChromosomeRegion> geneComponentsByType)
	{
		ChromosomeRegion regionUtr5 = geneComponentsByType.get(HiGeneComponent.UTR_5);
		ChromosomeRegion regionUtr3 = geneComponentsByType.get(HiGeneComponent.UTR_3);
		CodingDir codingDirUtr5 = decideCodingDirFromUtr(
				geneName,
				geneRegion,
				regionUtr5,
				true);
		CodingDir codingDirUtr3 = decideCodingDirFromUtr(
				geneName,
				geneRegion,
				regionUtr3,
				false);
		CodingDir codingDir;
		if ((codingDirUtr5 == CodingDir.NONE) &&
			(codingDirUtr3 == CodingDir.NONE))
		{
			codingDir = CodingDir.NONE;
		}
		else if (codingDirUtr5 == CodingDir.NONE)
		{
			codingDir = codingDirUtr3;
		}
		else if (codingDirUtr3 == CodingDir.NONE)
		{
			codingDir = codingDirUtr5;
		}
		else if (codingDirUtr5 != codingDirUtr3)
		{
			String msg = "Gene direction inference mismatch: gene=" +
					geneRegion.getUnMaskedDisplayString() +
					" 5'UTR=" + regionUtr5.getUnMaskedDisplayString() +
					" 3'UTR=" + regionUtr3.getUnMaskedDisplayString();
			throw new CompletionException(msg);
		}
		else
		{
			codingDir = codingDirUtr5;
		}
		return codingDir;
	}

	/**
	 * A UTR whose midpoint is below the gene's gives PLUS for a 5'UTR and MINUS for a 3'UTR, and
	 * the opposite when its midpoint is above. A missing UTR or equal midpoints give NONE.
	 * Example: gene 100-200 (midpoint 150) with 5'UTR 100-120 (midpoint 110) gives PLUS, and the
	 * UTR must also start at 100.
	 */
	private CodingDir decideCodingDirFromUtr(
			String geneName,
			ChromosomeRegion geneRegion,
			ChromosomeRegion utrRegion,
			boolean isUtr5)
	{
		CodingDir codingDir = CodingDir.NONE;
		if (utrRegion != null)
		{
			double geneMidpoint = geneRegion.midpoint();
			double utrMidpoint = utrRegion.midpoint();
			if (geneMidpoint != utrMidpoint)
			{
				if (utrMidpoint < geneMidpoint)
				{
					codingDir = isUtr5 ? CodingDir.PLUS : CodingDir.MINUS;

					// All coordinate-pairs of either UTR & gene must be equal
					// at one end or the other of the gene model region (using
					// the 5'UTR and 3'UTR in combination ensures this).
					if (geneRegion.start() != utrRegion.start())
					{
						String msg = "Coordinate mismatch between gene " +
								geneName + " start and " +
								(isUtr5 ? "5" : "3") + "' UTR start: Gene=" +
								geneRegion.getUnMaskedDisplayString() +
								" UTR=" + utrRegion.getUnMaskedDisplayString();
						throw new CompletionException(msg);
					}
				}
				else
				{
					codingDir = isUtr5 ? CodingDir.MINUS : CodingDir.PLUS;
					// A UTR above the gene's midpoint must end where the gene ends; a 3'UTR of
					// 180-200 in gene 100-200 passes.
					if (geneRegion.end() != utrRegion.end())
					{
						String msg = "Coordinate mismatch between gene " +
								geneName + " end and " +
								(isUtr5 ? "5" : "3") + "' UTR end: Gene=" +
								geneRegion.getUnMaskedDisplayString() +
								" UTR=" + utrRegion.getUnMaskedDisplayString();
						throw new CompletionException(msg);
					}
				}
			}
		}
		return codingDir;
	}

	public HiGeneOverlapCalculator(ChromosomeRegion eventRegion)
	{
		this.eventRegion = eventRegion;
	}

	/**
	 * Transcription orientation that turns upstream and downstream into coordinate tests. The
	 * second argument is the region being compared with, which this class always passes as a UTR.
	 */
	private enum CodingDir
	{
		NONE
				{
					@Override
					boolean eventExtendsUpstream(
							ChromosomeRegion eventRegion,
							ChromosomeRegion geneRegion)
					{
						return false;
					}

					@Override
					boolean eventExtendsDownstream(
							ChromosomeRegion eventRegion,
							ChromosomeRegion geneRegion)
					{
						return false;
					}
				},
		/**
		 * Minus strand: extending upstream means the event ends after the region, and extending
		 * downstream means it starts before it.
		 */
		MINUS
				{
					@Override
					boolean eventExtendsUpstream(
							ChromosomeRegion eventRegion,
							ChromosomeRegion geneRegion)
					{
						return geneRegion.end() < eventRegion.end();
					}

					@Override
					boolean eventExtendsDownstream(
							ChromosomeRegion eventRegion,
							ChromosomeRegion geneRegion)
					{
						return eventRegion.start() < geneRegion.start();
					}
				},
		/**
		 * Plus strand: extending upstream means the event starts before the region, and extending
		 * downstream means it ends after it.
		 */
		PLUS
				{
					@Override
					boolean eventExtendsUpstream(
							ChromosomeRegion eventRegion,
							ChromosomeRegion geneRegion)
					{
						return eventRegion.start() < geneRegion.start();
					}

					@Override
					boolean eventExtendsDownstream(
							ChromosomeRegion eventRegion,
							ChromosomeRegion geneRegion)
					{
						return geneRegion.end() < eventRegion.end();
					}
				};

		abstract boolean eventExtendsUpstream(
				ChromosomeRegion eventRegion,
				ChromosomeRegion geneRegion);

		abstract boolean eventExtendsDownstream(
				ChromosomeRegion eventRegion,
				ChromosomeRegion geneRegion);
	}
}
