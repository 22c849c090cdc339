package bd.collections.genome

/**
 * A region on a named chromosome.
 */
class ChromRegion(val chrom: String, val start: Int, val end: Int)

object ChromRegion {
  private val Pattern = """(.+):(\d+)-(\d+)""".r

  /** Parses "chr1:1000-2000"; None for any other text. */
  def parse(text: String): Option[ChromRegion] = text match {
    case Pattern(chrom, start, end) => Some(new ChromRegion(chrom, start.toInt, end.toInt))
    case _ => None
  }
}
