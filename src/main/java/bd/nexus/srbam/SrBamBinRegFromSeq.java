/*
 * Turns nucleotide sequences into packed binnable regions per chromosome. Each unmasked character
 * extends or opens a 1-based inclusive run, and each masked character closes the open run. Closed
 * runs are appended as start/end pairs to a growable int array. The regions are then merged across
 * gaps of at most mergingDistance and copied out. One instance is reused for every chromosome,
 * with clear() between them. It reads either a fasta file with '>' headers or one raw sequence
 * file per chromosome.
 */
package bd.nexus.srbam;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.util.CompletionException;

/**
 * Derives the binnable (unmasked) regions of each chromosome from a fasta file
 * or from per-chromosome reference sequence files.
 */
class SrBamBinRegFromSeq {
  
  /**
   * Group 1 is the sequence name, up to the first space, so ">1 some text" yields "1".
   */
  private static final Pattern DESC_LINE_PATTERN = Pattern.compile(">([._A-Za-z0-9]+)(?: .*)?");
  /**
   * Bare names such as "1" or "X" get a "chr" prefix; "MT" becomes "chrMT" and is then renamed
   * "chrM" below.
   */
  private static final Pattern BARE_CHROMOSOME_PATTERN = Pattern.compile("\\d+|X|Y|M|MT");
  /**
   * Accepts IUPAC nucleotide codes in either case. An empty line matches and adds no positions.
   */
  private static final Pattern SEQUENCE_LINE_PATTERN = Pattern.compile("[ACGTUNRYSWKMBDHVacgtunryswkmbdhv]*");
  
  private final Masking masking;
  
  /**
   * Ranges are 1-based sequence positions. Even indices are starts, odd indices are ends
   */
  private int[] packedRegions = new int[1024];
  /**
   * Counts pairs, so the used part of packedRegions is 2 * nPackedRegions ints.
   */
  private int nPackedRegions = 0;
  
  /**
   * Advanced for every character, masked or not, so positions stay aligned with the sequence.
   */
  private int currentPosition = 1;
  private boolean isCurrentRegionDefined = false;
  private int currentRegionStart, currentRegionEnd;
  
  private SrBamBinRegFromSeq(String masking) {
    // The masking name is matched without regard to case.
    switch (masking.toUpperCase()) {
      case "HARD" ->
        this.masking = Masking.HARD;
      case "SOFT" ->
        this.masking = Masking.SOFT;
      default ->
        throw new CompletionException("Unrecognized masking name (" + masking + ")");
    }
  }
  
  private void packCurrentRegionIfExists() {
    if (isCurrentRegionDefined) {
      int regionIndex = 2 * nPackedRegions;
      if (regionIndex == packedRegions.length) {
        // Doubles capacity when full; the initial 1024 ints hold 512 regions.
        packedRegions = Arrays.copyOf(packedRegions, 2 * regionIndex);
      }
      packedRegions[regionIndex] = currentRegionStart;
      packedRegions[regionIndex + 1] = currentRegionEnd;
      nPackedRegions++;
      isCurrentRegionDefined = false;
    }
  }
  
  private void clear() {
    nPackedRegions = 0;
    currentPosition = 1;
    isCurrentRegionDefined = false;
  }
  
  enum Masking {
    HARD {
      @Override
      boolean shouldMask(char nuc) {
        return nuc == 'N' || nuc == 'n';
      }
    },
    SOFT {
      @Override
      boolean shouldMask(char nuc) {
        // Soft masking also drops any lowercase letter, so the soft-masked lowercase stretches
        // count as masked. Hard masking drops only N in either case.
        return nuc == 'N' || Character.isLowerCase(nuc);
      }
    };
    
    abstract boolean shouldMask(char nuc);
  }
  
  /**
   * For example, "ACNNG" packs [1,2] at the first N, then opens [5,5], which stays open until a
   * later mask or extract.
   */
  private void processNucleotide(char nucleotide) {
    if (masking.shouldMask(nucleotide)) {
      packCurrentRegionIfExists();
    } else {
      if (!isCurrentRegionDefined) {
        isCurrentRegionDefined = true;
        currentRegionStart = currentPosition;
      }
      currentRegionEnd = currentPosition;
    }
    currentPosition++;
  }
  
