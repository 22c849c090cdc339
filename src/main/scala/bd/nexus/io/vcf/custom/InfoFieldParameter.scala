/*
 * Carries an INFO field's id, name and type text for choosing its parser.
 */
package bd.nexus.io.vcf.custom

class InfoFieldParameter(
	val id: String,
	val name: String,
	val typeStr: String
)
