/*
 * Deletion decider for evidence 2E, delegating everything to DeciderHiGeneEnclosing.
 */
package bd.nexus.acmg.autofill;

class DeciderLoss2E extends DeciderHiGeneEnclosing
{
	private static final String ID = "2E";

	DeciderLoss2E()
	{
		super(ID);
	}
}
