package bd.nexus.methcn;

/** A reference probe: its TargetID and median intensity. */
public class RefFileProbe {
  private final String targetId;
  private final double median;

  RefFileProbe(String targetId, double median) {
    this.targetId = targetId;
    this.median = median;
  }

  public String getTargetId() {
    return targetId;
  }

  public double getMedian() {
    return median;
  }
}
