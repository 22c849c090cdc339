/*
 * Immutable holder for the genome tables parsed from one copy-number sample; the start and end
 * confidence tables can be read only inside this package.
 */
package bd.nexus.io.bionano.cn;

import bd.collections.genome.GenomeData;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.Value;

@Value
@Builder
public class ParsedBnCnSample {
    GenomeData segments;
    GenomeData events;
    @Getter(AccessLevel.PACKAGE)
    GenomeData startConfidences;
    @Getter(AccessLevel.PACKAGE)
    GenomeData endConfidences;
    GenomeData filterTags;
    GenomeData aohEvents;
}
