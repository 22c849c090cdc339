/*
 * Stores any non-null INFO value as its toString text, so numbers and other objects become
 * strings; null gives an empty Option.
 */
package bd.nexus.io.vcf.custom;

import scala.Option;

public class VcfCustomStringInfoParser extends VcfCustomInfoParser<String> {
    public VcfCustomStringInfoParser(InfoFieldParameter infoParam) {
        super(infoParam);
    }

    @Override
    protected Option<String> readSingleValue(Object o) {
        if (o != null) {
            return Option.apply(o.toString());
        }
        return Option.apply(null);
    }
}
