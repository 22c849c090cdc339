/*
 * Runs VCF annotation through an external command: the filtered input VCF goes to the process's
 * stdin while the JSON positions it prints are parsed and returned one at a time. beginPositions
 * must come first and wires a VcfCmdVcfSupplier, VcfCmdJsonConsumer and VcfCmdExecutor together;
 * each returned position then passes through preProcess, which pairs it by index with the kept
 * VariantContext. close shuts down the JSON parser and waits for the process.
 */
package bd.nexus.io.vcf;

import bd.common.util.BdExecutorUtils;
import bd.dbentities.io.iae.gson.IAEHeader;
import bd.dbentities.io.iae.gson.IAEPosition;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.domainentities.core.NirvanaHeader;
import bd.nexus.operations.snv.VcfFilterLabelOperation;

import com.google.gson.ExclusionStrategy;

import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.VariantContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.CompletionException;

import scala.collection.JavaConversions;

public class VcfCmdCoreParser extends VcfCoreParser {

    private final ArrayList<VcfInfoParser> infoParsers = new ArrayList<>();
    private final OrganismInfo org;
    private Iterator<IAEPosition> positionsIterator = null;

    private NirvanaHeader nirvanaHeader = null;

    private VcfCmdJsonConsumer jsonConsumer;
    private VcfCmdVcfSupplier vcfSupplier;
    private VcfCmdExecutor executor;

    public VcfCmdCoreParser(OrganismInfo org) {
        this.org = org;
    }

    @Override
    public void addInfoParser(VcfInfoParser infoParser) {
        infoParsers.add(infoParser);
    }

    @Override
    public Iterable<IAEPosition> beginPositions(InputStream vcfInput,
                                                VcfFilterLabelOperation vcfFilterTagFilter,
                                                ExclusionStrategy exclusionStrategy) throws IOException {
        // Record contexts are only kept when info parsers exist, which is also the condition
        // preProcess checks before reading them.
        vcfSupplier = new VcfCmdVcfSupplier(vcfInput, org, vcfFilterTagFilter, !infoParsers.isEmpty());
        jsonConsumer = new VcfCmdJsonConsumer(exclusionStrategy);

        // Resolved before the process starts, so a missing command fails without launching
        // anything or reading the input.
        final String[] command = getNirvanaCommand(org);

        executor = new VcfCmdExecutor(BdExecutorUtils.threadPool);
        // run starts the process and its pool tasks, then returns the parsed output stream while
        // input is still being written.
        positionsIterator = executor.run(command, vcfSupplier, jsonConsumer).iterator();

        IAEHeader header = jsonConsumer.getHeader();
        nirvanaHeader = new NirvanaHeader(header.getAnnotator(),
                header.getDataVersion(), JavaConversions.collectionAsScalaIterable(header.getDataSources()));

        if (!infoParsers.isEmpty()) {
            // getVcfHeader blocks until the supplier thread has passed the VCF header lines, so
            // info parsers see the header before any position is returned.
            for (VcfInfoParser infoParser : infoParsers) {
                infoParser.establishHeader(vcfSupplier.getVcfHeader());
            }
        }

        return new PositionsIterable();
    }

    private String[] getNirvanaCommand(OrganismInfo org) {
        String command = NirvanaCommandProvider.getInstance().getCommand(org);

        if (command == null) {
            final String msg = "Nirvana command must be specified in the processing config file.";
            throw new CompletionException(msg);
        }

        // Splits like a simple shell: a double-quoted run becomes one token without its quotes,
        // anything else splits on whitespace; e.g. run -c "my cache" x gives [run, -c, my cache,
        // x].
        String regex = "\"([^\"]*)\"|(\\S+)";

        Matcher m = Pattern.compile(regex).matcher(command);
        List<String> result = new ArrayList<>();

        while (m.find()) {
            if (m.group(1) != null) {
                result.add(m.group(1));
            } else {
                result.add(m.group(2));
            }
        }

        return result.toArray(new String[0]);
    }

    public NirvanaHeader getNirvanaHeader() {
        return nirvanaHeader;
    }

    @Override
    public Iterator<IAEPosition> getIterator() {
        return positionsIterator;
    }

    @Override
    public void endPositions() {
        // Any unread position means the caller stopped early, and this is reported as an error.
        if (positionsIterator != null && positionsIterator.hasNext()) {
            throw new IllegalStateException("endPositions(): iterator has next position");
        }
    }

    @Override
    public void close() throws IOException {
        RuntimeException executorExc = null;
        IOException jsonConsumerExc = null;
        RuntimeException jsonConsumerRte = null;

        // Both shutdown steps always run and each failure is held; afterwards the executor's is
        // thrown first, e.g. a non-zero exit outranks a JSON close error.
        try {
            if (jsonConsumer != null) {
                jsonConsumer.close();
            }
        } catch (IOException ioe) {
            jsonConsumerExc = ioe;
        } catch (RuntimeException rte) {
            jsonConsumerRte = rte;
        }
        try {
            if (executor != null) {
                executor.finish();
            }
        } catch (RuntimeException re) {
            executorExc = re;
        }

        if (executorExc != null) {
            throw executorExc;
        }
        if (jsonConsumerExc != null) {
            throw jsonConsumerExc;
        }
        if (jsonConsumerRte != null) {
            throw jsonConsumerRte;
        }
    }

    @Override
    public void preProcess(int index, IAEPosition position) {
        // Applies to every position handed out, even with no info parsers.
        transformSymbolicVariants(position);
        if (!infoParsers.isEmpty()) {
            List<VariantContext> variantContexts = vcfSupplier.getVariantContexts();
            // The supplier adds each accepted context before writing its line, so position index i
            // needs at least i+1 contexts; e.g. index 3 with only 3 contexts fails here.
            if (variantContexts.size() <= index) {
                final String m = "Variant context and position lists are different sizes: " +
                        variantContexts.size() + " <= " + index;
                throw new CompletionException(m);
            }
            applyInfoParsers(variantContexts.get(index), position);
        }
    }

    private void applyInfoParsers(VariantContext variantContext, IAEPosition genotypePosition) {
        // for SNPs verify that start coordinates match
        if (variantContext.isSNP() && variantContext.getStart() != genotypePosition.getPosition()) {
            final String msg = "Mismatch between variant-context and genotype-position: " +
                    variantContext.getStart() + " != " + genotypePosition.getPosition();
            throw new CompletionException(msg);
        }
        for (VcfInfoParser infoParser : infoParsers) {
            infoParser.parse(variantContext, genotypePosition);
        }
    }

    private void transformSymbolicVariants(IAEPosition genotypePosition) {
        for (IAEVariant variant : genotypePosition.getVariants()) {
            // Alt alleles htsjdk would treat as symbolic are cleared to an empty string; those
            // containing TRA also become a translocation_breakend whose end equals its begin.
            if (Allele.wouldBeSymbolicAllele(variant.getAltAllele().getBytes())) {
                if (variant.getAltAllele().contains("TRA")) {
                    variant.setVariantType("translocation_breakend");
                    variant.setEnd(variant.getBegin());
                }
                variant.setAltAllele("");
            }
        }
    }

    /**
     * Thrown by VcfCmdExecutor.finish when the process exits non-zero, carrying the exit code and
     * the collected stderr text as the message.
     */
    public static class SubprocessException extends RuntimeException {
        final int exitCode;

        SubprocessException(int exitCode, String message) {
            super(message);
            this.exitCode = exitCode;
        }

        public int getExitCode() {
            return exitCode;
        }
    }
}
