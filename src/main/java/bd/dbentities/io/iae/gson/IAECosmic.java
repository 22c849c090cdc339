package bd.dbentities.io.iae.gson;

/**
 * A COSMIC id of a variant.
 */
public class IAECosmic {
    private String id;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
}
