package bd.nexus.datatype;

import legacy.bd.nexcommon.settings.ProcessingType;

/**
 * Processing settings of a sample's data files of one file type; the type's name is the file type
 * name.
 */
public interface FileProcessingType extends ProcessingType {
}
