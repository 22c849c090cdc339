package bd.dbentities.io.iae.gson;

import com.google.gson.JsonElement;

import java.util.List;

/**
 * The header of an IAE (Nirvana) JSON file: the annotator, its data version and its data sources, kept as
 * the JSON gives them (objects with name, version and so on).
 */
public class IAEHeader {
    private String annotator;
    private String dataVersion;
    private List<JsonElement> dataSources;

    public IAEHeader(String annotator, String dataVersion, List<JsonElement> dataSources) {
        this.annotator = annotator;
        this.dataVersion = dataVersion;
        this.dataSources = dataSources;
    }

    public String getAnnotator() { return annotator; }
    public String getDataVersion() { return dataVersion; }
    public List<JsonElement> getDataSources() { return dataSources; }
}
