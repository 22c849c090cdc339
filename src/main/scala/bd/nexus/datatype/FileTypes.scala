/*
 * Declares the data file types: each class joins AbstractFileProcessingType, built with its
 * companion's NAME, to the FileProcessingType trait. FileProcessingTypes keys its factory map by
 * these NAME values and matches them against the name attribute of saved file settings.
 */
package bd.nexus.datatype

// The data file types, each with its file processing settings; NAME is the file type name.

class AffyCelFileType extends AbstractFileProcessingType(AffyCelFileType.NAME) with FileProcessingType
/**
 * Renaming a NAME leaves settings saved under the old name unresolved, since the lookup by that
 * attribute then gives None.
 */
object AffyCelFileType { val NAME = "Affymetrix CEL" }

class IlluminaFileType extends AbstractFileProcessingType(IlluminaFileType.NAME) with FileProcessingType
object IlluminaFileType { val NAME = "Illumina" }

class GTCFileType extends AbstractFileProcessingType(GTCFileType.NAME) with FileProcessingType
object GTCFileType { val NAME = "Illumina GTC" }

class GxACytoFileType extends AbstractFileProcessingType(GxACytoFileType.NAME) with FileProcessingType
object GxACytoFileType { val NAME = "Illumina GxA Cyto" }

class BAMSelfRefFileType extends AbstractFileProcessingType(BAMSelfRefFileType.NAME) with FileProcessingType
/**
 * Several names, such as this one, are the same text as the names of DNA processing types in the
 * bam package.
 */
object BAMSelfRefFileType { val NAME = "BAM Self Reference" }

class OgmBamSelfRefFileType extends AbstractFileProcessingType(OgmBamSelfRefFileType.NAME) with FileProcessingType
object OgmBamSelfRefFileType { val NAME = "OGM BAM Self Reference" }

class BAMMultiscaleFileType extends AbstractFileProcessingType(BAMMultiscaleFileType.NAME) with FileProcessingType
object BAMMultiscaleFileType { val NAME = "BAM Multiscale" }

class OgmBamMsrFileType extends AbstractFileProcessingType(OgmBamMsrFileType.NAME) with FileProcessingType
object OgmBamMsrFileType { val NAME = "OGM BAM Multiscale" }

class AgilentFEFileType extends AbstractFileProcessingType(AgilentFEFileType.NAME) with FileProcessingType
object AgilentFEFileType { val NAME = "Agilent FE" }
