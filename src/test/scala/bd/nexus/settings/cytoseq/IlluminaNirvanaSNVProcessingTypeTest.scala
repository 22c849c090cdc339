/*
 * Writes a gzipped Nirvana JSON with five positions and points the sample's seqvar source URI at
 * it. It then restores an IlluminaNirvanaSNVProcessingType from XML with a filter-label step and a
 * variant filter step, and runs its process into a gzipped result. run returns the
 * chromosome:position of each position written, so the tests see which positions passed. The data
 * version range decides whether the run is refused.
 */
package bd.nexus.settings.cytoseq

import java.io.{ByteArrayInputStream, File}
import java.nio.file.{Files, Paths}
import java.util.zip.GZIPOutputStream
import javax.xml.parsers.DocumentBuilderFactory

import scala.collection.JavaConverters._

import com.google.gson.JsonObject

import bd.dbentities.core.{DataStore, LPath}
import bd.dbentities.io.iae.gson.{IAEExclusionStrategy, IAEParser}
import bd.domainentities.core.{DNASampleData, Sample, SeqvarData, SimpleOrganismInfo}
import bd.nexus.platform.{ClientURI, NgsDataProvider}
import legacy.bd.cgh.model.ChromosomeInfo
import legacy.bd.util.CompletionException
import org.junit.Assert.{assertEquals, assertTrue, fail}
import org.junit.rules.TemporaryFolder
import org.junit.{Rule, Test}

class IlluminaNirvanaSNVProcessingTypeTest {
  private val tmp = new TemporaryFolder
  /**
   * JUnit takes a rule only from a public field or method, so the folder is exposed through this
   * def; it is created before each test and deleted after it.
   */
  @Rule def folder: TemporaryFolder = tmp

  /**
   * Builds one JSON position with a single A-to-G SNV at the given place, with the given filter
   * label and quality.
   */
  private def position(chrom: String, pos: Int, filter: String, quality: Int) =
    s"""{"chromosome":"$chrom","position":$pos,"refAllele":"A","altAlleles":["G"],"quality":$quality,"filters":["$filter"],""" +
      s""""variants":[{"begin":$pos,"end":$pos,"refAllele":"A","altAllele":"G","variantType":"SNV",""" +
      """"transcripts":{"refSeq":[{"transcript":"NM_01","consequence":["missense_variant"]}]}}]}"""

  /** Runs the process of settings with the given data version range on a sample's Nirvana JSON; gives the positions written. */
  private def run(minVersion: Int, maxVersion: Int): Seq[String] = {
    val json = tmp.newFile("s1.json.gz")
    val out = new GZIPOutputStream(Files.newOutputStream(json.toPath))
    // Of the five positions, the one at 200 fails the PASS label and the one at 400 has quality 5,
    // under the minimum of 10; chrUn is not a chromosome of the organism, and "1" at 300 is
    // expected back as chr1.
    out.write(("""{"header":{"annotator":"Nirvana 2.0","dataVersion":"91.26.45","dataSources":[""" +
      """{"name":"VEP","version":"91","description":"Ensembl","releaseDate":"2018-03-05"}]},"positions":[""" +
      Seq(position("chr1", 100, "PASS", 50), position("chr1", 200, "LowGQ", 50), position("1", 300, "PASS", 40),
        position("chr1", 400, "PASS", 5), position("chrUn", 500, "PASS", 50)).mkString(",") + "]}").getBytes)
    // Closing writes the gzip trailer, which must happen before the process reads the file.
    out.close()

    val store = new DataStore(tmp.newFolder())
    val sample = new Sample(store, "s1")
    // The source URI goes under the sample's DNA seqvar key, where the process finds the JSON.
    store.update(LPath(Seq(Sample.SAMPLES, "s1", DNASampleData.KEY, SeqvarData.KEY, SeqvarData.SRC_FILE_URI)), json.toURI.toString)
    val cytoband = tmp.newFile()
    Files.write(cytoband.toPath, "chr1\t0\t10000\tp11\tgneg\n".getBytes)
    val organism = new SimpleOrganismInfo("Human", "hg19", ChromosomeInfo.loadChromosomeInfo(cytoband))

    val settings = new IlluminaNirvanaSNVProcessingType
    settings.restore(DocumentBuilderFactory.newInstance.newDocumentBuilder.parse(new ByteArrayInputStream(
      s"""<ProcessingType name="NirvanaJSON">
         |<step name="VCF Pre-filter" operation="VcfFilterLabelOperation"><param name="Accepted Filter Labels" value="PASS"/></step>
         |<step name="Variant Filter" operation="VariantFilterOperation"><param name="Minimum Data Version" value="$minVersion"/>
         |<param name="Maximum Data Version" value="$maxVersion"/><param name="Minimum Quality" value="10"/></step>
         |</ProcessingType>""".stripMargin.getBytes)).getDocumentElement)
    // The process is taken after restore, so it carries the steps read from the XML.
    val process = settings.getProcess(sample)
    // The provider opens the stored file URI straight from the local disk; it must be set before
    // run.
    process.ngsDataProvider = Some(new NgsDataProvider {
      override def createInputStream(uri: ClientURI) = Files.newInputStream(Paths.get(uri.getUri))
    })
    val result = new File(tmp.getRoot, "out.json.gz").toPath
    process.run(sample, organism, result)

    // After the run, the sample's seqvar data holds the Nirvana header, with its data version and
    // data sources.
    val header = sample.dnaData.seqvarData.getNirvanaHeader()
    assertEquals("91.26.45", header.dataVersion)
    assertEquals("VEP", header.dataSources.head.asInstanceOf[JsonObject].get("name").getAsString)
    val parser = new IAEParser
    // The parser is closed in finally even when reading fails.
    try parser.beginPositions(Files.newInputStream(result), IAEExclusionStrategy.newDefaultExclusionStrategy)
      .asScala.map(p => p.getChromosome + ":" + p.getPosition).toList
    finally parser.close()
  }

  @Test
  def positionsThatPassTheFiltersOnTheOrganismsChromosomesAreWritten(): Unit =
    // A range of 40 to 50 includes the version 45 that the refusal message below reports.
    assertEquals(Seq("chr1:100", "chr1:300"), run(40, 50))

  @Test
  def aDataVersionOutsideTheRangeIsRefused(): Unit =
    try {
      // A minimum of 46 is above 45, so the run is expected to fail with CompletionException.
      run(46, 50)
      fail()
    } catch {
      case e: CompletionException => assertTrue(e.getMessage, e.getMessage.startsWith("Incompatible Nirvana data version. got 45"))
    }
}
