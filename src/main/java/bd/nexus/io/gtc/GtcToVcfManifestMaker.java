/*
 * Builds the manifest that GtcToVcfManifest reads. readAnnotationFile must run first: it filters a
 * tab-separated annotation file and maps each kept Illumina ID to a GtcSnpAnnotation with
 * chromosome, position, alleles and a base-call map. writeFile then walks the BPM loci in order
 * and writes one indexed row for each locus whose ID is in that map, then the locus count.
 * runAnnotationReferenceValidation checks each mapped annotation's first ref base against
 * reference sequence fetched once per chromosome.
 */
package bd.nexus.io.gtc;

import bd.common.io.Outputable;
import bd.common.io.Streamable;
import bd.common.util.StringUtil;
import bd.dbentities.core.ResourceStore;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import joptsimple.internal.Strings;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.CompletionException;

import scala.Option;

public class GtcToVcfManifestMaker {

    // column indices in the annotation file
    private static final int READ_ILMID_INDEX = 2;
    /**
     * extractAnnotation reads every one of these columns before filtering, so each non-"#" row
     * needs at least 47 fields (CATEGORY_INDEX is 46).
     */
    private static final int READ_CHR_INDEX = 4;
    private static final int READ_POS_INDEX = 5;
    private static final int READ_REFALT_INDEX = 9;
    private static final int READ_RSID_INDEX = 0;
    private static final int ILMN_STRAND_INDEX = 6;
    private static final int REF_STRAND_INDEX = 7;
    private static final int CATEGORY_INDEX = 46;

    /**
     * Null until readAnnotationFile runs, so both writeFile and runAnnotationReferenceValidation
     * require that call first.
     */
    private Map<String, GtcToVcfManifest.GtcSnpAnnotation> annotationMap;

    /**
     * Each row carries the locus's zero-based place i in the BPM iteration; with five loci
     * annotated at 1 and 3 the output is the header, rows 1 and 3, and a last line "5".
     */
    public void writeFile(File outfile, Iterator<BeadPoolManifest.LocusEntry> bpmLocusIterator) {
        try (BufferedWriter w = new BufferedWriter(new FileWriter(outfile))) {
            w.write(GtcToVcfManifest.GtcSnpAnnotation.getManifestHeader());
            int i = 0;
            while (bpmLocusIterator.hasNext()) {
                BeadPoolManifest.LocusEntry locus = bpmLocusIterator.next();
                handleSingleLine(i, w, locus);
                i++;
            }
            // Write one more line for the termination indicator, so that when iterating over the
            // contents, the place where the last real annotation is known and no extra thing is read.
            w.newLine();
            // Writes the locus count, so the reader yields empty results for the trailing loci
            // that had no annotation.
            w.write(Integer.toString(i));
        } catch (IOException ioe) {
            throw new CompletionException(ioe);
        }
    }

    private void handleSingleLine(int i, BufferedWriter w, BeadPoolManifest.LocusEntry locus)
            throws IOException {
        String illuminaId = locus.getIlmnId();
        // A locus with no entry here, filtered rows included, writes nothing but still uses up its
        // index.
        GtcToVcfManifest.GtcSnpAnnotation annotation = annotationMap.get(illuminaId);
        if (annotation != null) {
            writeRow(i, w, annotation);
        }
    }

    private void writeRow(int i, BufferedWriter w, GtcToVcfManifest.GtcSnpAnnotation vcfAnnotation)
            throws IOException {
        // Rows start with a line break instead of ending with one, so the header line is closed by
        // whichever line follows it.
        w.newLine();
        String outLine = vcfAnnotation.toLine(i);
        assertAscii(outLine);
        w.write(outLine);
    }

    private void assertAscii(String str) {
        // Any character with code 128 or above stops the write with a CompletionException.
        boolean allAscii = str.chars().allMatch(c -> c < 128);
        if (!allAscii) {
            throw new CompletionException("non-ascii character detected: " + str);
        }
    }

