/*
 * Reads the input VCF, gzipped or plain, and writes its header and selected records to the
 * annotation process on a pool thread. Header lines are forwarded as they come and parsed once the
 * first record appears, completing a future that getVcfHeader waits on. Each record is decoded,
 * checked for start/end order and kept only if its contig, filter label and genotypes pass; when
 * info parsers exist the kept VariantContexts are also stored so positions can be matched by
 * index.
 */
package bd.nexus.io.vcf;

import bd.nexus.operations.snv.VcfFilterLabelOperation;

import htsjdk.samtools.util.IOUtil;
import htsjdk.tribble.readers.LineIterator;
import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.Genotype;
import htsjdk.variant.variantcontext.GenotypesContext;
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFCodec;
import htsjdk.variant.vcf.VCFHeader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.CompletableFuture;
import java.util.zip.GZIPInputStream;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.CompletionException;

class VcfCmdVcfSupplier {

    private final InputStream vcfInput;
    private final OrganismInfo orgInfo;
    private final boolean hasInfoParsers;
    // Filled on the supplier thread and read on the caller's thread.
    private final List<VariantContext> variantContexts = Collections.synchronizedList(new ArrayList<>());

    private final CompletableFuture<VCFHeader> vcfHeader = new CompletableFuture<>();
    private VcfFilterLabelOperation filterTagFilter = null;

    VcfCmdVcfSupplier(InputStream vcfInput, OrganismInfo orgInfo,
                             VcfFilterLabelOperation filterTagFilter, boolean hasInfoParsers) {
        this.vcfInput = vcfInput;
        this.orgInfo = orgInfo;
        this.filterTagFilter = filterTagFilter;
        this.hasInfoParsers = hasInfoParsers;
    }

    /**
     * Waits until the supplier thread has read the header, or the input has ended without one.
     */
    VCFHeader getVcfHeader() {
        // Yields null if supplyVcf failed before the header was parsed; completing an already
        // completed future has no effect, so the finally block never replaces a real header.
        return vcfHeader.join();
    }

    List<VariantContext> getVariantContexts() {
        return variantContexts;
    }

    private BufferedReader getBufferedReader() throws IOException {
        // IOUtil.isGZIPInputStream peeks at the leading bytes with mark and reset, which the
        // BufferedInputStream supports, so the check consumes nothing.
        BufferedInputStream bufferedInput = new BufferedInputStream(vcfInput);
        final boolean isGzip = IOUtil.isGZIPInputStream(bufferedInput);
        InputStream uncompressedInput = isGzip ? new GZIPInputStream(bufferedInput) : bufferedInput;
        Reader reader = new InputStreamReader(uncompressedInput, VcfCmdExecutor.VCF_CHARSET);
        return new BufferedReader(reader);
    }

    void supplyVcf(BufferedWriter out) throws IOException {
        try (LineNumberReader in = new LineNumberReader(getBufferedReader())) {
            VCFCodec vcfCodec = new VCFCodec();
            ArrayList<String> headerLines = new ArrayList<>();
            // Cleared so a repeated call starts the index from zero.
            variantContexts.clear();

            String line;
            while ((line = in.readLine()) != null) {
                // headerLines becomes null after the first record, so any later line starting with
                // # is decoded as a record.
                if (headerLines != null && line.startsWith("#")) {
                    headerLines.add(line);
                    writeOut(out, line);
                    continue;
                } else if (headerLines != null) {
                    vcfHeader.complete((VCFHeader) vcfCodec.readActualHeader(new ArrayListLineIterator(headerLines)));
                    headerLines = null;
                }

                VariantContext parsedContext = vcfCodec.decode(line);
                if (!variantValid(parsedContext)) {
                    throw new CompletionException("Invalid start/end at line " + in.getLineNumber());
                }

                if (acceptPreprocessFilter(parsedContext)) {
                    // Only accepted records are kept, so list indexes line up with the positions
                    // returned by the annotator; each is kept before it is written, so that the
                    // annotator cannot return its position first.
                    if (hasInfoParsers) {
                        variantContexts.add(parsedContext);
                    }
                    writeOut(out, line);
                }
            }
            // A VCF without records has its header read here.
            if (headerLines != null) {
                vcfHeader.complete((VCFHeader) vcfCodec.readActualHeader(new ArrayListLineIterator(headerLines)));
            }
        } finally {
            // A failure must not leave getVcfHeader waiting.
            vcfHeader.complete(null);
        }
    }

    private void writeOut(BufferedWriter out, String line) throws IOException {
        out.write(line);
        out.write(VcfCmdExecutor.VCF_LINE_END);
    }

    private boolean acceptPreprocessFilter(VariantContext context) {
        String chrStr = context.getContig();
        // Contigs are checked with a chr prefix, so 1 becomes chr1 while chrX stays as is.
        if (!chrStr.startsWith("chr")) {
            chrStr = "chr" + chrStr;
        }
        boolean isContigValid = orgInfo.isValidChromosomeName(chrStr);
        boolean isFilterValid = filterTagFilter.acceptFilterLabel(context);
        boolean isActualVariant = isGenotypeChanged(context);

        // All three checks run for every record before the results are combined, so the filter
        // label is evaluated even for an invalid contig.
        return isContigValid && isFilterValid && isActualVariant;
    }

    private boolean variantValid(VariantContext context) {
        for (Allele altAllele : context.getAlternateAlleles()) {
            boolean isInsertion = isInsertion(context, altAllele);
            // One bad alt allele rejects the record; insertions skip the check, so start 100 with
            // end 99 fails unless the allele is an insertion.
            if (!VcfCoreParser.isVariantCoordinatesValid(isInsertion, context.getStart(), context.getEnd())) {
                return false;
            }
        }
        return true;
    }

    private boolean isInsertion(VariantContext context, Allele altAllele) {
        // Parsed as (symbolic and tag is INS) or simple insertion; stripping all but letters,
        // colon and space turns <INS> into INS, while <INS:ME> stays INS:ME and does not match.
        return altAllele.isSymbolic() && altAllele.toString().replaceAll("[^a-zA-Z: ]","")
                .equalsIgnoreCase("INS") || context.isSimpleInsertion();
    }

    private boolean isGenotypeChanged(VariantContext context) {
        GenotypesContext gc = context.getGenotypes();
        for (Genotype g : gc) {
            // If genotype not no-called and not HomRef, then genotype has changed
            if (!g.isHomRef() && !g.isNoCall()) {
                return true;
            }
        }
        // A record without genotype columns, or whose samples are all hom-ref or no-call, is
        // dropped by the filter.
        return false;
    }

    /**
     * Adapts the buffered header lines to the LineIterator that readActualHeader consumes.
     */
    private static class ArrayListLineIterator implements LineIterator {
        private final ArrayList<String> lines;
        private final ListIterator<String> listIterator;

        private ArrayListLineIterator(ArrayList<String> lines) {
            this.lines = lines;
            this.listIterator = lines.listIterator();
        }

        @Override
        public boolean hasNext() {
            return listIterator.hasNext();
        }

        @Override
        public String next() {
            return listIterator.next();
        }

        @Override
        public String peek() {
            // Looks at the next line without advancing; null once all lines are used.
            return listIterator.hasNext() ? lines.get(listIterator.nextIndex()) : null;
        }

        @Override
        public void remove() {
            listIterator.remove();
        }
    }
}
