/*
 * Reads the value of each IDAT field from a stream already positioned at that field, and stores it
 * in per-field state. The stream is shared with the caller, which must call the accept methods in
 * file order and must deliver probeCount before the address and mean arrays, since their length
 * comes from it. Each field may be set once; a second occurrence, a negative count, a read error
 * or early end-of-file raises CompletionException. Fields never visited stay at -1 or null in the
 * getters.
 */
package bd.nexus.io.idat;

import bd.nexus.io.gtc.BPMInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

import legacy.bd.util.CompletionException;

class IdatFieldParser implements IdatFieldConsumer<BPMInputStream> {
  /**
   * Marks a count not yet read; safe as a sentinel because a negative count read from the file is
   * rejected.
   */
  private static final int UNDEFINED = -1;
  private static final int READ_CHUNK = 4096;

  /**
   * Holds the array length for probeAddressIds and probeMeans, so it must be set before either of
   * them is read.
   */
  private int probeCount = UNDEFINED;
  private int[] probeAddressIds = null;
  private short[] probeMeans = null;
  private String chipBarcode = null;
  private String chipType = null;
  private String chipCell = null;

  @Override
  public void acceptIgnored(String fieldName, BPMInputStream input) {}

  @Override
  public void acceptProbeCount(String fieldName, BPMInputStream input) {
    // Rejects a second probeCount entry, which would otherwise change the length after arrays were
    // already sized by it.
    ensureUndefined(fieldName, probeCount);
    try {
      probeCount = input.readSwappedInt();
    } catch (IOException e) {
      throw new CompletionException("Unable to read IDAT " + fieldName + ": " + e.getMessage());
    }
    // Also makes -1 unreachable as a read value, keeping the UNDEFINED sentinel unambiguous.
    if (probeCount < 0) {
      throw new CompletionException("Invalid IDAT " + fieldName + " (" + probeCount + ")");
    }
  }

  @Override
  public void acceptProbeAddressIds(String fieldName, BPMInputStream input) {
    // Guard order matters: the count check runs first, so a missing count is reported even if the
    // field appears twice.
    ensureProbeCount(fieldName);
    ensureUndefined(fieldName, probeAddressIds);
    probeAddressIds = readIntValues(fieldName, input, probeCount);
  }

  @Override
  public void acceptProbeMeans(String fieldName, BPMInputStream input) {
    ensureProbeCount(fieldName);
    ensureUndefined(fieldName, probeMeans);
    probeMeans = readShortValues(fieldName, input, probeCount);
  }

  @Override
  public void acceptChipBarcode(String fieldName, BPMInputStream input) {
    ensureUndefined(fieldName, chipBarcode);
    chipBarcode = readStringValue(fieldName, input);
  }

  @Override
  public void acceptChipType(String fieldName, BPMInputStream input) {
    ensureUndefined(fieldName, chipType);
    chipType = readStringValue(fieldName, input);
  }

  @Override
  public void acceptChipCell(String fieldName, BPMInputStream input) {
    ensureUndefined(fieldName, chipCell);
    chipCell = readStringValue(fieldName, input);
  }

  /**
   * Needed because the stream only moves forward and cannot go back to an earlier array once the
   * count turns up later.
   */
  private void ensureProbeCount(String fieldName) {
    if (probeCount == UNDEFINED) {
      String msg =
          "Streamed parsing requires probeCount field to be earlier in file than "
              + fieldName
              + " field";
      throw new CompletionException(msg);
    }
  }

  private void ensureUndefined(String fieldName, int fieldValue) {
    if (fieldValue != UNDEFINED) {
      throw new CompletionException("Multiple " + fieldName + " fields in .idat file");
    }
  }

  private void ensureUndefined(String fieldName, Object fieldValue) {
    if (fieldValue != null) {
      throw new CompletionException("Multiple " + fieldName + " fields in .idat file");
    }
  }

  private String readStringValue(String fieldName, BPMInputStream input) {
    try {
      return input.readString();
    } catch (EOFException e) {
      throw new CompletionException(eofMessage(fieldName));
    } catch (IOException e) {
      throw new CompletionException(ioMessage(fieldName, e));
    }
  }

  private short[] readShortValues(String fieldName, BPMInputStream in, int count) {
    // Starts at most 4096 entries and grows by doubling, so a corrupt huge count fails with
    // end-of-file before a full-size array is allocated.
    short[] dest = new short[Math.min(count, READ_CHUNK)];
    try {
      for (int i = 0; i < count; i++) {
        if (i == dest.length) {
          // Growth trace for count 10000: 4096, then 8192, then min(10000, 16384) = 10000; the
          // long product avoids int overflow when doubling.
          dest = Arrays.copyOf(dest, (int) Math.min(count, 2L * dest.length));
        }
        dest[i] = in.readSwappedShort();
      }
    } catch (EOFException e) {
      throw new CompletionException(eofMessage(fieldName));
    } catch (IOException e) {
      throw new CompletionException(ioMessage(fieldName, e));
    }
    return dest;
  }

  private int[] readIntValues(String fieldName, BPMInputStream in, int count) {
    int[] dest = new int[Math.min(count, READ_CHUNK)];
    try {
      for (int i = 0; i < count; i++) {
        if (i == dest.length) {
          // Same growth rule as the short reader, so the returned array length always equals
          // count.
          dest = Arrays.copyOf(dest, (int) Math.min(count, 2L * dest.length));
        }
        dest[i] = in.readSwappedInt();
      }
    } catch (EOFException e) {
      throw new CompletionException(eofMessage(fieldName));
    } catch (IOException e) {
      throw new CompletionException(ioMessage(fieldName, e));
    }
    return dest;
  }

  private String eofMessage(String fieldName) {
    return "End of IDAT file before " + fieldName + ": truncated or corrupted file?";
  }

  private String ioMessage(String fieldName, IOException e) {
    return "Unable to read IDAT " + fieldName + ": " + e.getMessage();
  }

  /**
   * Returns -1 when the file had no probeCount entry; the other getters return null for unread
   * fields.
   */
  public int getProbeCount() {
    return probeCount;
  }

  public int[] getProbeAddressIds() {
    return probeAddressIds;
  }

  public short[] getProbeMeans() {
    return probeMeans;
  }

  public String getChipBarcode() {
    return chipBarcode;
  }

  public String getChipType() {
    return chipType;
  }

  public String getChipCell() {
    return chipCell;
  }
}
