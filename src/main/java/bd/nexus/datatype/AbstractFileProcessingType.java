/*
 * Base class for file processing types. Both constructors pass their arguments straight to the
 * parent, and every subclass reports the fixed tag held in PROCT unless it overrides getTagName.
 */
package bd.nexus.datatype;

import legacy.bd.nexcommon.settings.AbstractProcessingType;
import legacy.bd.nexcommon.settings.StepAdapter;

public abstract class AbstractFileProcessingType extends AbstractProcessingType {

    public static final String PROCT = "FileProcessingType";

    protected AbstractFileProcessingType(String name) {
        super(name);
    }

    protected AbstractFileProcessingType(String name, StepAdapter[] theSteps) {
        super(name, theSteps);
    }

    protected String getTagName() {
        return PROCT;
    }
}
