/*
 * Loads a phenotype ontology and a tab-separated gene-to-phenotype table, then answers lookups by
 * id, gene, region and text. loadBlocking must run first. It fills pt2gene from the table, and
 * then walks every ontology class through createPT. createPT builds phenotypes recursively from
 * their superclasses, links each phenotype to its supertypes as a subtype, and fills gene2pt from
 * pt2gene. Null placeholders left by skipped classes are then removed, and the root's subtypes are
 * trimmed. Searching either requires every query token (search with a string) or ranks label
 * matches by score (search with a map).
 */
package bd.nexus.hpo;

import com.csvreader.CsvReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;

import org.apache.jena.ontology.ConversionException;
import org.apache.jena.ontology.OntClass;
import org.apache.jena.ontology.OntDocumentManager;
import org.apache.jena.ontology.OntModel;
import org.apache.jena.ontology.OntModelSpec;
import org.apache.jena.ontology.Ontology;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.ResourceFactory;
import org.apache.jena.rdf.model.Statement;
import org.apache.jena.rdf.model.StmtIterator;
import org.apache.jena.util.iterator.ExtendedIterator;

public class HPOAccessorImpl extends HPOAccessor {

    /**
     * Phenotypes by id, in id order. While loading, a null value marks a class that is in progress
     * or was skipped; loadBlocking removes these entries afterwards.
     */
    private Map<String, Phenotype> ptypes = new TreeMap<String, Phenotype>();
    private Map<String, List<String>> pt2gene = new HashMap<String, List<String>>();
    private Map<String, List<Phenotype>> gene2pt = new HashMap<String, List<Phenotype>>();

    private PhenotypeImpl root;
    private String release;

    @Override
    public Collection<Phenotype> forGene(String gene) {
        // The stored list itself is returned. Genes linked to no kept phenotype give an empty
        // list.
        List<Phenotype> r = gene2pt.get(gene);
        if (r == null) {
            return Collections.emptyList();
        } else {
            return r;
        }
    }

    @Override
    public Collection<Phenotype> getAll() {
        return ptypes.values();
    }

    @Override
    public Phenotype getRoot() {
        return root;
    }

    @Override
    public Phenotype get(String id) {
        return ptypes.get(id);
    }

    @Override
    public Collection<Phenotype> search(String query) {
        return andSearch(HPO.tokenize(query));
    }

    /**
     * A phenotype is kept only if every query token equals one of its own tokens or is a substring
     * of one. For example, the query "heart defect" matches "Congenital heart defects" because
     * "defect" is contained in "defects".
     */
    private Collection<Phenotype> andSearch(Map<String, Integer> query) {
        List<Phenotype> result = new ArrayList<Phenotype>();
    outer:
        for (Phenotype t : ptypes.values()) {
            Map<String, Integer> v = HPO.tokenize(t.toString());
            for (String x : query.keySet()) {
                if (!v.containsKey(x)) {
                    boolean partial = false;
                    for (String j : v.keySet()) {
                        if (j.contains(x)) partial = true;
                    }
                    if (!partial) {
                        continue outer;
                    }
                }
            }
            result.add(t);
        }
        return result;
    }

    /**
     * Only phenotypes whose label scores above zero are included, ranked by the label score plus
     * the description score. Because the TreeMap is keyed by that sum, results come out in
     * ascending score order, and a phenotype with the same total as an earlier one replaces it.
     */
    public Collection<Phenotype> search(Map<String, Integer> query) {
        Map<Double, Phenotype> result = new TreeMap<Double, Phenotype>();
        for (Phenotype t : ptypes.values()) {
            double s1 = HPO.score(t.getLabel(), query);
            double s2 = HPO.score(t.getDescription(), query);
            if (s1 > 0.0) result.put(s1+s2, t);
        }
        return result.values();
    }

    @Override
    public Set<Phenotype> getPhenotypes(
            ChromosomeRegion event,
            ValuedRegionList<String> genes) {
        // This is the union of the phenotypes of every listed gene whose region overlaps the
        // event. Genes that have no phenotypes add nothing.
        Set<Phenotype> result = new HashSet<>();
        for (ValuedRegion<String> x : genes) {
            if (x.getRegion().overlaps(event)) {
                List<Phenotype> ys = gene2pt.get(x.getValue());
                if (ys != null) {
                    result.addAll(ys);
                }
            }
        }
        return result;
    }

    @Override
    public Set<Phenotype> getPhenotypes(
            ChromosomeRegion event,
            ValuedGenome<String> genes) {
        // Only genes on the event's chromosome are considered.
        ValuedRegionList<String> v = genes.get(event.chromName());
        return getPhenotypes(event, v);
    }

    private List<Phenotype> createPT(List<OntClass> clazzes) {
        List<Phenotype> result = new ArrayList<Phenotype>();
        for (OntClass k : clazzes) {
            Phenotype t = createPT(k);
            if (t != null) result.add(t);
        }
        return result;
    }

    private List<OntClass> getSuperclasses(OntClass clazz) {
        try {
            List<OntClass> result = clazz.listSuperClasses(true).toList();
            // no direct superclasses: fall back to any superclass
            if (result.size() == 0 && clazz.hasSuperClass()) {
                result = Collections.singletonList(clazz.getSuperClass());
            }
            return result;
        }
        catch (ConversionException exc) {
            // A ConversionException makes the class look like it has no superclasses.
            exc.printStackTrace();
            return Collections.emptyList();
        }
    }


