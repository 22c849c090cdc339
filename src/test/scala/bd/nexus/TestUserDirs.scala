package bd.nexus

import java.io.File
import java.nio.file.Files

import bd.domainentities.core.NexusUser

/**
 * The folders of NexusUser.user in tests: those its system properties name, set to new temporary
 * folders when unset. Touch this before NexusUser.user.
 */
object TestUserDirs {
  private def dir(property: String) = {
    if (System.getProperty(property) == null) System.setProperty(property, Files.createTempDirectory("nexus").toString)
    new File(System.getProperty(property))
  }

  val resourceDir: File = dir(NexusUser.RESOURCE_DIR_PROPERTY)

  val dataDir: File = dir(NexusUser.DATA_DIR_PROPERTY)

  def writeResource(path: String, text: String): Unit =
    org.apache.commons.io.FileUtils.writeStringToFile(new File(resourceDir, path), text, "UTF-8")
}
