package bd.domainentities.newregions

import bd.collections.genome.{GenomeData, GenomeDataBuilder}
import bd.collections.tbl.{Header, Tuple}
import bd.collections.tbl.io.TabbedTblIO
import bd.dbentities.core.{DataStore, LPath}
import bd.domainentities.core.NexusUser

/** A named list of genome regions. */
abstract class RegionList {
  def name: String

  /** Unique over species and builds: species/build/name. */
  def fullName: String
}

object RegionList {
  val REGIONS = "regions"
  val ANNOT_IDX = 0
  val COLOR_IDX = 1
  val LINK_IDX = 2
  val EVENT_IDX = 3
  private val COLUMNS = Seq("annotation", "color", "link", "event")

  /** Positions in the header of the annotation, color, link and event columns; -1 for a missing one. */
  def columnOrders(header: Header): Array[Int] = COLUMNS.map(header.names.indexOf(_)).toArray

  /** The region files of the user's data store under regions:<species>:<build>. */
  def allRegionFiles(speciesAndBuild: Array[String]): Array[RegionFile] = {
    val store = NexusUser.user.systemDataStore
    val Array(species, build) = speciesAndBuild
    store.keys(LPath(Seq(REGIONS, species, build))).map(new RegionFile(store, species, build, _)).toArray
  }
}

/**
 * A region file: tab-separated text whose first line names the columns, which are chromosome,
 * start and end, then optionally annotation, color ("[r,g,b]"), link and event.
 */
class RegionFile(store: DataStore, species: String, build: String, val name: String) extends RegionList {
  def fullName: String = s"$species/$build/$name"

  /**
   * The regions by chromosome, each row start, end and the other columns; None when the file is
   * gone. The file is read at once, so a blocking call and any other are the same.
   */
  def retrieveGenomeData(blocking: Boolean): Option[GenomeData] =
    store.stream(LPath.toPath(LPath(Seq(RegionList.REGIONS, species, build, name)))).map { data =>
      val in = data.toStreamable().reader()
      try {
        val table = TabbedTblIO.read(in)
        val builder = new GenomeDataBuilder(new Header(table.header.columns.tail))
        table.iter.foreach(row => builder.add(row.s(0), Tuple((1 until row.length).map(row(_)): _*)))
        builder.extract()
      } finally in.close()
    }
}
