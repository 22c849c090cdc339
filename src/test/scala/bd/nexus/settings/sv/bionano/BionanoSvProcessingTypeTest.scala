/*
 * Writes a Bionano SV VCF with one deletion and sets it as the sample's seqvar source. It runs
 * BionanoSvProcessingType's process, with a provider that reads local files, and decodes the
 * result with SvEventsCodec. The one event expected carries its SMAP id, the deletion type and a
 * first fusion with two break ends.
 */
package bd.nexus.settings.sv.bionano

import java.io.File
import java.nio.file.{Files, Paths}

import scala.collection.JavaConverters._

import bd.dbentities.core.{DataStore, LPath}
import bd.domainentities.core.{DNASampleData, Sample, SeqvarData, SimpleOrganismInfo}
import bd.nexus.io.bionano.SvEventsCodec
import bd.nexus.io.bionano.sv.{BnSvInfo, BnSvVcfParserTest}
import bd.nexus.platform.{ClientURI, NgsDataProvider}
import legacy.bd.cgh.model.ChromosomeInfo
import org.junit.Assert.assertEquals
import org.junit.rules.TemporaryFolder
import org.junit.{Rule, Test}

class BionanoSvProcessingTypeTest {
  private val tmp = new TemporaryFolder
  /**
   * JUnit takes a rule only from a public field or method, so the folder is exposed through this
   * def and cleaned up after each test.
   */
  @Rule def folder: TemporaryFolder = tmp

  @Test
  def itsProcessWritesTheEventsOfTheSamplesSvVcf(): Unit = {
    val vcf = tmp.newFile("s1.vcf")
    Files.write(vcf.toPath, BnSvVcfParserTest.vcf(BnSvVcfParserTest.DEL).getBytes)
    val store = new DataStore(tmp.newFolder())
    val sample = new Sample(store, "s1")
    // The VCF's file URI goes under the sample's DNA seqvar key, where the process reads its
    // source.
    store.update(LPath(Seq(Sample.SAMPLES, "s1", DNASampleData.KEY, SeqvarData.KEY, SeqvarData.SRC_FILE_URI)), vcf.toURI.toString)
    val cytoband = tmp.newFile()
    Files.write(cytoband.toPath, "chr1\t0\t10000\tp11\tgneg\n".getBytes)
    val organism = new SimpleOrganismInfo("Human", "hg19", ChromosomeInfo.loadChromosomeInfo(cytoband))

    val process = new BionanoSvProcessingType().getProcess
    // The provider opens the stored URI from the local disk; it must be set before run.
    process.ngsDataProvider = Some(new NgsDataProvider {
      override def createInputStream(uri: ClientURI) = Files.newInputStream(Paths.get(uri.getUri))
    })
    val result = new File(tmp.getRoot, "sv.json.gz").toPath
    process.run(sample, organism, result)

    val events = SvEventsCodec.readOgm(Files.newInputStream(result)).asScala.toList
    assertEquals(List("SMAP1 DELETION 2"), events.map { e =>
      val info = e.getVendorSvInfo.asInstanceOf[BnSvInfo]
      // Only the first fusion of the event is counted, and a deletion is expected to have two
      // break ends there.
      info.getSmapId + " " + info.getBngType + " " + e.getSvFusions.get(0).getBreakEnds.size
    })
  }
}
