/*
 * Reduces one raw INFO attribute value to a single Character for the generic custom-field parser,
 * which stores each defined result as a custom annotation.
 */
package bd.nexus.io.vcf.custom;

import scala.Option;

/* Reads the first character of the value */
public class VcfCustomCharInfoParser extends VcfCustomInfoParser<Character> {
    public VcfCustomCharInfoParser(InfoFieldParameter infoParam) {
        super(infoParam);
    }

    @Override
    protected Option<Character> readSingleValue(Object o) {
        Character rv;
        try {
            if (o == null) {
                rv = null;
            } else if (o instanceof Character) {
                rv = (Character)o;
            } else {
                // Only the first character of a String is kept, so "AB" gives 'A'; any other type
                // throws ClassCastException here and yields an empty Option.
                String str = (String) o;
                if (str.isEmpty()) {
                    rv = null;
                } else {
                    rv = str.charAt(0);
                }
            }
        } catch (ClassCastException cc) {
            rv = null;
        }
        return Option.apply(rv);
    }
}
