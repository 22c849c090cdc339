/*
 * Maps htsjdk VCF header value types onto this program's own field-type enum.
 */
package bd.nexus;

import htsjdk.variant.vcf.VCFHeaderLineType;

public enum VcfFieldType {
  INTEGER, FLOAT, FLAG, CHAR, STRING;

  public static VcfFieldType HTS2BDI(VCFHeaderLineType vt) {
    switch (vt) {
      case String:
        return STRING;
      case Float:
        return FLOAT;
      case Integer:
        return INTEGER;
      case Flag:
        return FLAG;
      case Character:
        return CHAR;
      default:
        // Any other htsjdk type gives null, which callers must handle.
        return null;
    }
  }
}
