package bd.nexus.datatype

import bd.common.io.Outputable
import bd.dbentities.core.ResourceStore
import bd.domainentities.core.DNASampleData
import bd.nexus.settings.io.{DNAProcessingTypes, ProcTypesStore}

/**
 * The file processing types by file type name. Named settings of a file type are the resources
 * FileProcessingTypes/<file type>/<name>.xml.
 */
object FileProcessingTypes {
  val RESOURCE_DIR = "FileProcessingTypes"

  private val types: Map[String, () => FileProcessingType] = Map(
    AffyCelFileType.NAME -> (() => new AffyCelFileType),
    IlluminaFileType.NAME -> (() => new IlluminaFileType),
    GTCFileType.NAME -> (() => new GTCFileType),
    GxACytoFileType.NAME -> (() => new GxACytoFileType),
    BAMSelfRefFileType.NAME -> (() => new BAMSelfRefFileType),
    OgmBamSelfRefFileType.NAME -> (() => new OgmBamSelfRefFileType),
    BAMMultiscaleFileType.NAME -> (() => new BAMMultiscaleFileType),
    OgmBamMsrFileType.NAME -> (() => new OgmBamMsrFileType),
    AgilentFEFileType.NAME -> (() => new AgilentFEFileType))

  /** A new type of the named file type with default settings; None for an unknown name. */
  def getDefaultFileProcessingType(name: String, rs: ResourceStore): Option[FileProcessingType] = types.get(name).map(_())

  def getDefaultFileProcessingTypeOrThrow(dataType: String, rs: ResourceStore): FileProcessingType =
    getDefaultFileProcessingType(dataType, rs).getOrElse(throw new RuntimeException(s"Unknown file processing type $dataType."))

  def getProcessingTypeWithNameOrThrow(dataType: String, name: String, rs: ResourceStore): FileProcessingType =
    streamOptionToFileProcessingTypeOption(rs.stream(s"$RESOURCE_DIR/$dataType/$name.xml"))
      .getOrElse(throw new RuntimeException(s"Unable to locate file settings $name of $dataType."))

  /** The type the settings name, restored from them; None without settings or for an unknown type. */
  def streamOptionToFileProcessingTypeOption(streamOption: Option[Outputable]): Option[FileProcessingType] =
    streamOption.flatMap { stream =>
      val root = ProcTypesStore.streamOptionToXmlDocument(Some(stream), "file settings", "").getDocumentElement
      val processingType = getDefaultFileProcessingType(root.getAttribute("name"), null)
      processingType.foreach(_.restore(root))
      processingType
    }

  /** The file settings saved beside the sample's DNA processing setting on its platform. */
  def getFileProcessingType(dnaData: DNASampleData): Option[FileProcessingType] =
    DNAProcessingTypes.getSavedFileProcessingTypeOption(dnaData.getPathToPlatform, dnaData.getProcessingSettingName)
}
