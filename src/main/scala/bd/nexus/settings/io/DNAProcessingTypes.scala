/*
 * Resolves DNA processing settings from two places: XML files bundled under a platform path in the
 * resource store, and settings saved in the system data store. Platform strings are slash- or
 * backslash-separated paths, and elements 1, 2, 4 and 5 give org, build, manufacturer and
 * platform. Lookups by name check the bundled resource ids first and fall back to saved settings,
 * turning XML streams into processing types through the inherited `ProcTypesStore` conversion. The
 * object also stores settings on a sample and resets its status, parses NCN processing settings
 * from XML, and picks zygosity thresholds for a sample.
 */
package bd.nexus.settings.io

import java.io.File
import java.util.Collections

import bd.common.io.Outputable
import bd.dbentities.core.{LPath, ResourceStore}
import bd.domainentities.core.{DNASampleData, NexusUser, Sample}
import bd.nexus.process.affycychp.AffyCYCHPDNAProcessType
import bd.nexus.resource.NexusResources
import bd.nexus.settings.affycel.AffyCelProcessingType
import bd.nexus.settings.bam.{BAMDNAProcessingType, BAMSelfRefDNAProcessingType, OgmBamMsrDNAProcessingType, OgmBamSelfRefDNAProcessingType}
import bd.nexus.settings.bluefuse.BluefuseProcessingType
import bd.nexus.settings.custom.{CustomCNProbesProcessingType, CustomCNSNPProbesProcessingType, CustomCNSegmentProcessingType}
import bd.nexus.settings.fe.{FEProcessingType, FESNPProcessingType}
import bd.nexus.settings.illumina.{IlluminaMethylationCNProcessingType, IlluminaProcessingType}
import bd.nexus.settings.ncn.{NCNParam, NCNProcessingStep, NCNProcessingType}
import bd.nexus.datatype.{FileProcessingType, FileProcessingTypes}
import bd.nexus.settings._
import bd.nexus.DNAProcessingType
import legacy.bd.nexcommon.settings.ProcessingType
import org.w3c.dom.{Document, Element}

import scala.collection.JavaConversions._
import scala.collection.mutable.ArrayBuffer
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import bd.dbentities.core.FileReference

/**
 * The user's system data store and resource store are passed to the base class once, when the
 * object is first initialised.
 */
object DNAProcessingTypes extends ProcTypesStore[DNAProcessingType](NexusUser.user.systemStore.systemData,NexusUser.user.resourceStore) {

  private val DESCRIPTION: String = "description"
  private val FILE_SETTINGS_NAME: String = "file_settings"
  private val PROPS: String = "props"
  private val DNA_SETTINGS: String = "dna-settings"


  /**
   * Lists the names under the platform's "SystematicCorrection" folder, e.g.
   * "p/SystematicCorrection" for pathToPlatform "p". Several processing types take this list in
   * their constructors.
   */
  def systematicCorrectionFiles(pathToPlatform: String): List[String] = new NexusResources(NexusUser.user.resourceStore).listFileNames(pathToPlatform + "/" + "SystematicCorrection").toList

  /**
   * Each call builds a new instance for the given name, and only some types receive the correction
   * file list. An unknown name leaves the method through the `return None` inside the match,
   * before `Some` can wrap anything.
   */
  override protected def getProcessingType(name: String, pathToPlatform: String): Option[DNAProcessingType] = {

    Some(name match {
      case FEProcessingType.NAME => new FEProcessingType(systematicCorrectionFiles(pathToPlatform))
      case FESNPProcessingType.NAME => new FESNPProcessingType(systematicCorrectionFiles(pathToPlatform))
      case AffyCelProcessingType.NAME => new AffyCelProcessingType(systematicCorrectionFiles(pathToPlatform))
      case AffyOncoScanSnpFasst2ProcessingType.NAME => new AffyOncoScanSnpFasst2ProcessingType
      case AffyCytoScanXONFasst2ProcessingType.NAME => new AffyCytoScanXONFasst2ProcessingType(systematicCorrectionFiles(pathToPlatform))
      case IlluminaProcessingType.NAME => new IlluminaProcessingType(systematicCorrectionFiles(pathToPlatform))
      case IlluminaMethylationCNProcessingType.NAME => new IlluminaMethylationCNProcessingType(systematicCorrectionFiles(pathToPlatform))
      case AffyOncoScanV3ProcessingType.NAME => new AffyOncoScanV3ProcessingType
      case AffyCytoScanXONProcessingType.NAME => new AffyCytoScanXONProcessingType
      case AffyCYCHPDNAProcessType.NAME => new AffyCYCHPDNAProcessType

      // Bluefuse is never given an empty list: with no correction files it gets the single entry
      // "None".
      case BluefuseProcessingType.NAME => {
        val corrFiles = systematicCorrectionFiles(pathToPlatform)
        new BluefuseProcessingType(if(corrFiles.isEmpty) List("None") else corrFiles)
      }
      case BAMProcessingType.NAME => new BAMProcessingType
      case BAMDNAProcessingType.NAME => new BAMDNAProcessingType
      case BAMSelfRefDNAProcessingType.NAME => new BAMSelfRefDNAProcessingType
      case CustomCNProbesProcessingType.NAME => new CustomCNProbesProcessingType(systematicCorrectionFiles(pathToPlatform))
      case CustomCNSNPProbesProcessingType.NAME => new CustomCNSNPProbesProcessingType(systematicCorrectionFiles(pathToPlatform))
      case CustomCNSegmentProcessingType.NAME => new CustomCNSegmentProcessingType
      case OgmCnvProcessingType.NAME => new OgmCnvProcessingType
      case OgmBamMsrDNAProcessingType.NAME => new OgmBamMsrDNAProcessingType
      case OgmBamSelfRefDNAProcessingType.NAME => new OgmBamSelfRefDNAProcessingType
      case _ => return None
    })

  }

