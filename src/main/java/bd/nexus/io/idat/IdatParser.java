/*
 * Reads an IDAT file in one forward pass: it checks the magic bytes and version, reads the table
 * of field codes and byte offsets, keeps the selected fields and sorts them by offset. It then
 * skips to each field in turn and lets IdatFieldParser read it, tracking position through
 * BpmCountingStream. The results are gathered into a ParsedIdat. Any field the file lacks is left
 * at the parser's unset value.
 */
package bd.nexus.io.idat;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import legacy.bd.util.CompletionException;

public class IdatParser {
  /**
   * Versions below 3 are rejected before the field table is read.
   */
  private static final int MINIMUM_VERSION = 3;

  public ParsedIdat parse(InputStream inputStream) throws IOException {
    return parse(inputStream, IdatField.allExceptIgnored());
  }

  private ParsedIdat parse(InputStream inputStream, EnumSet<IdatField> fieldSelection)
      throws IOException {
    BpmCountingStream in = BpmCountingStream.create(inputStream);

    readAndCheckMagic(in);
    long version = readAndCheckVersion(in);

    // The table has this many entries of field code and byte offset, read one after another.
    int fieldCount = in.readSwappedInt();

    List<FieldOffset> fieldOffsets = new ArrayList<>();
    for (int fieldIndex = 0; fieldIndex < fieldCount; fieldIndex++) {
      FieldOffset fieldOffset = readFieldOffset(in);
      // Unknown codes map to IGNORED, which the default selection leaves out, so they are never
      // visited.
      if (fieldSelection.contains(fieldOffset.getField())) {
        fieldOffsets.add(fieldOffset);
      }
    }

    // The stream cannot move backwards, so fields are visited in increasing offset order;
    // List.sort is stable, so equal offsets keep table order.
    fieldOffsets.sort(Comparator.comparingLong(FieldOffset::getByteOffset));

    IdatFieldParser fieldParser = new IdatFieldParser();

    for (FieldOffset fieldOffset : fieldOffsets) {
      IdatField field = fieldOffset.getField();
      long byteOffset = fieldOffset.getByteOffset();
      // Offsets are absolute from file start; for an offset of 1000 after 260 bytes consumed, 740
      // bytes are skipped.
      in.skipBytes(calculateSafeSkip(in.getCount(), byteOffset));
      // The field parser reads from the same stream, advancing the count used for the next skip.
      field.accept(fieldParser, in);
    }

    // fieldCount is the total table size, including entries that were ignored.
    return buildParsedIdat(version, fieldCount, fieldParser);
  }

  private void readAndCheckMagic(BpmCountingStream in) throws IOException {
    byte[] magic = new byte[4];
    try {
      in.readFully(magic);
    } catch (EOFException e) {
      String msg =
          "End-of-file reached while trying to read first four \"IDAT\" bytes of file";
      throw new CompletionException(msg);
    }

    // Compares the four bytes against the ASCII letters I, D, A, T.
    if (magic[0] == 'I' && magic[1] == 'D' && magic[2] == 'A' && magic[3] == 'T') {
      return;
    }

    String msg = "Expected first four bytes of .idat file to be \"IDAT\"";
    throw new CompletionException(msg);
  }

  private long readAndCheckVersion(BpmCountingStream in) throws IOException {
    // Version is stored as a long in the file, so it is read as one.
    long version = in.readSwappedLong();
    if (version < MINIMUM_VERSION) {
      String msg = "Parser requires .idat version of at least " + MINIMUM_VERSION;
      throw new CompletionException(msg);
    }
    return version;
  }

  private static final class FieldOffset {
    private final IdatField field;
    private final long byteOffset;

    public FieldOffset(IdatField field, long byteOffset) {
      this.field = field;
      this.byteOffset = byteOffset;
    }

    public IdatField getField() {
      return field;
    }

    public long getByteOffset() {
      return byteOffset;
    }

    @Override
    public boolean equals(final Object o) {
      if (o == this) return true;
      if (!(o instanceof FieldOffset)) return false;
      final FieldOffset other = (FieldOffset) o;
      if (this.getByteOffset() != other.getByteOffset()) return false;
      final Object this$field = this.getField();
      final Object other$field = other.getField();
      if (this$field == null ? other$field != null : !this$field.equals(other$field)) return false;
      return true;
    }

    @Override
    public int hashCode() {
      final int PRIME = 59;
      int result = 1;
      long $byteOffset = this.getByteOffset();
      result = result * PRIME + (int) ($byteOffset >>> 32 ^ $byteOffset);
      final Object $field = this.getField();
      result = result * PRIME + ($field == null ? 43 : $field.hashCode());
      return result;
    }

    @Override
    public String toString() {
      return "IdatParser.FieldOffset(field="
          + this.getField()
          + ", byteOffset="
          + this.getByteOffset()
          + ")";
    }
  }

  /**
   * Each table entry is a short field code followed by a long byte offset.
   */
  private FieldOffset readFieldOffset(BpmCountingStream in) throws IOException {
    short fieldCode = in.readSwappedShort();
    long byteOffset = in.readSwappedLong();
    IdatField field = IdatField.valueOf(fieldCode);
    return new FieldOffset(field, byteOffset);
  }

  /**
   * Only an upper bound is checked; the gap from current position to the field must fit in int for
   * skipBytes.
   */
  private int calculateSafeSkip(int posCount, long fileOffset) {
    long nSkip = fileOffset - posCount;
    if (nSkip > Integer.MAX_VALUE) {
      String msg = "File offset is too large (" + nSkip + ")";
      throw new CompletionException(msg);
    }
    return (int) nSkip;
  }

  private ParsedIdat buildParsedIdat(long version, int fieldCount, IdatFieldParser fieldParser) {
    return ParsedIdat.builder()
        .version(version)
        .fieldCount(fieldCount)
        .probeCount(fieldParser.getProbeCount())
        .probeAddressIds(fieldParser.getProbeAddressIds())
        .probeMeans(fieldParser.getProbeMeans())
        .chipBarcode(fieldParser.getChipBarcode())
        .chipType(fieldParser.getChipType())
        .chipCell(fieldParser.getChipCell())
        .build();
  }
}
