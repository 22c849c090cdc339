/*
 * DNA processing types for BAM and OGM BAM data, in multiscale and self-reference forms, none
 * offering systematic corrections.
 */
package bd.nexus.settings.bam

import bd.nexus.DNAProcessingType

/**
 * Its name is BAM Multiscale, although the class name does not say so.
 */
class BAMDNAProcessingType extends DNAProcessingType(BAMDNAProcessingType.NAME)
object BAMDNAProcessingType { val NAME = "BAM Multiscale" }

class BAMSelfRefDNAProcessingType extends DNAProcessingType(BAMSelfRefDNAProcessingType.NAME)
object BAMSelfRefDNAProcessingType { val NAME = "BAM Self Reference" }

class OgmBamMsrDNAProcessingType extends DNAProcessingType(OgmBamMsrDNAProcessingType.NAME)
object OgmBamMsrDNAProcessingType { val NAME = "OGM BAM Multiscale" }

class OgmBamSelfRefDNAProcessingType extends DNAProcessingType(OgmBamSelfRefDNAProcessingType.NAME)
object OgmBamSelfRefDNAProcessingType { val NAME = "OGM BAM Self Reference" }