  /**
   * Compacts in place: mergedIndex points at the end slot of the last kept region. For example,
   * [1,10],[13,20],[40,50] with distance 2: 13-10-1=2 extends the first to [1,20], while
   * 40-20-1=19 keeps [40,50] separate.
   */
  private void mergeRegions(int mergingDistance) {
    if (nPackedRegions > 1) {
      // Merge the regions that overlap, or are within mergingDistance of each other.
      int mergedIndex = 1;
      int mergedEnd = packedRegions[mergedIndex];
      
      int unmergedIndex = 2;
      int unmergedIndexTerm = 2 * nPackedRegions;
      while (unmergedIndex < unmergedIndexTerm) {
        int unmergedStart = packedRegions[unmergedIndex];
        if ((unmergedStart - mergedEnd - 1) <= mergingDistance) {
          // Extend.
          packedRegions[mergedIndex] = mergedEnd = packedRegions[++unmergedIndex];
          unmergedIndex++;
        } else {
          // Switch.
          packedRegions[++mergedIndex] = packedRegions[unmergedIndex++];
          packedRegions[++mergedIndex] = mergedEnd = packedRegions[unmergedIndex++];
        }
      }
      // mergedIndex is an odd end slot, so (mergedIndex + 1) / 2 gives the pair count; here (3 +
      // 1) / 2 = 2.
      nPackedRegions = (mergedIndex + 1) / 2;
    }
  }
  
  private int[] extract(int mergingDistance) {
    // Closes a run that reaches the end of the sequence, so trailing unmasked bases are kept.
    packCurrentRegionIfExists();
    mergeRegions(mergingDistance);
    // Returns a trimmed copy, so reusing the buffer for the next chromosome leaves earlier results
    // unchanged.
    return Arrays.copyOf(packedRegions, 2 * nPackedRegions);
  }
  
  static HashMap<String, int[]> rawPackedRegionsFromFasta(Path file, String masking, int mergingDistance) throws IOException {
    var rawPackedRegions = new HashMap<String, int[]>(32);
    try (BufferedReader in = Files.newBufferedReader(file, StandardCharsets.US_ASCII)) {
      var binRegOfSeq = new SrBamBinRegFromSeq(masking);
      String line = in.readLine();
      // The inner loop stops on the next header, or at end of input, and leaves it in line for
      // this loop. As a result, the first line and every block must start with a description line.
      while (line != null) {
        Matcher m;
        m = DESC_LINE_PATTERN.matcher(line);
        if (!m.matches()) {
          throw new CompletionException("Unable to parse desc-line (" + line + ")");
        }
        String chromosome = m.group(1);
        if (BARE_CHROMOSOME_PATTERN.matcher(chromosome).matches()) {
          chromosome = "chr" + chromosome;
        }
        if ("chrMT".equals(chromosome)) {
          chromosome = "chrM";
        }
        // Resets position and regions for the new chromosome while keeping the grown buffer.
        binRegOfSeq.clear();
        
        while (true) {
          line = in.readLine();
          if (line == null || line.startsWith(">")) {
            break;
          }
          m = SEQUENCE_LINE_PATTERN.matcher(line);
          if (m.matches()) {
            for (char nucleotide : line.toCharArray()) {
              binRegOfSeq.processNucleotide(nucleotide);
            }
          } else {
            throw new CompletionException("Unexpected sequence line (" + line + ")");
          }
        }
        // A non-null previous value means the same normalized name appeared twice, for example
        // "MT" and "chrM".
        if (rawPackedRegions.put(chromosome, binRegOfSeq.extract(mergingDistance)) != null) {
          throw new CompletionException("Duplicate chromosome '" + chromosome + "' (" + file + ")");
        }
      }
    }
    return rawPackedRegions;
  }
  
  static HashMap<String, int[]> rawPackedRegionsFromRefSeq(Path refSeqDir,
      ChromosomeInfo[] chromosomes, String masking, int mergingDistance) throws IOException {
    var rawPackedRegions = new HashMap<String, int[]>(32);
    var binRegOfSeq = new SrBamBinRegFromSeq(masking);
    for (var chromosome : chromosomes) {
      binRegOfSeq.clear();
      // Reads each chromosome file, named exactly as the chromosome, whole, and feeds every byte
      // as a character.
      for (byte nucleotide : Files.readAllBytes(refSeqDir.resolve(chromosome.name))) {
        binRegOfSeq.processNucleotide((char) nucleotide);
      }
      if (rawPackedRegions.put(chromosome.name, binRegOfSeq.extract(mergingDistance)) != null) {
        throw new CompletionException("Duplicate chromosome (" + chromosome.name + ")");
      }
    }
    return rawPackedRegions;
  }
  
}
