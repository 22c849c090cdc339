/*
 * Collects per-chromosome rows for one copy-number sample into six GenomeDataBuilders and hands
 * them off together as a ParsedBnCnSample. addCn takes each parsed VCF line and addAoh takes AOH
 * event tuples; extract then builds all six tables at once.
 */
package bd.nexus.io.bionano.cn;

import bd.collections.genome.GenomeDataBuilder;
import bd.collections.tbl.Tuple;
import bd.domainentities.core.DNASampleData;

class SampleDataBuilder {
    private final GenomeDataBuilder segmentBuilder;

    private final GenomeDataBuilder eventBuilder;
    private final GenomeDataBuilder startConfBuilder;
    private final GenomeDataBuilder endConfBuilder;
    private final GenomeDataBuilder filterTagBuilder;

    private final GenomeDataBuilder aohEventBuilder;

    SampleDataBuilder() {
        this.segmentBuilder = new GenomeDataBuilder(DNASampleData.doubleHeader());
        this.eventBuilder = new GenomeDataBuilder(DNASampleData.intHeader());
        this.startConfBuilder = new GenomeDataBuilder(GenomeDataBuilder.standardPositionHeader());
        this.endConfBuilder = new GenomeDataBuilder(GenomeDataBuilder.standardPositionHeader());
        this.filterTagBuilder = GenomeDataBuilder.stringValuesBuilder();
        this.aohEventBuilder = new GenomeDataBuilder(DNASampleData.intHeader());
    }

    /**
     * Every line adds a segment row. The event, start confidence, end confidence and filter tag
     * builders grow together only when the line carries an event, so their rows stay aligned with
     * each other but not with the segments.
     */
    void addCn(BnCnVcfParser.ParsedVcfLine parsedValues) {
        segmentBuilder.add(parsedValues.getChr(), parsedValues.getSegment());
        BnCnVcfParser.ParsedEvent parsedEvent = parsedValues.getEventOrNull();
        if (parsedEvent != null) {
            eventBuilder.add(parsedValues.getChr(), parsedEvent.getEvent());
            startConfBuilder.add(parsedValues.getChr(), parsedEvent.getStartConfidence());
            endConfBuilder.add(parsedValues.getChr(), parsedEvent.getEndConfidence());
            filterTagBuilder.add(parsedValues.getChr(), parsedEvent.getFilterValue());
        }
    }

    void addAoh(String chr, Tuple eventTuple) {
        aohEventBuilder.add(chr, eventTuple);
    }

    /**
     * Extracts each builder into the matching field of the sample. Event rows and AOH rows end up
     * in separate tables, even though both builders use the int header.
     */
    ParsedBnCnSample extract() {
        return ParsedBnCnSample.builder()
                .segments(segmentBuilder.extract())
                .events(eventBuilder.extract())
                .startConfidences(startConfBuilder.extract())
                .endConfidences(endConfBuilder.extract())
                .filterTags(filterTagBuilder.extract())
                .aohEvents(aohEventBuilder.extract())
                .build();
    }
}