  /**
   * Only files ending in ".xml" count, and the last four characters are cut off, so "default.xml"
   * becomes id "default".
   */
  def listResourceSettingsIds(org: String, build: String, manufacturer: String, platform: String): Array[String] = {
    val nexusResources = new NexusResources(NexusUser.user.resourceStore)
    val pathToPlatform = NexusResources.pathToPlatform(org, build, manufacturer, platform)
    // ids are the xml file names without the ".xml" extension
    nexusResources.listFileNames(pathToPlatform).filter(_.endsWith(".xml")).map(s => s.substring(0, s.length - 4)).toArray
  }

  /**
   * For "a/org/build/b/mf/plat" this lists ids for org "org", build "build", manufacturer "mf" and
   * platform "plat"; elements 0 and 3 are ignored. Paths with fewer than six elements give an
   * empty array instead of failing.
   */
  override def listResourceSettingsOnPath(platform: String): Array[String] = {

    val elems = platform.replaceAll("""\\""", "/").split("/")

    if(elems.length < 6)
      return Array.empty[String]

    val org = elems(1)
    val build = elems(2)
    val mf = elems(4)
    val plat = elems(5)
    listResourceSettingsIds(org,build,mf,plat)

  }

  /**
   * The stream is opened only when "<id>.xml" is in the listing, so an unlisted id returns None
   * without any read.
   */
  private def getResourceSetting(pathToPlatform: String, id: String): Option[DNAProcessingType] = {
    val nexusResources = new NexusResources(NexusUser.user.resourceStore)

    val settingsFns = nexusResources.listFileNames(pathToPlatform).filter(_.endsWith(".xml"))
    if (settingsFns.contains(id + ".xml"))
      streamOptionToProcessingTypeOption(nexusResources.getStore.stream(pathToPlatform + "/" + id + ".xml"), id, pathToPlatform)
    else
      None

  }

  def getResourceSetting(org: String, build: String, manufacturer: String, platform: String, id: String): Option[DNAProcessingType] = {
    val pathToPlatform = NexusResources.pathToPlatform(org, build, manufacturer, platform)
    getResourceSetting(pathToPlatform, id)
  }

  /**
   * Throws `RuntimeException` naming the type and platform when the conversion yields None.
   */
  def streamOptionToDNAProcessingTypeOrThrow(streamOption: Option[Outputable], name: String, pathToPlatform: String): DNAProcessingType = {
    streamOptionToProcessingTypeOption(streamOption, name, pathToPlatform).getOrElse(throw new RuntimeException(s"Unknown DNA Processing Type $name of platform $pathToPlatform."))
  }

  /**
   * A sample with no stored settings stream gives None. Otherwise the sample's own setting name
   * and platform path are used for the conversion.
   */
  def getDNAProcessingType(sample: Sample): Option[DNAProcessingType] = {

    val settingsOpt = sample.dnaData.streamSettings

    if (settingsOpt.isEmpty)
      return None

    val processingSettingName = sample.dnaData.getProcessingSettingName
    val pathToPlatform = sample.dnaData.getPathToPlatform
    streamOptionToProcessingTypeOption(settingsOpt,processingSettingName,pathToPlatform)

  }

  def getDNAProcessingTypeOrThrow(sample: Sample): DNAProcessingType = {
    getDNAProcessingType(sample).getOrElse(throw new RuntimeException(s"Failed to load DNA processing type for sample ${sample.name}"))
  }

