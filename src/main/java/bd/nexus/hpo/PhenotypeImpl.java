/*
 * Mutable phenotype node whose supertypes and genes are fixed at construction, while subtypes are
 * added later through addSubtype and can be pruned by label with trimSubtypes. Hashing and
 * equality use only the numeric id parsed from an "HP:" name. isAssignableFrom walks supertype
 * links upward from the other node looking for this exact instance.
 */
package bd.nexus.hpo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

class PhenotypeImpl implements Phenotype {
	String name;
	int idNum;
	String label;
	String desc;
	List<String> genes;

	List<Phenotype> st;
	Set<Phenotype> subt = new HashSet<>();

	PhenotypeImpl(List<Phenotype> st, String name, String label, String desc, List<String> genes) {
		// Null lists become immutable empty lists, so the getters never return null; non-null
		// lists are stored as given.
		this.st = null==st ? Collections.<Phenotype>emptyList() : st;
		this.name = name;
		this.label = label;
		this.desc = desc;
		this.genes = null==genes ? Collections.<String>emptyList() : genes;

		// Example "HP:0001250": the zeros at indexes 3 to 5 are skipped, leaving "1250", so idNum
		// is 1250; names without the prefix leave idNum at 0.
		if(name.startsWith("HP:")) {
			int i=3;
			while(i < name.length() && name.charAt(i)=='0') {
				i++;
			}
			idNum = Integer.parseInt(name.substring(i));
		}
	}

	@Override
	public int getIdNum() {
		return idNum;
	}

	@Override
	public String getId() {
		return name;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public String getDescription() {
		return desc;
	}

	@Override
	public List<String> getGenes() {
		return genes;
	}

	@Override
	public List<Phenotype> getSupertypes() {
		return st;
	}

	@Override
	public Set<Phenotype> getSubtypes() {
		return subt;
	}

	void trimSubtypes(Set<String> labelsToKeep) {
		// Removal goes through the iterator because removing from subt directly while looping over
		// it would throw ConcurrentModificationException; matching is by label, not id.
		for (Iterator<Phenotype> it = subt.iterator(); it.hasNext();) {
			Phenotype p = it.next();
			if (!labelsToKeep.contains(p.getLabel())) {
				it.remove();
			}
		}
	}

	public void addSubtype(Phenotype t) {
		subt.add(t);
	}

	@Override
	public boolean isAssignableFrom(Phenotype other) {
		if(other == null) {
			return false;
		}
		if (other == this) {
			return true;
		}
        for (Phenotype x : other.getSupertypes()) {
            if (this.isAssignableFrom(x)) {
                return true;
            }
        }
		return false;
	}
	@Override
	public String toString() {
		return getId() + " " + getLabel();
	}

	@Override
	public int hashCode() {
		return getIdNum();
	}

	@Override
	public boolean equals(Object obj) {
		if(obj instanceof  Phenotype){
			Phenotype that = (Phenotype) obj;
			return this.getIdNum() == that.getIdNum();
		} else {
			return false;
		}
	}
}
