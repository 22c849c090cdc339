/*
 * Converts one raw INFO attribute value to an Integer for the generic custom-field parser; null,
 * non-String types and text Integer.valueOf rejects, such as "1.5", become an empty Option so the
 * value is skipped.
 */
package bd.nexus.io.vcf.custom;

import scala.Option;

public class VcfCustomIntInfoParser extends VcfCustomInfoParser<Integer> {
    public VcfCustomIntInfoParser(InfoFieldParameter infoParam) {
        super(infoParam);
    }

    @Override
    protected Option<Integer> readSingleValue(Object o) {
        Integer d;
        try {
            if (o == null) {
                d = null;
            } else if (o instanceof Integer) {
                d = (Integer)o;
            } else {
                d = Integer.valueOf((String)o);
            }
        } catch (ClassCastException cc) {
            d = null;
        } catch (NumberFormatException nf) {
            d = null;
        }
        return Option.apply(d);
    }
}
