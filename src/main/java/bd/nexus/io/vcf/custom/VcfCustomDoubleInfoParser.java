/*
 * Converts one raw INFO attribute value to a Double for the generic custom-field parser; a null,
 * unparseable or non-String value becomes an empty Option, so the caller skips it instead of
 * failing.
 */
package bd.nexus.io.vcf.custom;

import scala.Option;

class VcfCustomDoubleInfoParser extends VcfCustomInfoParser<Double> {
    public VcfCustomDoubleInfoParser(InfoFieldParameter infoParam) {
        super(infoParam);
    }

    @Override
    protected Option<Double> readSingleValue(Object o) {
        Double d = null;
        try {
            if (o == null) {
                d = null;
            } else if (o instanceof Double) {
                d = (Double)o;
            } else {
                d = Double.valueOf((String)o);
            }
        } catch (ClassCastException cc) {
            d = null;
        } catch (NumberFormatException nf) {
            d = null;
        }
        return Option.apply(d);
     }
}
