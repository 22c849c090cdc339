package legacy.bd.nexcommon.settings;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings of one processing step: its name, the name of the operation (of type T) it runs,
 * or null for none, and the step's common and operation parameters by name.
 */
public class StepAdapter<T> {
    public final String name;
    public String operation;
    public final Map<String, String> commonParams = new LinkedHashMap<>();
    public final Map<String, String> params = new LinkedHashMap<>();

    public StepAdapter(String name) {
        this.name = name;
    }
}
