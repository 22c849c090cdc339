/*
 * Contract for a phenotype term exposing its identifiers, text, linked genes, and its supertype
 * and subtype links.
 */
package bd.nexus.hpo;

import java.util.List;
import java.util.Set;

public interface Phenotype {

	int getIdNum();

	String getId();

	String getLabel();

	String getDescription();

	List<String> getGenes();

	List<Phenotype> getSupertypes();

	Set<Phenotype> getSubtypes();

	boolean isAssignableFrom(Phenotype other);
}
