/*
 * Supplies the ACMG auto-fill inputs for one event region by loading named annotation tracks
 * through a RegionsNameLookup and passing the results to calculators inherited from the base
 * class. Most overrides narrow a track to the event's chromosome and let a calculator work out the
 * overlap; a few query the whole genome directly with the event region. Every override loads its
 * tracks again each time it is called, and no result is cached here. The DGV score is the one
 * input that takes its data from the RegionManager singleton instead of the lookup.
 */
package bd.nexus.acmg.autofill;

import bd.dnacomputation.score.DGVSimilarity;
import bd.nexus.RegionManager;
import bd.nexus.eventautomaticclassification.RegionsNameLookup;
import bd.nexus.hpo.sap.SapProvider;

import java.util.Set;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexus.data.AnnotatedRegions;

public class ProcessingInputDataManager extends AbstractAutoFillInputDataManager {

    /**
     * The source of every named track used here except the DGV CNVs.
     */
    private final RegionsNameLookup regionLookup;

    public ProcessingInputDataManager(int callValue,
                                      ChromosomeRegion region,
                                      OrganismInfo organism,
                                      RegionsNameLookup regionLookup,
                                      SapProvider sapProvider) {
        super(callValue, region, organism, sapProvider);

        this.regionLookup = regionLookup;
    }

    @Override
    protected Boolean calculateIsOverlappingRefSeqExon() {
        // The whole-genome track is queried with the event region itself, so the result is true
        // when at least one exon region overlaps the event.
        ValuedGenome<?> exonsVg = regionLookup.loadRegionsByName("RefSeq Exons");
        ValuedRegionList<?> exons = exonsVg.getOverlapping(region);
        return !exons.isEmpty();
    }

    @Override
    protected TsBenignOverlap calculateTsBenignOverlap() {
        ValuedGenome<?> benignGenesVg = regionLookup.loadRegionsByName("ClinGen Dosage Sensitive Map Triplosensitivity Benign Genes");
        ValuedGenome<?> benignRegionsVg = regionLookup.loadRegionsByName("ClinGen Dosage Sensitive Map Triplosensitivity Benign Regions");
        ValuedGenome<?> refseqGenesVg = regionLookup.loadRegionsByName("RefSeq Genes");
        ValuedGenome<?> refseqCodingVg = regionLookup.loadRegionsByName("RefSeq Coding Genes");

        // Each track is cut down to the event's chromosome only, and the calculator gets these
        // whole-chromosome lists rather than lists already filtered to the event.
        ValuedRegionList<?> benignGenesChrVrl = benignGenesVg.get(region.chromosome());
        ValuedRegionList<?> benignRegionsChrVrl = benignRegionsVg.get(region.chromosome());
        ValuedRegionList<?> refSeqGenesChrVrl = refseqGenesVg.get(region.chromosome());
        ValuedRegionList<?> refSeqCodingChrVrl = refseqCodingVg.get(region.chromosome());

        return tsBenignOverlapCalculator.calculate(benignGenesChrVrl, benignRegionsChrVrl, refSeqGenesChrVrl, refSeqCodingChrVrl);
    }

    @Override
    protected Set<HiGeneOverlap> calculateHiGeneOverlap() {
         // The explicit RegionValue type argument gives typed region lists, which is the form in
         // which they are passed to hiGeneOverlapCalculator.
         var hiGenesVg = regionLookup.<RegionManager.RegionValue>loadRegionsByName("ClinGen Dosage Sensitive Map Haploinsufficiency Canonical Transcript");
         var hiGeneComponentsVg = regionLookup.<RegionManager.RegionValue>loadRegionsByName("ClinGen Dosage Sensitive Map Haploinsufficiency Gene Components");
         ValuedRegionList<RegionManager.RegionValue> hiGenesVrl = hiGenesVg.get(region.chromosome());
         ValuedRegionList<RegionManager.RegionValue> hiGeneComponentsVrl = hiGeneComponentsVg.get(region.chromosome());

         return hiGeneOverlapCalculator.calculate(hiGenesVrl, hiGeneComponentsVrl);
    }

