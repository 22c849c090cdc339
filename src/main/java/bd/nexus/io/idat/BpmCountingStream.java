/*
 * Wraps a stream so the IDAT reader can read values through the BPM reader while knowing how many
 * bytes it has used so far.
 */
package bd.nexus.io.idat;

import bd.nexus.io.gtc.BPMInputStream;

import java.io.InputStream;

import org.apache.commons.io.input.CountingInputStream;

class BpmCountingStream extends BPMInputStream {
  private final CountingInputStream inCount;

  private BpmCountingStream(CountingInputStream inCount) {
    super(inCount);
    this.inCount = inCount;
  }

  static BpmCountingStream create(InputStream in) {
    CountingInputStream inCount = new CountingInputStream(in);
    return new BpmCountingStream(inCount);
  }

  /**
   * Bytes read or skipped through this wrapper since creation, used to turn absolute file offsets
   * into relative skips.
   */
  int getCount() {
    return inCount.getCount();
  }
}
