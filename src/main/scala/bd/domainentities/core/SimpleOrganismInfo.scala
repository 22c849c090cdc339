package bd.domainentities.core

import legacy.bd.cgh.ChromosomeRegion
import legacy.bd.cgh.model.{ChromosomeInfo, OrganismInfo, PARRegionData}

/**
 * An organism build with its chromosomes, e.g. as loaded from its cytoband.txt; a chromosome
 * index is a position in the chromosome array. The PAR come from the build (hg19, hg38).
 */
class SimpleOrganismInfo(speciesName: String, buildName: String, chroms: Array[ChromosomeInfo]) extends OrganismInfo {
  private val indexByName: Map[String, Int] = chroms.map(_.name).zipWithIndex.toMap
  private lazy val parRegionData = new PARRegionData(this,
    for ((chrom, start, end) <- SimpleOrganismInfo.PARS.getOrElse(buildName, Nil).toArray if isValidChromosomeName(chrom))
      yield new ChromosomeRegion(this, getChromosomeIndex(chrom), start, end))

  override def species: String = speciesName
  override def build: String = buildName
  override def name: String = speciesName + " " + buildName
  override def chromosomes: Array[ChromosomeInfo] = chroms
  override def chromosomeNames: Array[String] = chroms.map(_.name)
  override def autosomeChromosomeNames: Array[String] = chroms.filter(_.isAutosome).map(_.name)
  override def getChromosomeIndex(chromName: String): Int = indexByName.getOrElse(chromName, -1)
  override def isValidChromosomeName(chromName: String): Boolean = indexByName.contains(chromName)
  override def getChromosome(chromName: String): ChromosomeInfo = indexByName.get(chromName).map(chroms(_)).orNull
  override def getChromosomeByNumber(chromIndex: Int): String = chroms(chromIndex).name
  override def getPARRegionData: PARRegionData = parRegionData

  override def overlapsAvailableCentromeres(region: ChromosomeRegion): Boolean = {
    val chrom = chroms(region.chromosome)
    chrom.centromereEnd > 0 && region.start <= chrom.centromereEnd && chrom.centromereStart <= region.end
  }

  // cytoband.txt marks no telomeres, so none is available
  override def overlapsAvailableLeftTelomeres(region: ChromosomeRegion): Boolean = false
  override def overlapsAvailableRightTelomeres(region: ChromosomeRegion): Boolean = false
}

object SimpleOrganismInfo {
  val CHR_M = "chrM"

  /** PAR1 and PAR2 of chrX and chrY by build, 1-based and inclusive. */
  private val PARS: Map[String, Seq[(String, Int, Int)]] = Map(
    "hg19" -> Seq(("chrX", 60001, 2699520), ("chrX", 154931044, 155260560),
      ("chrY", 10001, 2649520), ("chrY", 59034050, 59363566)),
    "hg38" -> Seq(("chrX", 10001, 2781479), ("chrX", 155701383, 156030895),
      ("chrY", 10001, 2781479), ("chrY", 56887903, 57217415)))

  /** "1", "chr1" give "chr1"; "MT", "M", "chrMT" give "chrM". */
  def getCanonicalChromName(chromName: String): String = {
    val short = if (chromName.regionMatches(true, 0, "chr", 0, 3)) chromName.substring(3) else chromName
    "chr" + (if (short.equalsIgnoreCase("MT") || short.equalsIgnoreCase("M")) "M" else short)
  }

  def excludeChromosomes(names: Array[String], chromosomes: Array[ChromosomeInfo]): Array[ChromosomeInfo] =
    chromosomes.filterNot(chrom => names.contains(chrom.name))
}