    @Override
    protected HiBenignOverlap calculateHiBenignOverlap() {
        ValuedGenome<?> hiBenignGenesVg = regionLookup.loadRegionsByName("ClinGen Dosage Sensitive Map Haploinsufficiency Benign Genes");
        ValuedGenome<?> hiBenignRegionsVg = regionLookup.loadRegionsByName("ClinGen Dosage Sensitive Map Haploinsufficiency Benign Regions");
        ValuedRegionList<?> hiBenignGenesChrVrl = hiBenignGenesVg.get(region.chromosome());
        ValuedRegionList<?> hiBenignRegionsChrVrl = hiBenignRegionsVg.get(region.chromosome());
        return hiBenignOverlapCalculator.calculate(hiBenignGenesChrVrl, hiBenignRegionsChrVrl);
    }

    @Override
    protected SimpleOverlap calculateHiRegionsOverlap() {
        // All three pathogenic-track overrides share the same load-then-calculate path through
        // calculateOverlap, and differ only in the track name.
        return calculateOverlap("ClinGen Dosage Sensitive Map Haploinsufficiency Pathogenic Regions");
    }

    @Override
    protected SimpleOverlap calculateTsGenesOverlap() {
        return calculateOverlap("ClinGen Dosage Sensitive Map Triplosensitivity Pathogenic Genes");
    }

    @Override
    protected SimpleOverlap calculateTsRegionsOverlap() {
        return calculateOverlap("ClinGen Dosage Sensitive Map Triplosensitivity Pathogenic Regions");
    }

    /**
     * columnName is the track name handed to the lookup; the calculator receives that track's
     * regions on the event's chromosome.
     */
    private SimpleOverlap calculateOverlap(String columnName) {
        ValuedGenome<?> column = regionLookup.loadRegionsByName(columnName);
        ValuedRegionList<?> columnChrVrl = column.get(region.chromosome());
        return simpleOverlapCalculator.calculate(columnChrVrl);
    }

    @Override
    protected int calculateRefSeqCodingGenesOverlapCount() {
        ValuedGenome<RegionManager.RegionValue> column = regionLookup.loadRegionsByName("RefSeq Coding Genes");
        // Counts the coding gene regions that overlap the event, for example 3 when the event
        // spans three genes and 0 when it spans none.
        return column.getOverlapping(region).size();
    }

    @Override
    protected Boolean calculateRefSeqCodingBreakpoints() {
        return isBreakpointInColumn("RefSeq Coding Genes");
    }

    @Override
    protected Boolean calculateRefSeqBreakpoints() {
        return isBreakpointInColumn("RefSeq Genes");
    }

    @Override
    protected Boolean calculateOmimMorbidPhenotypeBreakpoints() {
        return isBreakpointInColumn("OMIM Morbid Phenotypes");
    }

    /**
     * Shared by the RefSeq, RefSeq coding and OMIM morbid breakpoint checks; the breakpoint
     * decision itself is made by breakpointCalculator on the chromosome's list.
     */
    private boolean isBreakpointInColumn(String columnName) {
        ValuedGenome<?> columnVg = regionLookup.loadRegionsByName(columnName);
        ValuedRegionList<?> columnChrVrl = columnVg.get(region.chromosome());

        return breakpointCalculator.isBreakpointInColumn(columnChrVrl);
    }

    @Override
    protected Boolean calculateHiGeneSapScoreSpecific() {
        // The HI gene partial overlaps come from the inherited getter; the SAP calculator returns
        // false when the sample has no phenotypes or when that set is empty.
        return sapScoreSpecificCalculator.calculate(getHiGenePartialOverlaps());
    }

    @Override
    protected double calculateDgv() {
        // DGV CNVs are looked up by organism through the RegionManager singleton, and the score is
        // the best adjusted overlap of the event region with those CNVs, given callValue.
        ValuedGenome<AnnotatedRegions.RegionData> dgvCnvs = RegionManager.getInstance().getCNVs(organism).valuedGenome();
        return new DGVSimilarity().score(dgvCnvs, region, callValue).maxAdjustedOverlap();
    }
}
