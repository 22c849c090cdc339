package bd.nexus.hpo;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class HPO {

    /**
     * Lowercases the text and splits it on single spaces, counting each token. Repeated spaces
     * produce empty tokens. For example, "a b a" gives {a=2, b=1}.
     */
    static Map<String, Integer> tokenize(String target) {
        String[] tokens = target.toLowerCase().split("[ ]");
        Map<String, Integer> v = new TreeMap<String, Integer>();
        for (String x : tokens) {
            Integer i = v.get(x);
            if (i == null) i = 1;
            else i = i + 1;
            v.put(x, i);
        }
        return v;
    }

    /**
     * Exact token hits add target count times query count. A query token with no exact hit adds
     * (query length / target token length) times the product of the counts for every target token
     * containing it, so a partial hit never outweighs an exact one. The result is the square root
     * of the total. For example, query {ab=1} against "abcd" gives sqrt(0.5*1).
     */
    static double score(String target, Map<String, Integer> query) {
        if (target == null) return 0.0;
        Map<String, Integer> v = tokenize(target);
        double score = 0.0;

    outer:
        for (Map.Entry<String, Integer> ent : query.entrySet()) {
            String k = ent.getKey();
            Integer i = ent.getValue();
            Integer j = v.get(k);
            if (j != null) {
                score += j * i;
                continue outer;
            } else {
                for (String x : v.keySet()) {
                    if (x.contains(k)) {
                        double d1 = x.length();
                        double d2 = k.length();
                        j = v.get(x);
                        score += (d2/d1) * (j*i);
                    }
                }
            }
        }

        return Math.sqrt(score);
    }

    private static final String PHENOTYPE_FACTOR_SEPARATOR = ",";


    /**
     * Parses "id|n" entries separated by commas. A missing or non-numeric n becomes 1, and a later
     * duplicate id overwrites an earlier one. For example, "HP:1|3, HP:2" gives {HP:1=3, HP:2=1}.
     */
    public static Map<String, Integer> parsePhenotypeExpressivityFactor(String factorStr) {
        String SECOND_SPLIT_REGEX = "\\|";
        Map<String, Integer> result = new TreeMap<>();
        String[] firstSplit = factorStr.split(PHENOTYPE_FACTOR_SEPARATOR);
        for (String fs : firstSplit) {
            fs = fs.trim();
            String[] pairOrNot = fs.split(SECOND_SPLIT_REGEX);
            String hpoId = pairOrNot[0];
            int expressivity;
            if (pairOrNot.length > 1) {
                try {
                    expressivity = Integer.parseInt(pairOrNot[1]);
                } catch (NumberFormatException nfe) {
                    expressivity = 1;
                }
            } else {
                expressivity = 1;
            }
            result.put(hpoId, expressivity);
        }
        return result;
    }

    public static String serializePhenotypeIds(Set<String> phenotypes) {
        return String.join(PHENOTYPE_FACTOR_SEPARATOR, phenotypes);
    }

    /**
     * A null input gives an empty set. Ids are not trimmed, so "a, b" yields " b".
     */
    public static Set<String> deserializePhenotypeIds(String phenotypesFactor) {
        if (phenotypesFactor != null) {
            String[] phenoIds = phenotypesFactor.split(PHENOTYPE_FACTOR_SEPARATOR);
            return new HashSet<>(Arrays.asList(phenoIds));
        } else {
            return Collections.emptySet();
        }
    }

}
