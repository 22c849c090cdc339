/*
 * Immutable outcome of one decider: whether it selects, the evidence ID and its category.
 * NO_SELECTION has null ID and category.
 */
package bd.nexus.acmg.autofill;

import bd.kb.domain.AcmgEvidenceCategory;

import lombok.Data;

@Data
class Decision
{
	static final Decision NO_SELECTION =
			new Decision(false,null,null);

	private final boolean isSelection;
	private final String id;
	private final AcmgEvidenceCategory evidenceCategory;

}
