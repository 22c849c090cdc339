package bd.nexus.canceront

import java.io.{IOException, InputStream}

import bd.dbentities.core.ResourceStore

object CancerOntologyResources {
  /**
   * These file names are resolved inside each organism's directory. They are not full paths.
   */
  val ONCOTREE_FILENAME = "oncotree.json"
  val WHO_FILENAME = "who.json"

  /**
    * Attempts to retrieve the oncotree resource from the resource store for a particular organism.
    * Throws an `IOException` if the file is not found.
    *
    * @param resourceStore the resource store
    * @param org the code name of the organism, e.g. "Human"
    * @throws java.io.IOException if "[ORGANISMS_DIR]/[org]/oncotree.json" is not found in the resource store.
    * @return the input stream.
    */
  @throws(classOf[IOException])
  def retrieveOncoTreeResource(resourceStore: ResourceStore, org: String = "Human"): InputStream = {
    retrieveTreeStream(ONCOTREE_FILENAME, resourceStore, org)
  }

  /**
    * Attempts to retrieve the WHO resource from the resource store for a particular organism.
    * Throws an `IOException` if the file is not found.
    *
    * @param resourceStore the resource store
    * @param org the code name of the organism, e.g. "Human"
    * @throws java.io.IOException if "[ORGANISMS_DIR]/[org]/who.json" is not found in the resource store.
    * @return the input stream.
    */
  @throws(classOf[IOException])
  def retrieveWHOTreeResource(resourceStore: ResourceStore, org: String = "Human"): InputStream = {
    retrieveTreeStream(WHO_FILENAME, resourceStore, org)
  }

  @throws(classOf[IOException])
  private def retrieveTreeStream(resfile: String, resourceStore: ResourceStore, org: String = "Human"): InputStream = {
    // Builds the path as ORGANISMS_DIR/org/resfile, so "Human" with oncotree.json gives
    // ORGANISMS_DIR/Human/oncotree.json. A missing entry throws an IOException naming only the
    // file, not the organism.
    resourceStore
      .stream(s"${ResourceStore.ORGANISMS_DIR}/${org}/${resfile}")
      .getOrElse(throw new IOException(s"File ${resfile} not found."))
      .toStreamable
      .inputStream
  }
}