  /**
   * The temp file must exist while `storeSettings` reads it, so it is deleted only afterwards.
   * Storing new settings then marks the sample UNPROCESSED, clears its workflow stage to null and
   * records the settings id.
   */
  def storeDNASettings(dnaData: DNASampleData, settings: ProcessingType): Unit = {
    val tempFile: File = ProcTypesStore.storeToTempFile(settings)
    dnaData.storeSettings(tempFile)
    tempFile.delete
    dnaData.updateAttributes(Map(
      DNASampleData.STATUS -> DNASampleData.UNPROCESSED,
      DNASampleData.WF_STAGE -> null,
      DNASampleData.PROCESSING_SETTING -> settings.getId
    ))
  }

  def listSavedDNAProcessingTypes(platform: String): Array[String] = listSavedProcessingTypes(systemDataStore, platform)

  def getSavedFileProcessingTypeOption(platform: String, name: String): Option[FileProcessingType] = {

    // Reads from the system settings path extended by (name, "file_settings", "xml").
    // `saveNamedFileProcTypeForPlat` writes to the same path.
    val stream = systemDataStore.stream(LPath.toPath(systemSettingsPath(platform) ++ Seq(name,FILE_SETTINGS_NAME,"xml")))
    FileProcessingTypes.streamOptionToFileProcessingTypeOption(stream)
  }

  /**
   * Precedence: file settings saved under this name come first. Next is the file settings name
   * carried by the paired DNA type. Last is the default for the data type. The last two throw if
   * they can't resolve.
   */
  def getSavedFileProcessingTypeOrDefaultOrThrow(dataType: String, platform: String, name: String, pairedProcType: DNAProcessingType, rs: ResourceStore): FileProcessingType = {

    getSavedFileProcessingTypeOption(platform, name) match {
      case Some(x) => x
      case _ => {

        val settingNameOpt = pairedProcType.getFileSettingsName

        if(settingNameOpt.isDefined) {
          FileProcessingTypes.getProcessingTypeWithNameOrThrow(dataType, settingNameOpt.get, rs)
        } else {
          FileProcessingTypes.getDefaultFileProcessingTypeOrThrow(dataType, rs)
        }

      }
    }

  }

  /**
   * Same lookup as the Option form, but returns null when nothing is saved.
   */
  def getSavedFileProcessingTypeOrNull(platform: String, name: String): FileProcessingType = getSavedFileProcessingTypeOption(platform, name) match {
    case Some(x) => x
    case _ => null
  }

  /**
   * Expects at least six path elements, because indexes 1 to 5 are read without the length check
   * that `listResourceSettingsOnPath` does. A bundled id always wins over a saved setting of the
   * same name. For a saved setting, any saved file settings name is copied onto the loaded type.
   */
  override def getSavedProcessingType(platform: String, name: String): DNAProcessingType = {

    val elems = platform.replaceAll("""\\""", "/").split("/")

    val resourceSettings = listResourceSettingsIds(elems(1), elems(2), elems(4), elems(5))

    if(resourceSettings.contains(name))
      getResourceSetting(elems(1), elems(2), elems(4), elems(5), name).getOrElse(throw new RuntimeException(s"Unable to locate default settings $name of platform $platform."))
    else {
      val stream = systemDataStore.stream(LPath.toPath(systemSettingsPath(platform) ++ Seq(name, "xml")))
      val pt = streamOptionToDNAProcessingTypeOrThrow(stream, name, platform)
      val fileSettings = getFileSettingsName(platform,name)
      if (fileSettings.isDefined) pt.setFileSettingsName(fileSettings.get)
      pt
    }

  }

  /**
   * `flatMap` starts the saved-settings listing only after the resource listing finishes, and
   * joins the two with resource ids first. `Await.result` throws if both together take longer than
   * 600 seconds.
   */
  def listDNAProcessingTypes(platform: String): Array[String] = Await.result(Future { listResourceSettingsOnPath(platform) }.flatMap(i => Future { listSavedDNAProcessingTypes(platform) }.map(j => i ++ j)), 600 seconds)

  /**
   * For a bundled id, returns the "description" attribute of the first ProcessingType element, or
   * "Default" when the attribute is missing. The document must contain a ProcessingType element,
   * since `item(0)` is used directly. Any other name goes to the inherited property lookup.
   */
  override def getNamedTypeDescription(platform: String, name: String): String = {

    val elems = platform.replaceAll("""\\""", "/").split("/")

    if (listResourceSettingsIds(elems(1), elems(2), elems(4), elems(5)).contains(name)) {

      val nexusResources = new NexusResources(NexusUser.user.resourceStore)

      // The stream path is built from the platform string as given, not from
      // `NexusResources.pathToPlatform`.
      val streamOption = nexusResources.getStore.stream(platform + "/" + name + ".xml")
      val doc: Document = ProcTypesStore.streamOptionToXmlDocument(streamOption, name, platform)
      val ptElem = doc.getElementsByTagName("ProcessingType").item(0)
      val descrNode = ptElem.getAttributes.getNamedItem("description")
      if (descrNode != null)
        descrNode.getNodeValue
      else
        "Default"

    } else
      getNamedTypeDescriptionProperty(platform, name)

  }

