/*
 * Creates a methylation copy-number reference entity from a reference file. It checks the header
 * parsed from the file's JSON line and the values stored under references:meth_cn:hg38:meth.v2.
 * The store lives in a temporary folder that is deleted after each test.
 */
package bd.nexus.settings.methylation

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

import org.apache.commons.io.{FileUtils, IOUtils}
import org.junit.Assert._
import org.junit.{After, Test}

import bd.dbentities.core.{DataStore, LPath}
import bd.domainentities.core.{CnRefBase, MethCnReference}
import legacy.bd.framework.AbsorbingProgressDone

class MethCnRefDbEntityCreatorTest {
  private val dir = Files.createTempDirectory("methcnref").toFile
  private val store = new DataStore(new File(dir, "store"))

  @After def cleanup(): Unit = FileUtils.deleteDirectory(dir)

  @Test def referenceEntityIsCreatedFromFile(): Unit = {
    // A version line, then a JSON line whose config gives the genome build, then one data row.
    val text = "#MethCnReference-1\n{\"config\":{\"genomeBuild\":\"hg38\"}}\ncg1\t2\n"
    val file = new File(dir, "meth.v2.ref")
    FileUtils.writeStringToFile(file, text, UTF_8)
    val (ref, header) = new MethCnRefDbEntityCreator("ann", file).createRef(store, new AbsorbingProgressDone)
    assertEquals("hg38", header.getConfig.getGenomeBuild)
    // The stored reference file streams back the same text as the file uploaded.
    assertEquals(text, IOUtils.toString(ref.streamRefFile().get.toStreamable().inputStream(), UTF_8))
    // The build from the header picks the folder, and the entry is named after the file without
    // ".ref".
    val values = store(LPath(Seq(CnRefBase.REFERENCES, "meth_cn", "hg38", "meth.v2"))).get.get.asInstanceOf[Map[String, String]]
    // The map is used as a function, so a missing key throws instead of giving None.
    assertEquals(Seq("ann", "#MethCnReference-1", "meth.v2", "{\"config\":{\"genomeBuild\":\"hg38\"}}"),
      Seq(CnRefBase.UPLOADER, CnRefBase.REF_FILE_FORMAT_VER, CnRefBase.NAME, MethCnReference.HEADER_DATA).map(values))
  }
}
