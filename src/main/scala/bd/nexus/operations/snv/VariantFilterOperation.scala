package bd.nexus.operations.snv

import bd.dbentities.io.iae.gson.IAEPosition

/**
 * Keeps the positions of at least the minimum quality (positions without a quality are kept), and
 * checks the annotation data version against the inclusive range [minVer, maxVer].
 */
class VariantFilterOperation(minVer: Int, maxVer: Int, val minQuality: Double)
    extends NirvanaVersionCheck(minVer, maxVer) {

  def acceptPosition(position: IAEPosition): Boolean =
    position.getQuality == null || position.getQuality.doubleValue >= minQuality
}
