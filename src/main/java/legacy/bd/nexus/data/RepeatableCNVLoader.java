/*
 * Turns a CNV file into a genome of regions, each carrying its annotation map. CNVLoader parses
 * the text while the creator collects annotations keyed by region, and then each parsed region is
 * rebuilt with a RegionData of its annotations. The field columns holds the annotation names of
 * the most recent load and starts empty.
 */
package legacy.bd.nexus.data;

import bd.nexus.CNVLoader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.io.FileFormatException;

/**
 * Loads CNV files (DGV or the older CNV layout, see {@link CNVLoader}) into annotated regions; each
 * load starts afresh, so one loader can load several files.
 */
public class RepeatableCNVLoader {
    private final OrganismInfo organism;
    private String[] columns = new String[0];

    public RepeatableCNVLoader(OrganismInfo organism) {
        this.organism = organism;
    }

    public ValuedGenome<AnnotatedRegions.RegionData> loadCNVs(InputStream in) throws FileFormatException {
        // A fresh creator for each call keeps annotations from an earlier load out of this one.
        CNVLoader.ExplicitAnnotationMap.Creator<ChromosomeRegion> creator = new CNVLoader.ExplicitAnnotationMap.Creator<>(organism, false);
        ValuedGenome<String> cnvs = new CNVLoader(organism).loadCNVs(new InputStreamReader(in, StandardCharsets.UTF_8), creator);
        CNVLoader.ExplicitAnnotationMap<ChromosomeRegion> annotations = creator.create();
        // This is reached only after parsing succeeds, so a load that throws keeps the previous
        // columns.
        columns = annotations.getAnnotationNames();
        ValuedRegionListBuilder<AnnotatedRegions.RegionData> regions = ValuedRegionLists.create(organism);
        for (ValuedRegion<String> cnv : cnvs.allRegions()) {
            // The parsed string value of each CNV is dropped; only its region and its annotations
            // are kept.
            regions.add(ValuedRegions.create(cnv.getRegion(), new AnnotatedRegions.RegionData(annotations.get(cnv.getRegion()))));
        }
        return new ValuedGenome<>(organism, regions.extract());
    }

    /** The annotation column names of the last load. */
    public String[] columns() {
        return columns;
    }
}
