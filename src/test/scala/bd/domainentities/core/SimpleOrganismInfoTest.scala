/*
 * Checks chromosome name canonicalization: a missing chr prefix is added, CHR is lowercased, and
 * MT, chrMT and M all become chrM.
 */
package bd.domainentities.core

import org.junit.Assert.assertEquals
import org.junit.Test

class SimpleOrganismInfoTest {
  @Test
  def canonicalNamesCarryTheChrPrefixAndNameMitochondriaChrM(): Unit = {
    assertEquals("chr1 chrX chr2 chrM chrM chrM",
      Seq("1", "chrX", "CHR2", "MT", "chrMT", "M").map(SimpleOrganismInfo.getCanonicalChromName).mkString(" "))
  }
}
