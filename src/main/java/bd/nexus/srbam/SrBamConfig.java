/*
 * Holds the process settings unchanged after construction and derives the bin-width limits and the
 * maximum gap from the target bin width; for example, a target of 1000 gives a maximum width of
 * 1800, a minimum of 800 and a maximum gap of 1000.
 */
package bd.nexus.srbam;

/**
 * Configuration of the process.
 */
public class SrBamConfig {

    private final String genomeMaskingConfigFile;
    private final String genomeMaskingLabel;
    private final boolean maleParUseChrX;
    private final int targetBinWidth;
    private final int maximumBinWidth;
    private final int minimumBinWidth;
    private final int maximumBinGap;

    /**
     * Filled once per instance with every system-correction type in declaration order, and the
     * getter hands out this same array on each call.
     */
    private final SrBamSysCorrType[] sysCorrTypes = SrBamSysCorrType.values();

    public SrBamConfig(String genomeMaskingConfigFile, String genomeMaskingLabel, boolean maleParUseChrX,
            int targetBinWidth) {
        this.genomeMaskingConfigFile = genomeMaskingConfigFile;
        this.genomeMaskingLabel = genomeMaskingLabel;
        this.maleParUseChrX = maleParUseChrX;
        this.targetBinWidth = targetBinWidth;
        // Rounded to the nearest int; a target of 3 gives 5.4 rounded to 5 here and 2.4 rounded to
        // 2 for the minimum.
        this.maximumBinWidth = (int) Math.round(1.8 * targetBinWidth);
        this.minimumBinWidth = (int) Math.round(0.8 * targetBinWidth);
        this.maximumBinGap = targetBinWidth;
    }

    public String getGenomeMaskingConfigFile() {
        return genomeMaskingConfigFile;
    }

    public String getGenomeMaskingLabel() {
        return genomeMaskingLabel;
    }

    public boolean isMaleParUseChrX() {
        return maleParUseChrX;
    }

    public int getTargetBinWidth() {
        return targetBinWidth;
    }

    public int getMaximumBinWidth() {
        return maximumBinWidth;
    }

    public int getMinimumBinWidth() {
        return minimumBinWidth;
    }

    public int getMaximumBinGap() {
        return maximumBinGap;
    }

    public SrBamSysCorrType[] getSysCorrTypes() {
        return sysCorrTypes;
    }
}
