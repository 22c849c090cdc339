package bd.nexus.settings

import bd.dbentities.core.{DataStore, LPath}
import bd.domainentities.core.Sample
import bd.nexus.SNVProcessingType
import bd.nexus.settings.cytoseq.IlluminaNirvanaSNVProcessingType
import bd.nexus.settings.io.ProcTypesStore
import bd.nexus.settings.sv.bionano.BionanoSvProcessingType

/**
 * The SNV processing types by name, and the one saved for a sample's DNA processing setting.
 */
object SNVProcessingTypes {
  val SNV_SETTINGS = "snv_settings"

  /** A new type of the given name with default settings; the old name of a type is accepted. */
  def getProcessingType(name: String): Option[SNVProcessingType] = name match {
    case IlluminaNirvanaSNVProcessingType.NAME | IlluminaNirvanaSNVProcessingType.OLD_NAME => Some(new IlluminaNirvanaSNVProcessingType)
    case BionanoSvProcessingType.NAME => Some(new BionanoSvProcessingType)
    case _ => None
  }

  /**
   * The settings saved beside the sample's DNA processing setting, as its file settings are:
   * dna-settings:<organism>:<build>:Manufacturers:<manufacturer>:<platform>:<setting>:snv_settings:xml.
   * None when nothing is saved there.
   */
  def getProcessingType(sample: Sample, systemData: DataStore): Option[SNVProcessingType] = {
    val platform = sample.dnaData.getPathToPlatform
    val elems = platform.replaceAll("""\\""", "/").split("/")
    elems(0) = "dna-settings"
    val stream = systemData.stream(LPath.toPath(LPath(elems.toSeq ++ Seq(sample.dnaData.getProcessingSettingName, SNV_SETTINGS, "xml"))))
    if (stream.isEmpty) None
    else {
      val doc = ProcTypesStore.streamOptionToXmlDocument(stream, sample.name, platform)
      ProcTypesStore.streamOptionToProcessingTypeOption(doc, getProcessingType(ProcTypesStore.getProcessingTypeName(doc)))
    }
  }
}
