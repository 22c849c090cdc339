/*
 * Builds one tree of OgmLabelCounter per chromosome, in the order of the given array, from
 * genotype positions read by ObcFileReader. The file's chromosomes are checked against the array
 * before any tree is built. A chromosome with no entries still gets an empty tree, so list indexes
 * stay aligned with chromosome indexes.
 */
package bd.nexus.operations.bam.baf;

import bd.nexus.io.obc.ObcFileReader;
import bd.nexus.io.obc.ObcGtCen;
import bd.nexus.io.obc.ObcGtCenByChrom;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.util.CompletionException;

class BafFromOgmLabelCounters {

    ArrayList<TreeMap<Integer, OgmLabelCounter>> readAll(
            OgmBafCalcParams bafCalcParams,
            ChromosomeInfo [] chromosomes,
            BufferedReader in) throws IOException {

        ArrayList<TreeMap<Integer, OgmLabelCounter>> allLabelCounters =
                new ArrayList<>(chromosomes.length);
        ObcGtCenByChrom gtCenByChrom = new ObcFileReader().read(in);
        gtCenByChrom.ensureMatchingChromosomes(chromosomes);

        for (ChromosomeInfo chromosome : chromosomes) {
            String chromName = chromosome.name;
            List<ObcGtCen> chromGtCen = gtCenByChrom.getOrEmpty(chromName);
            TreeMap<Integer, OgmLabelCounter> labelCounterTree = new TreeMap<>();
            // Added before filling, so the list index equals the chromosome index even when the
            // tree stays empty.
            allLabelCounters.add(labelCounterTree);

            for (int gtIndex = 0; gtIndex < chromGtCen.size(); gtIndex++) {
                ObcGtCen gtCen = chromGtCen.get(gtIndex);
                int gtPos = gtCen.getGtPos();
                // Orientation alternates by index within the chromosome: even indexes keep the
                // BAF, odd ones use 1 minus the BAF.
                boolean isOneMinusBaf = gtIndex % 2 == 1;
                // put returns the earlier counter when a position repeats, and that aborts the
                // read with CompletionException.
                if (labelCounterTree.put(gtPos, new OgmLabelCounter(bafCalcParams, gtCen, isOneMinusBaf))
                        != null) {
                    String msg = "Expected OGM BAF GT positions to be unique (" +
                            chromName + ":" + gtPos + ")";
                    throw new CompletionException(msg);
                }
            }
        }

        return allLabelCounters;
    }
}
