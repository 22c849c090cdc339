package bd.nexus

import java.io.{InputStream, InputStreamReader}
import java.nio.charset.StandardCharsets

import scala.collection.JavaConverters._

import bd.collections.genome.ChromRegion
import legacy.bd.cgh.ChromosomeRegion
import legacy.bd.cgh.model.OrganismInfo
import legacy.bd.io.TabbedKeyValueStream

/**
 * Maps probe ids to regions, read from tab-separated text whose first line names the columns ID and
 * Name; a Name is a region such as chr1:1000-1060. Probes on chromosomes the organism lacks are left out.
 */
class ProbeMapper {
  /** Why the last buildMap gave null. */
  var error: String = _

  /** Null, with error set, when a column is missing or a Name is not a region. */
  def buildMap(organism: OrganismInfo, in: InputStream): java.util.Map[String, ChromosomeRegion] = {
    val rows = new TabbedKeyValueStream(-1, new InputStreamReader(in, StandardCharsets.UTF_8), null, true)
    try {
      if (!rows.keys.containsAll(java.util.Arrays.asList(ProbeMapper.ID, ProbeMapper.NAME))) {
        error = s"The probe mapper lacks the column ${ProbeMapper.ID} or ${ProbeMapper.NAME}"
        return null
      }
      val map = new java.util.HashMap[String, ChromosomeRegion]
      for (row <- rows.asScala) {
        val id = row.get(ProbeMapper.ID)
        val region = ChromRegion.parse(row.get(ProbeMapper.NAME)).orNull
        if (region == null) {
          error = s"Probe $id: ${row.get(ProbeMapper.NAME)} is not a region"
          return null
        }
        val chrom = organism.getChromosomeIndex(region.chrom)
        if (chrom >= 0) map.put(id, new ChromosomeRegion(organism, chrom, region.start, region.end))
      }
      map
    } finally rows.close()
  }
}

object ProbeMapper {
  val ID = "ID"
  val NAME = "Name"
}
