/*
 * Picks a custom VCF INFO parser for a field from the VcfFieldType named by its type text.
 */
package bd.nexus.io.vcf.custom

import bd.nexus.io.vcf.VcfInfoParser
import bd.nexus.VcfFieldType

object InfoFieldParserFactory {
	
	def getInfoParser(param: InfoFieldParameter): VcfInfoParser = {
		val fieldType = VcfFieldType.valueOf(param.typeStr)
		if(fieldType == VcfFieldType.STRING){
			return new VcfCustomStringInfoParser(param)
		}
		else if(fieldType == VcfFieldType.CHAR){
			return new VcfCustomCharInfoParser(param)
		}
		else if(fieldType == VcfFieldType.FLOAT){
			// FLOAT fields are parsed as doubles.
			return new VcfCustomDoubleInfoParser(param)
		}
		else if(fieldType == VcfFieldType.INTEGER){
			return new VcfCustomIntInfoParser(param)
		}
		else if(fieldType == VcfFieldType.FLAG){
			return new VcfCustomFlagInfoParser(param)
		}
		// Any type not matched above falls back to string parsing.
		return new VcfCustomStringInfoParser(param)
	}
}
