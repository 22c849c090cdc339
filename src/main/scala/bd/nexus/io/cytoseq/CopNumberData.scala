/*
 * Bundles three GenomeData tracks (CNV events, segments and confidence values) in read-only
 * fields; the companion apply only forwards to the constructor.
 */
package bd.nexus.io.cytoseq

import bd.collections.genome.GenomeData

class CopyNumberData(
	val cnvEvents: GenomeData,
	val segments: GenomeData,
	val confidenceValues: GenomeData

)

object CopyNumberData {

	def apply(
		cnvEvents: GenomeData,
		segments: GenomeData,
		confidenceValues: GenomeData
	): CopyNumberData = new CopyNumberData(
		cnvEvents,
		segments,
		confidenceValues
	)
}
