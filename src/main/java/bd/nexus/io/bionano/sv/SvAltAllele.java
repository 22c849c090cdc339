/*
 * Parses a VCF breakend alt allele into the mate's canonical chromosome name, the mate's position,
 * and the directions of this end and its mate. Four whole-string patterns are tried in a fixed
 * order, and the first one that matches decides both directions. Text matching none of them
 * throws, so callers only ever receive fully populated values.
 */
package bd.nexus.io.bionano.sv;

import bd.domainentities.core.SimpleOrganismInfo;
import bd.nexus.io.sv.SvBreakEnd.Direction;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import legacy.bd.util.CompletionException;
import lombok.Data;

/**
 * The VCF format bizarrely provides an alt allele in the following format:
 * <ul>
 * <li>G[chr1:100[</li>
 * <li>[chr2:200[T</li>
 * </ul>
 */
@Data
final class SvAltAllele {
    /**
     * The bracket type and whether the base comes before or after it give the two directions; the
     * name pattern covers dots, underscores, letters and digits.
     */
    private static final Pattern LEFT_SIDE_LEFT_BRACKETS = Pattern.compile("\\[([._A-Za-z0-9]+):(\\d+)\\[[ACGTN]");
    /**
     * The base after the bracketed mate gives LEFT for this end, and the base before it gives
     * RIGHT; '[' marks the mate as LEFT and ']' marks it as RIGHT.
     */
    private static final Pattern RIGHT_SIDE_LEFT_BRACKETS = Pattern.compile("[ACGTN]\\[([._A-Za-z0-9]+):(\\d+)\\[");
    private static final Pattern LEFT_SIDE_RIGHT_BRACKETS = Pattern.compile("]([._A-Za-z0-9]+):(\\d+)][ACGTN]");
    private static final Pattern RIGHT_SIDE_RIGHT_BRACKETS = Pattern.compile("[ACGTN]]([._A-Za-z0-9]+):(\\d+)]");
    
    private final String fullText;
    private final String pairedChr;
    private final int pairedPos;
    private final Direction direction;
    private final Direction pairedDirection;
    
    public static SvAltAllele parse(String fullText) {
        
        // matches() needs the whole text to fit one pattern, so extra bases, lowercase bases or
        // trailing text make all four fail.
        final Matcher leftSideLeftBrackets = LEFT_SIDE_LEFT_BRACKETS.matcher(fullText);
        final Matcher rightSideLeftBrackets = RIGHT_SIDE_LEFT_BRACKETS.matcher(fullText);
        final Matcher leftSideRightBrackets = LEFT_SIDE_RIGHT_BRACKETS.matcher(fullText);
        final Matcher rightSideRightBrackets = RIGHT_SIDE_RIGHT_BRACKETS.matcher(fullText);
        
        final Matcher matcher;
        final Direction direction;
        final Direction pairedDirection;
        
        // Example: "[chr2:200[T" matches here, so both this end and its mate are LEFT.
        if (leftSideLeftBrackets.matches()) {
            matcher = leftSideLeftBrackets;
            direction = Direction.LEFT;
            pairedDirection = Direction.LEFT;
        } else if (rightSideLeftBrackets.matches()) {
            matcher = rightSideLeftBrackets;
            direction = Direction.RIGHT;
            pairedDirection = Direction.LEFT;
        } else if (leftSideRightBrackets.matches()) {
            matcher = leftSideRightBrackets;
            direction = Direction.LEFT;
            pairedDirection = Direction.RIGHT;
        } else if (rightSideRightBrackets.matches()) {
            matcher = rightSideRightBrackets;
            direction = Direction.RIGHT;
            pairedDirection = Direction.RIGHT;
        } else {
            throw new CompletionException("Unrecognized alt allele format: " + fullText);
        }
        
        final String pairedChr = matcher.group(1);
        // The mate's chromosome is stored in canonical form, while fullText keeps the allele as
        // written.
        final String pairedCanonicalChr = SimpleOrganismInfo.getCanonicalChromName(pairedChr);
        // Group 2 holds digits only, but a value beyond int range still makes parseInt throw
        // NumberFormatException.
        final int pairedPos = Integer.parseInt(matcher.group(2));
        return new SvAltAllele(fullText, pairedCanonicalChr, pairedPos, direction, pairedDirection);
    }
}
