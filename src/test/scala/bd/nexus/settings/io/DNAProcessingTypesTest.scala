/*
 * Checks platform processing-type settings that NexusResources and DNAProcessingTypes read from
 * the resource folder, with files written through TestUserDirs.writeResource. It covers reading
 * resource settings, saving a copy with a description and file settings, refusing an unknown type,
 * and turning NCN XML into zygosity thresholds. All tests write into one resource folder set once
 * per JVM, so each uses its own build name to keep out of the others' way.
 */
package bd.nexus.settings.io

import java.io.ByteArrayInputStream

import scala.collection.JavaConverters._

import org.junit.Assert._
import org.junit.Test

import bd.common.io.InputStreamStreamable
import bd.nexus.TestUserDirs.writeResource
import bd.nexus.datatype.AgilentFEFileType
import bd.nexus.resource.NexusResources
import bd.nexus.settings.fe.FEProcessingType

class DNAProcessingTypesTest {
  /**
   * The single Analysis step sets Homozygous Value Threshold to 0.75, which the tests read back as
   * "Homozygous High".
   */
  private val settings = """<ProcessingType name="Agilent FE" description="Std"><step name="Analysis">""" +
    """<param name="Homozygous Value Threshold" value="0.75"/></step></ProcessingType>"""

  @Test def resourceSettingsOfAPlatform(): Unit = {
    val platform = "Organisms/Human/hgS1/Manufacturers/MF/PLAT"
    writeResource(s"$platform/default.xml", settings)
    // An empty file in SystematicCorrection still shows up by name in systematicCorrections.
    writeResource(s"$platform/SystematicCorrection/wave.txt", "")
    writeResource("AgilentReferenceGenotypes/male.txt", "")
    val resources = NexusResources.getInstance
    assertTrue(resources.getOrganismBuildMap.get("Human").contains("hgS1"))
    assertTrue(resources.getAgilentRefGenotypes.contains("male.txt"))
    val fe = resources.getProcessingTypes(platform).asScala.head.asInstanceOf[FEProcessingType]
    // The id is the settings file name without ".xml".
    assertEquals(("default", List("wave.txt")), (fe.getId, fe.systematicCorrections))
    assertEquals("0.75", fe.getZygosityThresholds.get("Homozygous High"))
    assertEquals("Std", DNAProcessingTypes.getNamedTypeDescription(platform, "default"))
  }

  @Test def saveListDescribeAndLoadASetting(): Unit = {
    val platform = "Organisms/Human/hgS1b/Manufacturers/MF/PLAT"
    writeResource(s"$platform/default.xml", settings)
    // Saves a copy of "default" as "mine", so the list then holds both names in this order.
    DNAProcessingTypes.saveNamedProcessingType(platform, "mine", DNAProcessingTypes.getSavedProcessingType(platform, "default"))
    assertArrayEquals(Array[AnyRef]("default", "mine"), DNAProcessingTypes.listDNAProcessingTypes(platform).toArray[AnyRef])
    // A saved setting that has no description gives the empty string.
    assertEquals("", DNAProcessingTypes.getNamedTypeDescription(platform, "mine"))
    DNAProcessingTypes.setNamedTypeDescription(platform, "mine", "Mine")
    assertEquals("Mine", DNAProcessingTypes.getNamedTypeDescription(platform, "mine"))

    // A file processing type is stored under the same setting name, and
    // getSavedFileProcessingTypeOrNull reads it back later.
    DNAProcessingTypes.saveNamedFileProcTypeForPlat(platform, "mine", new AgilentFEFileType)
    DNAProcessingTypes.setFileSettingsName(platform, "mine", "fs")
    val loaded = DNAProcessingTypes.getSavedProcessingType(platform, "mine")
    // The loaded setting keeps its class, the file settings name and the threshold copied from
    // "default".
    assertEquals((classOf[FEProcessingType], Some("fs"), "0.75"),
      (loaded.getClass, loaded.getFileSettingsName, loaded.getZygosityThresholds.get("Homozygous High")))
    assertTrue(DNAProcessingTypes.getSavedFileProcessingTypeOrNull(platform, "mine").isInstanceOf[AgilentFEFileType])
  }

  @Test def unknownTypeAndShortPlatformPath(): Unit = {
    val platform = "Organisms/Human/hgS1c/Manufacturers/MF/PLAT"
    writeResource(s"$platform/odd.xml", """<ProcessingType name="No Such Type"/>""")
    // A ProcessingType name with no matching type causes a RuntimeException whose message names
    // it.
    val e = assertThrows(classOf[RuntimeException], () => DNAProcessingTypes.getSavedProcessingType(platform, "odd"))
    assertTrue(e.getMessage, e.getMessage.contains("No Such Type"))
    // A path that ends at Manufacturers, with no platform folder, lists no settings.
    assertEquals(0, DNAProcessingTypes.listResourceSettingsOnPath("Organisms/Human/hgS1c/Manufacturers").length)
  }

  @Test def ncnSettingsToZygosityThresholds(): Unit = {
    def stream(xml: String) = Some(new InputStreamStreamable(new ByteArrayInputStream(xml.getBytes("UTF-8")), xml.length))
    val xml = """<ProcessingType name="N"><procParam name="a" value="1"/><step name="Analysis" operation="op">""" +
      """<common_param name="c" value="1"/><param name="Homozygous Value Threshold" value="0.75"/>""" +
      """<param name="Heterozygous Imbalance Threshold" value="0.2"/></step></ProcessingType>"""
    val ncn = DNAProcessingTypes.getNCNProcessingSettings(stream(xml), "n", "p").get
    // Homozygous Value Threshold 0.75 gives High 0.75 and Low 1 - 0.75 = 0.25; Heterozygous
    // Imbalance Threshold maps to Imbalance.
    assertEquals(Map("Homozygous High" -> "0.75", "Homozygous Low" -> "0.25", "Imbalance" -> "0.2"), ncn.getZygosityThresholds())
    // XML whose root is not ProcessingType gives None.
    assertEquals(None, DNAProcessingTypes.getNCNProcessingSettings(stream("<Other/>"), "n", "p"))
  }
}
