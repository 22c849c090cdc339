/*
 * Immutable triple of ref, het and alt BAF values, holding either cluster centers or their
 * differences; ZERO applies no correction.
 */
package bd.nexus.operations.bam.baf;

import lombok.Value;

@Value
class OgmBafClusters {
    static final OgmBafClusters ZERO = new OgmBafClusters(0, 0, 0);

    OgmBafClusters subtract(final OgmBafClusters other) {
        // Component-wise difference, this minus other.
        return new OgmBafClusters(ref - other.ref, het - other.het, alt - other.alt);
    }

    private final double ref;
    private final double het;
    private final double alt;
}
