package legacy.bd.cgh.model;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One chromosome of an organism, with 1-based inclusive coordinates.
 */
public class ChromosomeInfo {
    private static final List<String> NON_AUTOSOMES = Arrays.asList("X", "Y", "M");
    private static final List<String> P_ARM_ONLY_STAINS = Arrays.asList("gvar", "stalk");

    public final String name;
    /** Length in bases. */
    public final int size;
    public final int minStart;
    public final int maxEnd;
    /** Span of the acen bands; both 0 when the chromosome has none. */
    public final int centromereStart;
    public final int centromereEnd;
    private final boolean acrocentric;

    private ChromosomeInfo(String name, int minStart, int maxEnd, int centromereStart, int centromereEnd,
            boolean acrocentric) {
        this.name = name;
        this.size = maxEnd;
        this.minStart = minStart;
        this.maxEnd = maxEnd;
        this.centromereStart = centromereStart;
        this.centromereEnd = centromereEnd;
        this.acrocentric = acrocentric;
    }

    /**
     * Reads a cytoband.txt in the UCSC layout (tab separated chrom, chromStart, chromEnd, band,
     * stain; 0-based half-open). The centromere is the span of the bands stained acen. Chromosomes
     * come in the order 1, 2, ..., X, Y, M, then any others by name.
     */
    public static ChromosomeInfo[] loadChromosomeInfo(File cytobandFile) throws IOException {
        Map<String, List<String[]>> bandsByChrom = new LinkedHashMap<>();
        for (String line : Files.readAllLines(cytobandFile.toPath())) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                String[] band = line.split("\t", -1);
                bandsByChrom.computeIfAbsent(band[0], k -> new ArrayList<>()).add(band);
            }
        }
        List<ChromosomeInfo> result = new ArrayList<>();
        bandsByChrom.forEach((name, bands) -> result.add(create(name, bands)));
        result.sort(Comparator.comparingInt(ChromosomeInfo::orderRank).thenComparing(c -> c.name));
        return result.toArray(new ChromosomeInfo[0]);
    }

    private static ChromosomeInfo create(String name, List<String[]> bands) {
        int minStart = Integer.MAX_VALUE;
        int maxEnd = 0;
        int cenStart = Integer.MAX_VALUE;
        int cenEnd = 0;
        for (String[] band : bands) {
            int start = Integer.parseInt(band[1]) + 1;
            int end = Integer.parseInt(band[2]);
            minStart = Math.min(minStart, start);
            maxEnd = Math.max(maxEnd, end);
            if (stain(band).equals("acen")) {
                cenStart = Math.min(cenStart, start);
                cenEnd = Math.max(cenEnd, end);
            }
        }
        if (cenEnd == 0) {
            return new ChromosomeInfo(name, minStart, maxEnd, 0, 0, false);
        }
        // acrocentric: nothing left of the centromere but heterochromatin (gvar) and stalks
        boolean acrocentric = true;
        for (String[] band : bands) {
            if (Integer.parseInt(band[2]) < cenStart && !P_ARM_ONLY_STAINS.contains(stain(band))) {
                acrocentric = false;
            }
        }
        return new ChromosomeInfo(name, minStart, maxEnd, cenStart, cenEnd, acrocentric);
    }

    private static String stain(String[] band) {
        return band.length > 4 ? band[4] : "";
    }

    /** Numbered chromosomes by number, then X, Y, M, then the rest. */
    private int orderRank() {
        return isAutosome() ? Integer.parseInt(shortName())
                : NON_AUTOSOMES.contains(shortName()) ? Integer.MAX_VALUE - 3 + NON_AUTOSOMES.indexOf(shortName())
                : Integer.MAX_VALUE;
    }

    /** The name without its "chr" prefix. */
    public String shortName() {
        return name.startsWith("chr") ? name.substring(3) : name;
    }

    /** Numbered chromosomes are the autosomes. */
    public boolean isAutosome() {
        return shortName().matches("\\d+");
    }

    /** Middle of the centromere, or NaN when the chromosome has none. */
    public double centromereLocation() {
        return centromereEnd == 0 ? Double.NaN : (centromereStart + centromereEnd) / 2.0;
    }

    public boolean isAcrocentric() {
        return acrocentric;
    }
}