    public void readAnnotationFile(InputStream inputStream) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            // Collectors.toMap throws IllegalStateException if two kept rows share an Illumina ID;
            // filtered rows never reach it.
            annotationMap = reader.lines().map(GtcToVcfManifestMaker::extractAnnotation) // stream of Optional<GtcSnpAnnotationInput>
                    .filter(Optional::isPresent)
                    .map(Optional::get) // stream of GtcSnpAnnotationInput
                    .collect(Collectors.toMap(annot -> annot.illuminaId,
                                              GtcSnpAnnotationInput::toOutputAnnotation));
        } catch (IOException ioe) {
            throw new CompletionException(ioe);
        }
    }

    // consider making this tuple a public record of this class, unless we can pack it into GtcToVcfManifest.GtcSnpAnnotation
    private static class GtcSnpAnnotationInput {

        public final String illuminaId;

        // chromosome, using a String (distinct from integer) for the manifest maker only.
        public final String chr;

        // 1-based position
        public final int pos;

        public final String ilmnStrand;

        public final String refStrand;

        public final String ref;

        public final String[] alts;

        public final String rsid;

        private GtcSnpAnnotationInput(String id, String chr, int pos, String ilmnStrand,
                                      String refStrand, String ref, String[] alt, String rsid) {

            this.illuminaId = id;
            this.chr = chr;
            this.pos = pos;
            this.ilmnStrand = ilmnStrand;
            this.refStrand = refStrand;
            this.ref = ref;
            this.alts = alt;
            this.rsid = rsid;
        }

        /**
         * Alleles are complemented when the strands disagree: TOP with "-" or BOT with "+"; every
         * other pair, unknown values included, keeps them as given.
         */
        private boolean shouldFlip() {
            return (ilmnStrand.equals("TOP") && refStrand.equals("-")) ||
                    (ilmnStrand.equals("BOT") && refStrand.equals("+"));
        }

        /**
         * One-base ref and every alt one base long; an empty alts array also passes, since
         * allMatch on no elements is true.
         */
        private boolean isSnv(String ref, String[] alts) {
            return ref.length() == 1 && Arrays.stream(alts).allMatch(alt -> alt.length() == 1);
        }

        private String getBaseCallMap() {
            // With ref "A" and alts {"G"} this gives "AG", or "TC" when flipped; ref "A" with alt
            // "AT" gives "DI", and ref "AT" with alt "A" gives "ID".
            if (isSnv(ref, alts)) {
                if (shouldFlip()) {
                    StringBuilder result = new StringBuilder(alts.length + 1);
                    // complement throws for anything but A, C, G, T or "-", so a lowercase SNV
                    // allele on a flipped row aborts the read.
                    result.append(GtcToVcfStreamParser.BaseCall.complement(ref.charAt(0)));
                    for (String alt : alts) {
                        result.append(GtcToVcfStreamParser.BaseCall.complement(alt.charAt(0)));
                    }
                    return result.toString();
                } else {
                    return ref + Strings.join(alts, "");
                }
            } else {
                // non-SNV: "DI" for a single-base ref, "ID" otherwise.
                if (ref.length() == 1) {
                    return "DI";
                }
                return "ID";
            }
        }

        GtcToVcfManifest.GtcSnpAnnotation toOutputAnnotation() {
            return new GtcToVcfManifest.GtcSnpAnnotation(chr, pos, ref, alts, getBaseCallMap());
        }
    }

    // May return Optional.empty for filters.
    private static Optional<GtcSnpAnnotationInput> extractAnnotation(String line) {
        // Comment lines are dropped before splitting, so they need not have the full column count.
        if (line.startsWith("#")) {
            return Optional.empty();
        }
        String[] tokens = line.split("\t");
        String ilmId = tokens[READ_ILMID_INDEX];
        String chr = tokens[READ_CHR_INDEX];
        String posStr = tokens[READ_POS_INDEX];
        String ilmnStrand = tokens[ILMN_STRAND_INDEX];
        String refStrand = tokens[REF_STRAND_INDEX];
        String refAlt = tokens[READ_REFALT_INDEX];
        String rsid = tokens[READ_RSID_INDEX];
        String category = tokens[CATEGORY_INDEX];

        if (shouldFilterAnnotation(chr, refAlt, category)) {
            return Optional.empty();
        }

        // further parse existing tokens
        String[] refAltTokens = refAlt.split("/");
        String ref = refAltTokens[0];
        String[] alts = Arrays.copyOfRange(refAltTokens, 1, refAltTokens.length);
        int pos = Integer.parseInt(posStr);

        // subtract one only when the ref is longer than a single base.
        if (ref.length() > 1) {
            pos -= 1;
        }
        return Optional.of(
                new GtcSnpAnnotationInput(ilmId, chr, pos, ilmnStrand, refStrand, ref, alts, rsid));
    }

    /**
     * A row is dropped when its alleles contain "?", its chromosome is "MT", or none of its
     * quote-stripped, comma-separated categories equals "Clinical Research" exactly.
     */
    private static boolean shouldFilterAnnotation(String chr, String refAlt, String category) {

        // Keep only the Clinical Research category; drop markers with unknown alleles and on MT
        Set<String> categoriesToInclude = new HashSet<String>();
        categoriesToInclude.add("Clinical Research");
        // retainAll leaves the set empty unless the row's categories include the one wanted value.
        categoriesToInclude.retainAll(toStringSet(category));

        return refAlt.contains("?") || chr.equals("MT") || categoriesToInclude.isEmpty();
    }

    private static Set<String> toStringSet(String s) {

        return Arrays.stream(StringUtil.stripQuotes(s).split(","))
                     .collect(Collectors.toSet());
    }

    /**
     * Minor validation to make sure (1) no exception thrown,
     * (2) the annotation ref bases match the provided reference; mismatches are printed.
     */
    public void runAnnotationReferenceValidation(OrganismInfo org, ResourceStore resourceStore) {

        // Starting from "" forces a reference load for the first entry.
        String currentChr = "";
        List<GtcToVcfManifest.GtcSnpAnnotation> allAnnotations = new ArrayList<>(
                annotationMap.values());
        // The sort only needs equal chromosomes to be adjacent; string order puts "10" before "2",
        // which does not matter because each chromosome's sequence is still fetched once per run.
        allAnnotations.sort((o1, o2) -> {
            int chrcmp = o1.chr.compareTo(o2.chr);
            if (chrcmp == 0) {
                return Integer.compare(o1.pos, o2.pos);
            } else {
                return chrcmp;
            }
        });

        byte[] currentChrBytes = new byte[0];
        int count = 0;
        int total = 0;
        for (GtcToVcfManifest.GtcSnpAnnotation entry : allAnnotations) {
            if (!entry.chr.equals(currentChr)) {
                currentChr = entry.chr;
                currentChrBytes = getReferenceForChr(org, currentChr, resourceStore);
            }
            // The 1-based pos becomes an index into bytes fetched from offset 0; a pos past the
            // array end throws ArrayIndexOutOfBoundsException. Only the reference side is
            // uppercased before the single-base comparison.
            char expectedRef = Character.toUpperCase((char) currentChrBytes[entry.pos - 1]);
            char observedRef = entry.ref.charAt(0);
            if (expectedRef != observedRef) {
                System.out.println(
                        "ref mismatched " + entry.chr + ":" + entry.pos + " Expect " + expectedRef +
                                " got " + entry.ref + "/" + String.join(", ", entry.alts));
                count++;
            }
            total++;
        }
        System.out.println(count + "/" + total + " had mismatched ref.");
    }

    private byte[] getReferenceForChr(OrganismInfo organism, String chr, ResourceStore rs) {

        // map XY to X and make sure the name has the chr prefix
        chr = chr.equals("XY") ? "X" : chr;
        chr = chr.startsWith("chr") ? chr : "chr" + chr;

        ChromosomeInfo chrinfo = organism.getChromosome(chr);
        // Exactly maxEnd - minStart + 1 bytes are allocated and requested from offset 0.
        byte[] seqBytes = new byte[chrinfo.maxEnd - chrinfo.minStart + 1];

        Option<Outputable> stream = rs.streamReferenceSequence(
                organism.species(), organism.build(),
                chr, 0L, seqBytes.length);

        if (stream.isDefined()) {
            Outputable outputable = stream.get();
            Streamable streamable = outputable.toStreamable();
            try (InputStream input = streamable.inputStream()) {
                int totalBytesRead = 0;
                // InputStream.read may return fewer bytes than asked, so reading repeats until the
                // buffer is full; an early end of stream is an error, not a short sequence.
                while (totalBytesRead < seqBytes.length) {
                    int bytesRead = input.read(seqBytes, totalBytesRead, seqBytes.length - totalBytesRead);
                    if (bytesRead == -1) {
                        // Somehow the amount of bytes returned is not what we expected
                        throw new CompletionException("Remote server didn't return enough reference sequence bytes.");
                    } else {
                        totalBytesRead += bytesRead;
                    }
                }
            } catch (IOException e) {
                throw new CompletionException("Unable to read reference sequence from server (" + chr + "): " + e.getMessage());
            } finally {
                // Both handles are released whether the read succeeded or threw.
                streamable.release();
                outputable.release();
            }
        } else {
            throw new CompletionException("Unable to read reference sequence from server for chromosome (" + chr + ")");
        }
        return seqBytes;
    }

}