  // the first path element is replaced by the DNA settings root
  override protected def systemSettingsPath(platform: String) = LPath.toLPath({

    val elems = platform.replaceAll("""\\""", "/").split("/")
    elems(0) = DNA_SETTINGS

    // For example, "a/org/build/b/mf/plat" becomes "dna-settings:org:build:b:mf:plat" before it is
    // converted to an `LPath`.
    elems.mkString(":")

  })

  def saveNamedFileProcTypeForPlat(platform: String, name: String, processingType: ProcessingType): Unit = {
    val tempFile: File = ProcTypesStore.storeToTempFile(processingType)
    // The settings are written as a system file reference under name/file_settings/xml next to the
    // named setting, and the temp file is deleted once the store call returns.
    systemDataStore.store(systemSettingsPath(platform) ++ Seq(name,FILE_SETTINGS_NAME,"xml"),tempFile: Outputable,FileReference.SYS)
    tempFile.delete
  }

  /**
   * Returns None when the root element is not named ProcessingType, compared without regard to
   * case. Otherwise it builds an NCN type from the root's name attribute, its parameters and its
   * steps.
   */
  def getNCNProcessingSettings(streamOption: Option[Outputable], name: String, platfom: String): Option[NCNProcessingType] = {
    val doc: Document = ProcTypesStore.streamOptionToXmlDocument(streamOption, name, platfom)
    val docElement: Element = doc.getDocumentElement

    if (!"ProcessingType".equalsIgnoreCase(docElement.getNodeName)) {
      return None
    }

    val ptName = docElement.getAttribute("name")

    // `getElementsByTagName` searches all descendants, so procParam elements at any depth under
    // the root are collected, in document order.
    val paramNodes = docElement.getElementsByTagName("procParam")
    val cnt = paramNodes.getLength
    val params = ArrayBuffer[NCNParam]()

    for (i <- 0 until cnt) {
      val el = paramNodes.item(i).asInstanceOf[Element]
      params += new NCNParam(el.getAttribute("name"), el.getAttribute("value"))
    }

    val stepNodes = docElement.getElementsByTagName("step")
    val stepCount = stepNodes.getLength
    val steps = ArrayBuffer[NCNProcessingStep]()

    for (i <- 0 until stepCount) {
      val stepElement = stepNodes.item(i).asInstanceOf[Element]
      val stepName = stepElement.getAttribute("name")
      // Within a step, common_param elements are its common parameters. The separate "param"
      // search below matches only elements named exactly "param", so the two lists never take each
      // other's elements.
      val stepParamNodes = stepElement.getElementsByTagName("common_param")
      val stepParams = ArrayBuffer[NCNParam]()
      for (j <- 0 until stepParamNodes.getLength) {
        val paramElement = stepParamNodes.item(j).asInstanceOf[Element]
        stepParams += new NCNParam(paramElement.getAttribute("name"), paramElement.getAttribute("value"))
      }
      val opName = stepElement.getAttribute("operation")
      val operationParamNodes = stepElement.getElementsByTagName("param")
      val operationParams = ArrayBuffer[NCNParam]()
      for (j <- 0 until operationParamNodes.getLength) {
        val paramElement = operationParamNodes.item(j).asInstanceOf[Element]
        operationParams += new NCNParam(paramElement.getAttribute("name"), paramElement.getAttribute("value"))
      }
      // DOM `getAttribute` returns "" for a missing attribute, so a step without an operation
      // attribute gets None.
      steps += new NCNProcessingStep(stepName, stepParams, if ("".equals(opName)) {
        None
      } else {
        Some(opName)
      }, operationParams)
    }
    return Some(new NCNProcessingType(ptName, params, steps))
  }

  /**
   * Returns an empty map unless the sample has SNP probes. Then a non-null processing type
   * supplies the thresholds. With a null type, they come from the sample's own NCN settings if it
   * has any, and stay empty otherwise.
   */
  def getZygosityThresholds(dnaSampleData: DNASampleData, dnaProcessingType:DNAProcessingType): java.util.Map[String,String] = {

    var zygositythresholds: java.util.Map[String,String] = Collections.emptyMap()

    if(dnaSampleData.hasSNPProbes) {

      if(dnaProcessingType == null) {

        if(dnaSampleData.hasNCNSettings) {
          // If the parse gives None, the empty Scala map is used. `JavaConversions` turns the
          // Scala map into the Java map the variable holds.
          zygositythresholds = getNCNProcessingSettings(dnaSampleData.streamNCNSettings,
            "nexus copy number sample", s"[not defined]").map(_.getZygosityThresholds).getOrElse[Map[String, String]](Map.empty)
        }

      } else {

        zygositythresholds = dnaProcessingType.getZygosityThresholds

      }

    }

    zygositythresholds

  }

}
