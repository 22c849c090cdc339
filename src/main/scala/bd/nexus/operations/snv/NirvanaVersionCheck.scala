/*
 * Checks that a Nirvana header's data version lies within an inclusive range, returning None when
 * it does and an error message otherwise.
 */
package bd.nexus.operations.snv

import bd.domainentities.core.NirvanaHeader

class NirvanaVersionCheck(
	val minVer: Int,
	val maxVer: Int
) {

	def checkVersion(header: NirvanaHeader): Option[String] = {
		if(header == null) return Some("Could not check nirvana version. Header does not exist.")
		
		try{
			// the third dot-separated part of the data version is the one checked
			val vepCacheSA = header.dataVersion.split("\\.")
			// For a data version "1.2.7" this gives 7; fewer than three parts or a non-numeric
			// third part throws, and the catch reports it.
			val saVer = vepCacheSA(2).toInt
			
			if(saVer >= minVer && saVer <= maxVer) return None
			return Some("Incompatible Nirvana data version. got " + saVer + expectedStr)
		} catch {
			case e:Exception => return Some("Could not parse header version " + header.dataVersion + ", " + e.getMessage())
		}
	} 

	/**
	 * With minVer 3 and maxVer 5 this gives " expected between 3 and 5"; when both equal 5 it
	 * gives " expected 5".
	 */
	private def expectedStr:String = {
		if(minVer!=maxVer) return " expected between " + minVer + " and " + maxVer
		else return " expected " + maxVer
	}
}
