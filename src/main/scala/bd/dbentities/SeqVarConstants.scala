package bd.dbentities

/**
 * Variant type names of sequence variants, as written in IAE (Nirvana) JSON.
 */
object SeqVarConstants {
  val SNV = "SNV"
  val MNV = "MNV"
  val INDEL = "indel"
  val INSERTION = "insertion"
  val DELETION = "deletion"
  val DUPLICATION = "duplication"
  val TANDEM_DUPLICATION = "tandem_duplication"
  val INVERSION = "inversion"
  val COPY_NUMBER_VARIATION = "copy_number_variation"
  val TRANSLOCATION_BREAKEND = "translocation_breakend"
  val MOBILE_ELEMENT_DELETION = "mobile_element_deletion"
  val MOBILE_ELEMENT_INSERTION = "mobile_element_insertion"
  val UNKNOWN = "unknown"
}
