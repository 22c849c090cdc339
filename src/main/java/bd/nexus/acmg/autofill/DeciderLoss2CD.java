package bd.nexus.acmg.autofill;

import bd.kb.domain.AcmgEvidenceCategory;

import java.util.Map;
import java.util.stream.Collectors;

/**
 * This class contains the logic used for deciders handling, the HI branches dealing with 2C (Loss variants overlapping
 * the 5' end of an established HI gene) and 2D (Loss variants overlapping the 3' end of an established HI gene) and
 * their different branches. It returns a single selection (with a score, and a set of notes) or none.
 *
 */
class DeciderLoss2CD extends Decider {

	private final String id;

	private final double score;

	private final String notesTemplate;

	private final HiGeneOverlap.Type overlapType;

	/**
	 * Returns the decision for this rules decider (one selection or none), based off of the specified input data, and the
	 * previous selections made by other deciders: decision creation is skipped if section 2 has rules selections.
	 * @param inputData is gene symbols, gene and region dosage sensitivities, gene omim phenotypes and phenotype name,
	 * overlapping RefSeq coding genes count. The dgv score, overlap and loss percentages for self and benign regions of
	 * the given variant.
	 * @return one selection corresponding with the its category, a score, and notes listing the matching gene names.
	 */
	@Override
	Decision makeDecision(
			AutoFillInputData inputData,
			SelectionDecisions decisionsFromUpstreamDeciders) {
		Decision decision = Decision.NO_SELECTION;
		Map<String, AcmgEvidenceCategory> selectionsForSection2 = decisionsFromUpstreamDeciders.getSelections("2");
		if (selectionsForSection2.isEmpty()) {
			// Only genes of this decider's overlap type are listed, sorted so the notes stay
			// stable regardless of input order. For example, genes B and A give "A,B".
			String geneNames = inputData.getHiGeneOverlaps().stream()
					.filter(overlap -> overlap.getType() == overlapType)
					.map(HiGeneOverlap::getGeneName)
					.sorted()
					.collect(Collectors.joining(DeciderConstants.GENE_NAMES_SEPARATOR));
			// An empty joined string means no gene matched this type, so no selection is made.
			if (!geneNames.isEmpty()) {
				// The template must hold exactly one %s, which receives the comma-joined gene
				// list.
				String notes = String.format(notesTemplate, geneNames);
				decision = new Decision(true, id, new AcmgEvidenceCategory(score, notes));
			}
		}
		return decision;
	}

	public DeciderLoss2CD(String id, double score, String notesTemplate, HiGeneOverlap.Type overlapType) {
		this.id = id;
		this.score = score;
		this.notesTemplate = notesTemplate;
		this.overlapType = overlapType;
	}

}
