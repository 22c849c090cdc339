package bd.nexus;

import legacy.bd.nexcommon.settings.ProcessingType;

/**
 * Processing settings of a sample's sequence variants.
 */
public interface SNVProcessingType extends ProcessingType {
}
