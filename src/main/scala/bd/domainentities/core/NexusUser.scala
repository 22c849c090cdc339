package bd.domainentities.core

import java.io.File

import bd.dbentities.core.{DataStore, ResourceStore, UsageAPI}

/** The store of a user's settings, samples and references. */
class SystemStore(val systemData: DataStore)

/** The session: who runs the program, with the stores it reads and writes. */
class NexusUser(val name: String, val resourceStore: ResourceStore, val systemStore: SystemStore) {
  def systemDataStore: DataStore = systemStore.systemData

  def usage: UsageAPI = new UsageAPI(systemDataStore)
}

object NexusUser {
  /** System property: the folder of the read-only resources (default ~/.nexus/resources). */
  val RESOURCE_DIR_PROPERTY = "nexus.resource.dir"
  /** System property: the folder of the data store (default ~/.nexus/data). */
  val DATA_DIR_PROPERTY = "nexus.data.dir"

  /** The user running this program, with the folders the system properties name. */
  lazy val user: NexusUser = {
    def folder(property: String, name: String) =
      new File(System.getProperty(property, new File(System.getProperty("user.home"), ".nexus/" + name).getPath))
    new NexusUser(System.getProperty("user.name"), new ResourceStore(folder(RESOURCE_DIR_PROPERTY, "resources")),
      new SystemStore(new DataStore(folder(DATA_DIR_PROPERTY, "data"))))
  }
}
