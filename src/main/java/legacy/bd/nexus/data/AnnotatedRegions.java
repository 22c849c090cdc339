package legacy.bd.nexus.data;

import java.util.Map;
import java.util.TreeMap;

import legacy.bd.cgh.ValuedGenome;

/**
 * Known CNVs (such as those of DGV), each region carrying its annotations by column name.
 */
public class AnnotatedRegions {

    /** The annotations of a CNV by column name. */
    public static class RegionData {
        private final Map<String, String> annotations;

        public RegionData(Map<String, String> annotations) {
            this.annotations = annotations;
        }

        /** Null for a column the CNV has no value for. */
        public String getAnnotation(String column) {
            return annotations.get(column);
        }
    }

    private final ValuedGenome<RegionData> valuedGenome;
    private final String[] columns;

    public AnnotatedRegions(ValuedGenome<RegionData> valuedGenome, String[] columns) {
        this.valuedGenome = valuedGenome;
        this.columns = columns;
    }

    public static AnnotatedRegions empty() {
        return new AnnotatedRegions(new ValuedGenome<RegionData>(null, new TreeMap<>()), new String[0]);
    }

    public ValuedGenome<RegionData> valuedGenome() {
        return valuedGenome;
    }

    /** The annotation column names, in display order. */
    public String[] columns() {
        return columns;
    }
}
