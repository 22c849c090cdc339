package bd.nexus.io.gtc;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Logger;

public class GtcToVcfLineMerger {

    private int posMatches = 0;

    private int mergedDuplicate = 0;

    private int mergedSnv = 0;

    private int unmergedNonDiploid = 0;

    private int unmergedMultiAlt = 0;

    private int unmergedDuplicate = 0;

    private int unmergedHetSnv = 0;


    /**
     * Mutates the input allLines list.  Consecutive lines with the same position are merged,
     * and the merged results are compacted to the front of the list.
     *
     * @return the sublist of allLines holding the merged lines.
     */
    List<GtcVcfLine> mergeAll(List<GtcVcfLine> allLines) {
        // Zero or one line needs no merging; the list is returned as is, unmodified.
        if (allLines.size() <= 1) {
            return allLines;
        }
        // we know that we have at least 2 lines
        List<GtcVcfLine> samePosLines = new ArrayList<>();
        samePosLines.add(allLines.get(0));
        int writeIndex = 0;
        // Only consecutive lines are grouped, so the input must already be sorted by position for
        // all same-position lines to merge.
        for (int readIndex = 1; readIndex < allLines.size(); readIndex++) {
            GtcVcfLine currentLine = allLines.get(readIndex);
            if (currentLine.posEqual(samePosLines.get(0))) {
                samePosLines.add(currentLine);
            } else {
                // A group never grows after merging, so writeIndex never passes readIndex and the
                // writes never overwrite an unread line.
                List<GtcVcfLine> posMergeResults = mergeSamePosLines(samePosLines);
                for (GtcVcfLine posMergeResult : posMergeResults) {
                    allLines.set(writeIndex, posMergeResult);
                    writeIndex++;
                }
                samePosLines.clear();
                samePosLines.add(currentLine);
            }
        }
        { // flush the last group of same-position lines
            List<GtcVcfLine> posMergeResults = mergeSamePosLines(samePosLines);
            for (GtcVcfLine posMergeResult : posMergeResults) {
                allLines.set(writeIndex, posMergeResult);
                writeIndex++;
            }
        }
        // writeIndex holds the number of lines left after merging
        return allLines.subList(0, writeIndex);
    }

    /**
     * Mutates and merge sameposlines. Returns the modified sameposlines.
     *
     * @param samePosLines one or more lines sharing the same position.
     */
    List<GtcVcfLine> mergeSamePosLines(List<GtcVcfLine> samePosLines) {
        // Counts every line beyond the first in a group, e.g. a group of 3 adds 2.
        posMatches += samePosLines.size() - 1;
        // Duplicates are folded first so that two identical records count as one line when the SNV
        // pair check runs.
        mergeDuplicates(samePosLines);
        mergeSnvs(samePosLines);
        return samePosLines;
    }

    /**
     * Logs a small summary of the number of merges done by mergeAll.
     */
    void logReport(Logger logger) {
        List<String> msgLines = new ArrayList<>();
        msgLines.add("GtcToVcf merged report:");
        msgLines.add("posMatches=" + posMatches);
        msgLines.add("dupl=" + mergedDuplicate);
        msgLines.add("mergedSnv=" + mergedSnv);
        msgLines.add("inconsistentDupl=" + unmergedDuplicate);
        msgLines.add("nonDiploid=" + unmergedNonDiploid);
        msgLines.add("multiAlt=" + unmergedMultiAlt);
        msgLines.add("hetSnv=" + unmergedHetSnv);
        logger.info(String.join(" ", msgLines));
    }

    /**
     * Mutates the samePosLines argument.  Might remove some lines, and adds allele depth/ids info
     * onto the first of merged line.
     */
    private void mergeDuplicates(List<GtcVcfLine> samePosLines) {
        if (samePosLines.size() >= 2) {
            ListIterator<GtcVcfLine> iterator = samePosLines.listIterator();
            GtcVcfLine prev = iterator.next();
            while (iterator.hasNext()) {
                GtcVcfLine current = iterator.next();
                // Same alleles but a different genotype are left as separate lines and counted as
                // inconsistent.
                if (prev.alleleBasesEquals(current)) {
                    if (prev.genotypeEquals(current)) {
                        mergeSingleDuplicate(prev, current);
                        mergedDuplicate++;
                        iterator.remove();
                        // keep merging later duplicates into the line that stays in the list
                        continue;
                    } else {
                        unmergedDuplicate++;
                    }
                }
                prev = current;
            }
        }
    }

    private void mergeSingleDuplicate(GtcVcfLine target, GtcVcfLine duplicate) {
        target.addAlleleDepths(duplicate);
        target.addIds(duplicate.getIds());
    }

    /**
     * Mutate samePosLines to merge them possibly deleting the second element in the process.
     *
     * @param samePosLines lines sharing one position.  If it contains 2 elements,
     *                     may try to merge.
     */
    private void mergeSnvs(List<GtcVcfLine> samePosLines) {
        // Groups of three or more are never SNV-merged, even if every line is homozygous alt.
        if (samePosLines.size() > 2) {
            unmergedNonDiploid++;
        }
        else if (samePosLines.size() == 2) { // try to merge snv
            GtcVcfLine prev = samePosLines.get(0);
            GtcVcfLine current = samePosLines.get(1);
            if (!prev.isSingleAlt() || !current.isSingleAlt()) { // Log counter for easier debugging
                unmergedMultiAlt++;
            } else {
                if (!prev.isHomozygousAlt() || !current.isHomozygousAlt()) {
                    unmergedHetSnv++;
                } else {
                    // do actual snv merging if both lines are single-alt and homozygous alt.
                    mergeSnvPair(prev, current);
                    mergedSnv++;
                    // The second line is dropped only after its alleles and ids have been copied
                    // into the first.
                    samePosLines.remove(1);
                }
            }
        }
    }

    /**
     * Assumes both lines were already checked to be mergeable.
     *
     * @param target  The alleles in this will be extended, with the ids of toMerge added
     * @param toMerge Same position line with target.
     */
    private void mergeSnvPair(GtcVcfLine target, GtcVcfLine toMerge) {
        target.mergeAlleles(toMerge);
        // After merging the two single-alt lines, the target carries two alts, so genotype 1/2
        // records one of each.
        target.setGenotype(1, 2);
        target.addIds(toMerge.getIds());
    }

}
