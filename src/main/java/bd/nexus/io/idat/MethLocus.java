/*
 * Describes one methylation locus: probe name, one or two IDAT addresses, the color channel, and
 * chromosome and position. Unset addresses and positions use -1.
 */
package bd.nexus.io.idat;

@lombok.ToString
@lombok.EqualsAndHashCode
@lombok.Builder
@lombok.Value
public class MethLocus {
  static final int UNDEFINED = -1;

  private final String probeName;
  private final int addressA;
  private final int addressB;
  private final MethColor color;
  private final String chr;
  private final int mapInfo;

  boolean isInfiniumOne() {
    return this.addressB != UNDEFINED;
  }

  boolean hasChrMapInfo() {
    // Both an empty chromosome and a -1 position count as missing.
    return !this.chr.isEmpty() && this.mapInfo != UNDEFINED;
  }
}
