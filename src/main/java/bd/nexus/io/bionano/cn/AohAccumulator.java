/*
 * Merges runs of consecutive AOH-tagged VCF lines that share an AOH id and contig into one region
 * per run. The current run lives in mutable fields; it is committed to the SampleDataBuilder when
 * the id or contig changes, and once more in finish. Lines without an AOH id are ignored and do
 * not end a run. Each committed region is checked against the previously committed one, and a
 * CompletionException is thrown on overlap or on decreasing order within a chromosome. Lines must
 * be visited in file order, with finish called last.
 */
package bd.nexus.io.bionano.cn;

import bd.collections.tbl.Tuple;
import bd.nexus.io.bionano.util.BnVcfParseUtil;

import htsjdk.variant.variantcontext.VariantContext;

import java.util.Objects;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.CompletionException;

/**
 * Collects AOH events, which are spread over consecutive VCF lines sharing an AOH id, into one region per id.
 * Within each chromosome the AOH regions are expected to be increasing and not to overlap.
 */
class AohAccumulator {

    private final SampleDataBuilder dataBuilder;
    private final ChromLookup chromLookup;
    private final OrganismInfo organism;

    /**
     * A null chromosome together with id -1 means no run is pending, so the first commit does
     * nothing.
     */
    private String lastChr = null;
    private int lastAohId = -1;
    private int lastStart = -1;
    private int lastEnd = -1;
    /**
     * If non-null, the region created when we last committed an AOH
     */
    private ChromosomeRegion prevCommittedRegion = null;

    AohAccumulator(SampleDataBuilder builder, ChromLookup chromLookup, OrganismInfo organism) {
        this.dataBuilder = builder;
        this.chromLookup = chromLookup;
        this.organism = organism;
    }

    void visit(final VariantContext vcfLine) {
        BnVcfParseUtil.getAohId(vcfLine).ifPresent(aohId -> this.visit(aohId, vcfLine));
    }

    /**
     * For lines (chr1, id 3), (chr1, id 3), (chr1, id 4): the first starts a run, the second only
     * moves the end, and the third commits the id 3 region and starts id 4.
     */
    private void visit(int id, final VariantContext vcfLine) {
        String contig = vcfLine.getContig();
        if(isNewContext(contig, id)) {
            commitAoh();
            lastChr = contig;
            lastAohId = id;
            // The start is taken only from the first line of a run, while the end is overwritten
            // by every line, so the region spans the whole run.
            lastStart = getEventStart(vcfLine);
        }
        lastEnd = getEventEnd(vcfLine);
    }


    /**
     * Adds the CIPOS minus value as given to POS; for example, POS 1000 with a minus value of -50
     * gives 950.
     */
    private int getEventStart(final VariantContext vcfLine) {
        int pos = vcfLine.getStart();
        if(vcfLine.hasAttribute("CIPOS")) {
            pos += BnVcfParseUtil.parseConfidence(vcfLine, "CIPOS").getMinus();
        }
        return pos;
    }

    /**
     * The end is also based on POS, not on END, shifted by the CIPOS plus value.
     */
    private int getEventEnd(final VariantContext vcfLine) {
        int pos = vcfLine.getStart();
        if(vcfLine.hasAttribute("CIPOS")) {
            pos += BnVcfParseUtil.parseConfidence(vcfLine, "CIPOS").getPlus();
        }
        return pos;
    }

    private void commitAoh() {
        // A run whose chromosome is unrecognized is dropped here; ChromLookup counts it for the
        // later warning.
        if(lastChr != null && lastAohId != -1) {
            chromLookup.findChromosome(lastChr).ifPresent(chromInfo -> {
                // Validation runs before adding, so a region that fails the checks never reaches
                // the builder.
                validateNonOverlapping(chromInfo, lastStart, lastEnd);
                dataBuilder.addAoh(chromInfo.name, createAohEventTuple(chromInfo, lastStart, lastEnd));
            });
        }
    }

    private boolean isNewContext(String contig, int aohId) {
        return aohId != lastAohId
                || !Objects.equals(contig, lastChr);
    }

    /**
     * Commits the pending AOH; should be called after the last VCF line has been visited.
     */
    void finish() {
        commitAoh();
    }

    /**
     * The region is clamped to the chromosome bounds and stored with the value 1.
     */
    private Tuple createAohEventTuple(ChromosomeInfo chrom, int start, int end) {
        // limit boundaries to the chromosome
        start = Math.max(chrom.minStart, start);
        end = Math.min(chrom.maxEnd, end);
        Tuple eventReg = BnCnVcfParser.packRegionTuple(start, end);
        return BnCnVcfParser.packToTuple(eventReg, 1);
    }


    /**
     * The overlap check is made against the previous region whatever its chromosome, but the order
     * check only applies within one chromosome, so a new chromosome may start at a lower position.
     */
    private void validateNonOverlapping(ChromosomeInfo chrom, int start, int end) {
        int chromIndex = organism.getChromosomeIndex(chrom.name);
        ChromosomeRegion newReg =  new ChromosomeRegion(organism, chromIndex, start, end);
        if(prevCommittedRegion != null) {
            if(prevCommittedRegion.overlaps(newReg)) {
                throw new CompletionException(
                        "The following AOH events were overlapping: " + prevCommittedRegion + " and " + newReg
                );
            }
            if(prevCommittedRegion.chromosome() == newReg.chromosome() &&
                    prevCommittedRegion.compareTo(newReg) > 0
            ) {
                throw new CompletionException(
                        "AOH regions were not increasing in order within each chromosome: " + prevCommittedRegion + " and " + newReg
                );
            }
        }
        // The previous region is updated only after both checks pass.
        prevCommittedRegion = newReg;
    }

}
