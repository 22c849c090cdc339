/*
 * Copies one chosen INFO field from each VCF record onto the position's variants as a custom
 * annotation keyed by the field id. establishHeader must run first, since parse reads headerLine
 * to choose between per-allele handling for Number=A fields and writing the same value to all
 * variants. Either path passes each raw value through readSingleValue, which subclasses override
 * to convert to T; an empty Option means that value is skipped.
 */
package bd.nexus.io.vcf.custom;

import bd.dbentities.io.iae.gson.IAEPosition;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.nexus.io.vcf.VcfInfoParser;

import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFHeader;
import htsjdk.variant.vcf.VCFHeaderLineCount;
import htsjdk.variant.vcf.VCFInfoHeaderLine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import legacy.bd.util.CompletionException;

import scala.Option;

/* Handles a custom info-field with the provided field type. This has different behaviours based on
 * how many values the field contains per variant (i.e. if A (ALT) type vs. normal) */
public class VcfCustomInfoParser<T> extends VcfInfoParser
{
    protected InfoFieldParameter infoParam;
    protected VCFInfoHeaderLine headerLine;

    public VcfCustomInfoParser(InfoFieldParameter infoParam) {
       this.infoParam = infoParam;
    }

    @Override
    public Collection<String> getReservedIDs() {
        return Collections.singletonList(infoParam.id());
    }

    @Override
    public void establishHeader(VCFHeader header) {
        // Failing fast when the field is absent lets later calls rely on headerLine being
        // non-null.
        headerLine = header.getInfoHeaderLine(infoParam.id());
        if (headerLine == null) {
            throw new CompletionException("Input VCF file does not contain expected Info Field: " + infoParam.id());
        }
    }

    @Override
    public void parse(VariantContext vc, IAEPosition position) {
        if (isPerVariant()) {
            handlePerVariant(vc, position);
        } else {
            handleNormal(vc, position);
        }
    }

    private void handleNormal(VariantContext vc, IAEPosition position) {
        Object valObj = vc.getAttribute(infoParam.id());
        // A multi-valued attribute arrives as a List; each element is converted separately and
        // unconvertible ones are dropped.
        if (valObj instanceof List) {
            List list = (List)valObj;
            handleList(position, list);
        } else {
            handleSingleValue(vc, position);
        }
    }

    private void handleList(IAEPosition position, List list) {
        List<T> vals = new ArrayList<T>();
        for (Object singleObj : list) {
            Option<T> singleValOpt = readSingleValue(singleObj);
            if (singleValOpt.isDefined()) {
                vals.add(singleValOpt.get());
            }
        }
        if (!vals.isEmpty()) {
            // A list that leaves one usable value is stored as that bare value rather than a
            // one-element list, e.g. ["3","x"] for an Integer field stores 3.
            if (vals.size() == 1) {
                writeAllVariants(vals.get(0), position);
            } else {
                writeAllVariants(vals, position);
            }
        }
    }

    private void handlePerVariant(VariantContext vc, IAEPosition position) {
        // For a Number=A field the expected count is the record's alternate-allele count, which
        // must equal the number of variants on the position, otherwise the record is rejected.
        int expectedNum = headerLine.getCount(vc);
        List<IAEVariant> variants = position.getVariants();

        if (expectedNum == variants.size()) {
            if (expectedNum == 1) {
                handleSingleValue(vc, position);
            } else {
                Object vo = vc.getAttribute(infoParam.id());
                if (vo != null) {
                    List objList = (List) vo;
                    List<Allele> alts = vc.getAlternateAlleles();
                    // Values are paired with variants by index, so variant i must correspond to
                    // alternate allele i; e.g. two alts with "0.1,0.4" on a Double field give 0.1
                    // to the first variant and 0.4 to the second.
                    for (int i = 0; i < alts.size(); ++i) {
                        Object singleObj = objList.get(i);
                        Option<T> parsedSingle = readSingleValue(singleObj);
                        if (parsedSingle.isDefined()) {
                            IAEVariant variant = variants.get(i);
                            writeCustomAnnotation(parsedSingle.get(), variant);
                        }
                    }
                }
            }
        } else {
            throw new CompletionException("Expected " + infoParam.id() + " to contain same number of values as variants.");
        }
    }

    private void handleSingleValue(VariantContext vc, IAEPosition position) {
        Object vo = vc.getAttribute(infoParam.id());
        Option<T> singleValOpt = readSingleValue(vo);
        if (singleValOpt.isDefined()) {
            writeAllVariants(singleValOpt.get(), position);
        }
    }

    private boolean isPerVariant() {
        return headerLine.getCountType() == VCFHeaderLineCount.A;
    }

    /* Writes the custom annotation to all variants */
    protected void writeAllVariants(Object val, IAEPosition pos) {
        for (IAEVariant variant : pos.getVariants()) {
            writeCustomAnnotation(val, variant);
        }
    }

    protected void writeCustomAnnotation(Object val, IAEVariant variant) {
        variant.addCustomAnnotation(infoParam.id(), val);
    }

    /* Subclasses override to convert the raw attribute value to T */
    protected Option<T> readSingleValue(Object o) {
        // The cast is unchecked under erasure, so any raw object, including a String or List,
        // passes through unconverted, and null yields an empty Option.
        return Option.apply((T)o);
    }
}
