package bd.domainentities.core

import bd.collections.genome.GenomeData

/** Homologous recombination deficiency results: the percent genome LOH and the LST, LOH and TAI scores. */
class HRDData(val percentGLOH: Double, val lstData: HRDLstData, val lohData: HRDScoreData, val taiData: HRDScoreData)

/** One HRD score with its merged calls and the event parameters it was found with. */
class HRDScoreData(val mergedCalls: GenomeData, val score: Double, val minEventSize: Double, val maxGapSize: Double)

/** The LST score, which also has breakpoints and a minimum segment size. */
class HRDLstData(mergedCalls: GenomeData, score: Double, minEventSize: Double, maxGapSize: Double,
                 val minSegmentSize: Double, val breakpoints: GenomeData)
    extends HRDScoreData(mergedCalls, score, minEventSize, maxGapSize)
