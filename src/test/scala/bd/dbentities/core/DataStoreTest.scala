/*
 * Checks DataStore, a store keyed by LPath that lives in a new temporary folder, through two kinds
 * of entry. One is a file stored under a key and streamed back whole, in part or by length. The
 * other is string values set under a props key and read back as a single map. JUnit makes a new
 * test object for each method, so each test gets its own store and folder.
 */
package bd.dbentities.core

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

import org.apache.commons.io.{FileUtils, IOUtils}
import org.junit.Assert._
import org.junit.Test

import bd.common.io.{Outputable, UserMessageException}

class DataStoreTest {
  private val store = new DataStore(Files.createTempDirectory("datastore").toFile)
  private val settings = LPath.toLPath("dna-settings:Human:hg38")

  /**
   * Reads the whole stream of an Outputable as UTF-8 text; it calls get, so a None makes the test
   * fail with NoSuchElementException.
   */
  private def text(data: Option[Outputable]) = IOUtils.toString(data.get.toStreamable().inputStream(), UTF_8)

  @Test def storedFileStreamsBack(): Unit = {
    val file = File.createTempFile("settings", ".xml")
    FileUtils.writeStringToFile(file, "<ProcessingType/>", UTF_8)
    store.store(settings ++ Seq("mine", "xml"), Outputable.toOutputable(file), FileReference.SYS)
    val path = LPath.toPath(settings ++ Seq("mine", "xml"))
    assertEquals("<ProcessingType/>", text(store.stream(path)))
    // Offset 1 and length 10 skip the "<" and take the next 10 characters, "Processing"; the full
    // text "<ProcessingType/>" is 17 bytes, which the next line expects.
    assertEquals("Processing", text(store.stream(path, 1, 10)))
    assertEquals(17L, store.streamLength(path))
    // keys lists only one level below settings, so the "mine" key shows and the "xml" under it
    // does not.
    assertEquals(Seq("mine"), store.keys(settings))
  }

  @Test def valuesAreUpdatedAndRemoved(): Unit = {
    val props = settings ++ Seq("mine", "props")
    store.update(props ++ Seq("description"), "first")
    store.update(props ++ Seq("description"), "mine")
    store.update(props ++ Seq("file_settings"), "fs")
    // The second update replaces "first", and both fields come back together as one map wrapped in
    // two Options.
    assertEquals(Some(Some(Map("description" -> "mine", "file_settings" -> "fs"))), store(props))
    store.remove(props ++ Seq("file_settings"))
    assertEquals(Some(Some(Map("description" -> "mine"))), store(props))
    // Removing "mine" takes everything under it, so props reads as None and settings has no keys
    // left.
    store.remove(settings ++ Seq("mine"))
    assertEquals(None, store(props))
    assertEquals(Seq(), store.keys(settings))
  }

  /**
   * stream gives None for the absent key; the expected exception comes from streamLength.
   */
  @Test(expected = classOf[UserMessageException]) def missingKeyHasNoLength(): Unit = {
    assertEquals(None, store.stream(LPath.toPath(settings ++ Seq("absent"))))
    store.streamLength(LPath.toPath(settings ++ Seq("absent")))
  }
}
