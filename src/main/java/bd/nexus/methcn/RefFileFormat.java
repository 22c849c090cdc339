package bd.nexus.methcn;

/**
 * Layout of a methylation CN reference file, named by its magic first line. V1: the magic line,
 * then the header as JSON on one line (see {@link RefHeader}), then one line per probe:
 * TargetID, tab, median intensity.
 */
public enum RefFileFormat {
  V1("#MethCnReference-1");

  private final String magicHeaderLine;

  RefFileFormat(String magicHeaderLine) {
    this.magicHeaderLine = magicHeaderLine;
  }

  public String getMagicHeaderLine() {
    return magicHeaderLine;
  }

  /** Null when the line names no known format. */
  static RefFileFormat fromMagicHeaderLine(String line) {
    for (RefFileFormat fileFormat : values()) {
      if (fileFormat.magicHeaderLine.equals(line)) {
        return fileFormat;
      }
    }
    return null;
  }
}
