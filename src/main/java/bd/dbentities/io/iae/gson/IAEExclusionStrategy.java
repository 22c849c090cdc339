package bd.dbentities.io.iae.gson;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * Field exclusion used when IAE JSON is read and written.
 */
public class IAEExclusionStrategy {

    /**
     * The default keeps every field of the model.
     */
    public static ExclusionStrategy newDefaultExclusionStrategy() {
        return new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes f) { return false; }

            @Override
            public boolean shouldSkipClass(Class<?> clazz) { return false; }
        };
    }
}
