/*
 * Represents the VCF filter tags that the program recognises, and converts between tag sets and
 * the semicolon-separated FILTER text. Parsing splits the text, keeps known names as enum values
 * and returns the unrecognised ones separately, sorted. Serializing joins the tag names and can
 * append extra free-text tags after them.
 */
package bd.nexus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This enum represents preprocessed VCF filter tags that have to be known by the program
 */
public enum VcfFilterTag {
    PASS,
    LowConfidence,
    Masked,
    PoorMoleculeSupport;
    //Here should be added only tags that is easier to represent using enum
    //instead of free text

    public static final String FILTER_TAG_DELIMITER = ";";

    public static String serialize(VcfFilterTag tag) {
        return tag.name();
    }

    /**
     * Throws IllegalArgumentException for unknown or differently cased names. deserializeRelaxed
     * returns empty instead.
     */
    public static VcfFilterTag deserialize(String s) {
        return VcfFilterTag.valueOf(s);
    }

    public static Optional<VcfFilterTag> deserializeRelaxed(String s) {
        try {
            return  Optional.of(VcfFilterTag.valueOf(s));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    //Keep serialized tags sorted!
    public static String serializeSet(Set<VcfFilterTag> tagSet) {
        // Output order follows the given set's iteration order. An EnumSet, such as the one
        // produced by deserializeSet, iterates in declaration order.
        return tagSet.stream().
                map(VcfFilterTag::serialize).
                collect(Collectors.joining(FILTER_TAG_DELIMITER));
    }

    /**
     * Extra tags are appended after the known ones in the collection's own order.
     */
    public static String serializeSetWithAddition(Set<VcfFilterTag> tagSet, Collection<String> addition) {
        String unsorted = serializeSet(tagSet);
        if (!addition.isEmpty())
            unsorted += FILTER_TAG_DELIMITER + String.join(FILTER_TAG_DELIMITER, addition);
        return unsorted;
    }

    public static class DeserializedVcfFilterTagsResult {
        private final Set<VcfFilterTag> acceptedTags;
        private final List<String> remainingTags;

        private DeserializedVcfFilterTagsResult(Set<VcfFilterTag> acceptedTags, List<String> remainingTags) {
            this.acceptedTags = acceptedTags;
            this.remainingTags = remainingTags;
        }

        public Set<VcfFilterTag> getAcceptedTags() {
            return acceptedTags;
        }

        public List<String> getRemainingTags() {
            return remainingTags;
        }
    }

    public static DeserializedVcfFilterTagsResult deserializeSet(String s) {
        // Empty text yields no tags at all. For example, "Masked;foo;PASS" gives accepted {PASS,
        // Masked} and remaining ["foo"].
        return s.isEmpty() ? deserializeSet(Collections.emptyList()) : deserializeSet(Arrays.asList(s.split(FILTER_TAG_DELIMITER)));
    }

    public static DeserializedVcfFilterTagsResult deserializeSet(Iterable<String> s) {
        EnumSet<VcfFilterTag> accepted = EnumSet.noneOf(VcfFilterTag.class);
        List<String> remainder = new ArrayList<>();
        for (String rawTag : s) {
            Optional<VcfFilterTag> validTagOpt = deserializeRelaxed(rawTag);
            if (validTagOpt.isPresent()) {
                accepted.add(validTagOpt.get());
            } else {
                remainder.add(rawTag);
            }
        }
        // Unknown tags are sorted by natural string order, so equal inputs in any order give the
        // same remainder.
        remainder.sort(String::compareTo);
        return new DeserializedVcfFilterTagsResult(accepted, remainder);
    }
}
