package bd.dbentities.io.iae.gson;

import java.util.List;

/**
 * The header of an IAE (Nirvana) JSON file: the annotator, its data version and its data sources.
 */
public class IAEHeader {
    private String annotator;
    private String dataVersion;
    private List<String> dataSources;

    public IAEHeader(String annotator, String dataVersion, List<String> dataSources) {
        this.annotator = annotator;
        this.dataVersion = dataVersion;
        this.dataSources = dataSources;
    }

    public String getAnnotator() { return annotator; }
    public String getDataVersion() { return dataVersion; }
    public List<String> getDataSources() { return dataSources; }
}
