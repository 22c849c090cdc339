/*
 * Gson model of one entry of a variant's regulatoryRegions list; the fields take the JSON member
 * names.
 */
package bd.dbentities.io.iae.gson;

import java.util.List;

/**
 * A regulatory feature hit by a variant, with its consequences.
 */
public class IAERegulatoryRegion {
    private String id;
    private String type;
    private List<String> consequence;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public void setType(String type) { this.type = type; }

    /**
     * True only when the JSON had a consequence member; otherwise getConsequence returns null.
     */
    public boolean hasConsequence() { return consequence != null; }
    public List<String> getConsequence() { return consequence; }
    public void setConsequence(List<String> consequence) { this.consequence = consequence; }
}
