package bd.nexus.io.idat;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ParsedIdat {
    long version;
    int fieldCount;
    /**
     * Number of entries expected in the probe arrays below.
     */
    int probeCount;

    /**
     * An array containing the "Illumina address ID" for each datum.
     */
    int[] probeAddressIds;

    /**
     * Probe light intensity values.
     */
    short[] probeMeans;

    String chipBarcode;
    String chipType;
    String chipCell;
}