    /**
     * Ids come from the class's local name with underscores turned into colons, for example A_B
     * becomes A:B. Putting a null marker before recursing into superclasses means a superclass
     * cycle returns null instead of looping forever. A class with no label, or one reached before
     * the root exists, keeps its null marker and is never built.
     */
    private Phenotype createPT(OntClass clazz) {
        if (clazz == null) return null;
        if (clazz.getLocalName() == null) return null;

        String name = clazz.getLocalName().replace("_", ":");
        Phenotype result = ptypes.get(name);
        if (result != null) {
            return result;
        }
        if (ptypes.containsKey(name)) {
            return null;
        }

        // mark as in progress.
        ptypes.put(name, null);

        String label = clazz.getLabel(null);
        if (label == null) {
            return null;
        }
        String desc = clazz.getComment(null);

            // Superclasses are built before this phenotype so that its supertype list is complete
            // when it is constructed. Any superclass that is skipped is left out of the list.
            List<OntClass> superClasses = getSuperclasses(clazz);
            List<Phenotype> st = createPT(superClasses);

        // This is null when the table listed no genes for this id, so the gene links below are
        // skipped.
        List<String> genes = pt2gene.get(name);
        PhenotypeImpl impl = new PhenotypeImpl(st, name, label, desc, genes);
        result = impl;
        // The class with this id becomes the root, and every other class is built only once a root
        // exists. Descendants reached through it recursively are therefore kept, while classes
        // outside its ancestry that are met before it are dropped.
        if (name.equals("HP:0000001")) {
            root = impl;
        } else {
            if (root == null) {
                return null;
            } else {
                if (!root.isAssignableFrom(result)) {
                    // phenotypes outside the root are kept as well
                }
            }
        }
        ptypes.put(name, result);
        // Each supertype records this phenotype as a subtype, so the hierarchy can be walked
        // downward from the root.
        for (Phenotype x : st) {
            ((PhenotypeImpl) x).addSubtype(result);
        }
        if (genes != null) {
            for (String x : genes) {
                List<Phenotype> ps = gene2pt.get(x);
                if (ps == null) {
                    ps = new LinkedList<Phenotype>();
                    gene2pt.put(x, ps);
                }
                ps.add(result);
            }
        }
        return result;
    }

    /**
     * Both streams are read as UTF-8. Table rows with fewer than four columns are skipped. In the
     * rest, column 1 is the gene and column 3 the phenotype id, and a gene may appear several
     * times for one id.
     */
    public void loadBlocking(
            InputStream genesToPhenotype,
            InputStream hpowl) throws IOException
    {
        CsvReader r = new CsvReader(new BufferedReader(new InputStreamReader(genesToPhenotype, "UTF-8")));
        r.setDelimiter('\t');
        r.setTrimWhitespace(false);

        while (r.readRecord()) {
            String[] line = r.getValues();
            if (line.length < 4) continue;

            String gene = line[1];
            String id = line[3];
            List<String> list = pt2gene.get(id);
            if (list == null) {
                list = new LinkedList<String>();
                pt2gene.put(id, list);
            }
            list.add(gene);
        }

        // Imports are turned off, so only the given stream is parsed, with the ontology IRI as its
        // base.
        OntModel ontoModel = ModelFactory.createOntologyModel(OntModelSpec.OWL_MEM);

        OntDocumentManager dm = ontoModel.getDocumentManager();
        dm.setProcessImports(false);

        ontoModel.read(new InputStreamReader(hpowl, "UTF-8"), "http://purl.obolibrary.org/obo/hp.owl");
        release = retrieveOntologyRelease(ontoModel.getOntology("http://purl.obolibrary.org/obo/hp.owl"));
        ExtendedIterator<OntClass> it = ontoModel.listClasses();
        while (it.hasNext()) {
            OntClass clazz = it.next();
            createPT(clazz);
        }

        // Removes the null markers left by classes that were skipped, so getAll, get and search
        // only see built phenotypes.
        for (Iterator<Phenotype> iter = ptypes.values().iterator(); iter.hasNext(); ) {
            Object x = iter.next();
            if (x == null) iter.remove();
        }

        trimRoot();
    }

    /**
     * Takes the first resource object of the ontology's statements whose local name is hp.owl. The
     * release is the text between the releases prefix and the /hp.owl suffix, so
     * .../hp/releases/X/hp.owl gives X. If no such resource exists or the URI has a different
     * shape, the result is null.
     */
    private String retrieveOntologyRelease(Ontology ontology) {
        ResourceFactory.createProperty("owl:versionIRI");
        StmtIterator iterator = ontology.listProperties();
        String uri = null;
        while (uri == null && iterator.hasNext()) {
            Statement stm = iterator.next();
            RDFNode node = stm.getObject();
            if (node.isResource()) {
                Resource resource = node.asResource();
                String name = resource.getLocalName();
                if ("hp.owl".equals(name)) {
                    uri = resource.getURI();
                }
            }
        }
        String retrievedRelease = null;
        if (null != uri && !uri.isEmpty()) {
            String prefix = "http://purl.obolibrary.org/obo/hp/releases/";
            String suffix = "/hp.owl";
            if (uri.startsWith(prefix)) {
                String result = uri.substring(prefix.length());
                if (result.endsWith(suffix)) {
                    retrievedRelease = result.substring(0, result.length()-suffix.length());
                }
            }
        }
        return retrievedRelease;
    }

    /**
     * Root subtypes are kept only if their names appear in this set. trimRoot needs loading to
     * have set the root.
     */
    private void trimRoot() {
        Set<String> tokeep = new HashSet<>();
        tokeep.add("Phenotypic abnormality");
        tokeep.add("Clinical course");
        root.trimSubtypes(tokeep);
    }

    @Override
    public Set<String> getAllGenes() {
        // Contains only genes linked to at least one kept phenotype, not every gene in the table.
        return gene2pt.keySet();
    }

    @Override
    public String getOntologyRelease() {
        return release;
    }
}
