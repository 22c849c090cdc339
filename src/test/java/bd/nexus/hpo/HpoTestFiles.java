package bd.nexus.hpo;

import bd.domainentities.core.NexusUser;
import bd.nexus.TestUserDirs;

/**
 * A made HPO release 2024-01-01 for Human in the test resource folder: All > Phenotypic
 * abnormality > Seizure > Febrile seizures, Phenotypic abnormality > Intellectual disability, and
 * All > Mode of inheritance; SCN1A has Seizure and Febrile seizures, MECP2 Intellectual disability.
 */
public class HpoTestFiles {
    static final String[][] TERMS = {{"0000001", "All", null}, {"0000118", "Phenotypic abnormality", "0000001"},
            {"0000005", "Mode of inheritance", "0000001"}, {"0001250", "Seizure", "0000118"},
            {"0002373", "Febrile seizures", "0001250"}, {"0001249", "Intellectual disability", "0000118"}};

    public static void write() {
        String obo = "http://purl.obolibrary.org/obo/";
        StringBuilder owl = new StringBuilder("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
                + " xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\" xmlns:owl=\"http://www.w3.org/2002/07/owl#\">\n"
                + "<owl:Ontology rdf:about=\"" + obo + "hp.owl\"><owl:versionIRI rdf:resource=\"" + obo
                + "hp/releases/2024-01-01/hp.owl\"/></owl:Ontology>\n");
        for (String[] t : TERMS) {
            owl.append("<owl:Class rdf:about=\"" + obo + "HP_" + t[0] + "\"><rdfs:label>" + t[1] + "</rdfs:label>");
            if (t[2] != null) owl.append("<rdfs:subClassOf rdf:resource=\"" + obo + "HP_" + t[2] + "\"/>");
            owl.append("</owl:Class>\n");
        }
        TestUserDirs.writeResource("Organisms/Human/hp.owl", owl + "</rdf:RDF>\n");
        TestUserDirs.writeResource("Organisms/Human/" + HPOResources.GENES_TO_PHENOTYPES_FILENAME,
                "#Format: entrez-gene-id<tab>entrez-gene-symbol<tab>HPO-Term-Name<tab>HPO-Term-ID\n"
                + "6323\tSCN1A\tSeizure\tHP:0001250\n6323\tSCN1A\tFebrile seizures\tHP:0002373\n"
                + "4204\tMECP2\tIntellectual disability\tHP:0001249\n");
    }

    /** The made files, loaded as the program loads them. */
    public static HPOAccessorImpl load() throws Exception {
        write();
        HPOAccessorImpl acc = new HPOAccessorImpl();
        acc.loadBlocking(HPOResources.retrieveGenesToPhenotypeFile(NexusUser.user().resourceStore(), "Human"),
                HPOResources.retrieveHPOOWLFile(NexusUser.user().resourceStore(), "Human"));
        return acc;
    }
}
