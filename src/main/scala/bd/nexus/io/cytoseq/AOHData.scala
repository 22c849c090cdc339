/*
 * Holds two GenomeData tracks, the AOH events and their confidence values, in read-only fields.
 */
package bd.nexus.io.cytoseq

import bd.collections.genome.GenomeData

class AOHData(
	val aohEvents: GenomeData,
	val confidenceValues: GenomeData

)

object AOHData {

	def apply(
		aohEvents: GenomeData,
		confidenceValues: GenomeData
	): AOHData = new AOHData(
		aohEvents,
		confidenceValues
	)
}
