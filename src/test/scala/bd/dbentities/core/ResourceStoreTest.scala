/*
 * Builds a resource tree in a temporary folder and checks how ResourceStore lists and streams it.
 * The tree holds an organism folder with an oncotree.json, and a build folder hg38 with platform
 * settings, a reference sequence and a CRAM reference. The files are written in the constructor,
 * so each test method sees a new tree.
 */
package bd.dbentities.core

import java.io.{File, IOException}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

import org.apache.commons.io.{FileUtils, IOUtils}
import org.junit.Assert._
import org.junit.Test

import bd.nexus.canceront.CancerOntologyResources

class ResourceStoreTest {
  private val root = Files.createTempDirectory("resources").toFile
  private val store = new ResourceStore(root)
  private val hg38 = new File(root, "Organisms/Human/hg38")
  // writeStringToFile creates any missing parent folders, so these four lines are enough to make
  // the whole tree.
  FileUtils.writeStringToFile(new File(root, "Organisms/Human/oncotree.json"), "{}", UTF_8)
  FileUtils.writeStringToFile(new File(hg38, "Manufacturers/MF/PLAT/default.xml"), "<ProcessingType/>", UTF_8)
  FileUtils.writeStringToFile(new File(hg38, "reference_sequence/chr1"), "NNACGTNN", UTF_8)
  FileUtils.writeStringToFile(new File(hg38, "cram_reference/ref.fa"), ">chr1", UTF_8)

  @Test def resourcesAreStreamedAndListed(): Unit = {
    assertEquals("{}", IOUtils.toString(CancerOntologyResources.retrieveOncoTreeResource(store, "Human"), UTF_8))
    assertEquals(Seq("oncotree.json"), store.getFileNames("Organisms/Human"))
    assertEquals(Seq("hg38"), store.getSubDirectoryNames("Organisms/Human"))
    // The map nests organism, build, manufacturer and then the platform names, as read from the
    // Manufacturers/MF/PLAT folders.
    assertEquals(Map("Human" -> Map("hg38" -> Map("MF" -> Seq("PLAT")))), store.getPlatformsMap)
    // Offset 2 and length 4 cut "ACGT" out of "NNACGTNN", and dataLength gives the same 4.
    val seq = store.streamReferenceSequence("Human", "hg38", "chr1", 2, 4).get.toStreamable()
    assertEquals("ACGT", IOUtils.toString(seq.inputStream(), UTF_8))
    assertEquals(4L, seq.dataLength())
    // The cast lets assertArrayEquals compare the names as an Object array.
    assertArrayEquals(Array[AnyRef]("ref.fa"), store.getCramReferenceFilenames("Human", "hg38").asInstanceOf[Array[AnyRef]])
    assertTrue(store.streamCramReference("Human", "hg38", "ref.fa").isDefined)
  }

  /**
   * stream gives None for the missing Mouse file, while the oncotree lookup is expected to throw
   * IOException.
   */
  @Test(expected = classOf[IOException]) def missingResourceFails(): Unit = {
    assertEquals(None, store.stream("Organisms/Mouse/oncotree.json"))
    CancerOntologyResources.retrieveOncoTreeResource(store, "Mouse")
  }
}
