/*
 * Reports a Flag INFO field as a Boolean on every variant at the position, replacing the generic
 * count-based dispatch with a single attribute lookup.
 */
package bd.nexus.io.vcf.custom;

import bd.dbentities.io.iae.gson.IAEPosition;

import htsjdk.variant.variantcontext.VariantContext;

import scala.Option;

/* Detects a 'Flag' field : if the name of the field is present in the INFO attribute. */
public class VcfCustomFlagInfoParser extends VcfCustomInfoParser<Boolean> {
    public VcfCustomFlagInfoParser(InfoFieldParameter infoParam) {
        super(infoParam);
     }

    @Override
    public void parse(VariantContext vc, IAEPosition position) {
        // An absent attribute comes back as null, which reads as false, so every variant gets an
        // explicit false rather than no annotation.
        Option<Boolean> v = readSingleValue(vc.getAttribute(infoParam.id()));
        if (v.isDefined()) {
            writeAllVariants(v.get(), position);
        }
    }

    @Override
    protected Option<Boolean> readSingleValue(Object o) {
        if (o == null) {
            return Option.apply(false);
        } else if (o instanceof Boolean) {
            return Option.apply((Boolean)o);
        } else if (o instanceof String) {
            // A String counts as true only when it equals the field id ignoring case; any other
            // type yields an empty Option and nothing is written.
            return Option.apply(((String)o).equalsIgnoreCase(infoParam.id()));
        }
        return Option.apply(null);
    }
}
