/*
 * Reads a VCF stream into SvEvents. Each record goes through parseVcfLine, which maps the contig
 * to a canonical name and counts and skips records on chromosomes the organism does not recognise.
 * For the rest, it asks the dispatcher for a parser; records for which a parser returns empty add
 * nothing to the list. Once the whole stream is consumed, the dispatcher validates its parsers,
 * and then one warning is logged for each skipped contig.
 */
package bd.nexus.io.bionano.sv;

import bd.domainentities.core.SimpleOrganismInfo;
import bd.nexus.io.sv.SvEvent;
import bd.nexus.io.sv.SvEvents;

import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFIterator;
import htsjdk.variant.vcf.VCFIteratorBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.CompletionException;

public class BnSvVcfParser {
    private final Logger logger;
    /**
     * Counts skipped records by the contig name as written in the file, not the canonical name, so
     * different spellings are reported separately.
     */
    private final Map<String, Integer> unrecognizedChroms;
    private final OrganismInfo organism;
    private final SvParserDispatcher parserDispatcher;

    public BnSvVcfParser(OrganismInfo organism) {
        this.logger = Logger.getLogger(getClass().getPackage().getName());
        this.unrecognizedChroms = new HashMap<>();
        this.organism = organism;
        this.parserDispatcher = new SvParserDispatcher();
    }

    public SvEvents parseSample(InputStream vcfStream) {
        List<SvEvent> svList = parseSvList(vcfStream);
        // Runs only after collect has consumed every record, so parsers that pair records have
        // seen all input. If it throws, no warnings are logged.
        parserDispatcher.validate();

        for (String chr : unrecognizedChroms.keySet()) {
            logger.warning("Ignored " + unrecognizedChroms.get(chr) + " events on unrecognized chromosome: " + chr);
        }
        return new SvEvents(svList);
    }

    private List<SvEvent> parseSvList(InputStream inStream) {
        // Closing the iterator can raise IOException; it is rethrown as CompletionException
        // without the original cause.
        try (VCFIterator vcfIterator = new VCFIteratorBuilder().open(inStream)) {
            return vcfIterator.stream()
                    .map(this::parseVcfLine)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .collect(Collectors.toList());

        } catch (IOException ioException) {
            throw new CompletionException("Unable to read VCF file.");
        }
    }

    private Optional<SvEvent> parseVcfLine(VariantContext vcfContext) {
        String rawChr = vcfContext.getContig();
        // The canonical name is used for validation and lookup, while the raw name is kept for the
        // skip counts.
        String chr = SimpleOrganismInfo.getCanonicalChromName(rawChr);

        if (!organism.isValidChromosomeName(chr)) {
            Integer count = unrecognizedChroms.getOrDefault(rawChr, 0);
            unrecognizedChroms.put(rawChr, count + 1);
            return Optional.empty();
        }

        ChromosomeInfo chromosome = organism.getChromosome(chr);
        // A parser is chosen for each record, and the dispatcher's parsers may keep state between
        // records.
        BnSvVcfContextParser parser = parserDispatcher.getParser(vcfContext);
        return parser.parseVcfContext(vcfContext, chromosome);
    }
}
