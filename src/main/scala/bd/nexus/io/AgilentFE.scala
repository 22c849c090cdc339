/*
 * Turns Agilent Feature Extractor exports into tables of chromosome, start, end and value, plus a
 * B-allele fraction column when SNP reference counts are supplied. read skips to the "FEATURES"
 * line and builds the header from it and the type line just before it. getProbeMapping can build a
 * probe-id-to-region map, which toStandard uses instead of parsing each row's location. toStandard
 * drops rows without a valid region, converts log10 ratios to log2 and returns a Counter that
 * counts rows passing the region checks.
 */
package bd.nexus.io

import java.io.BufferedReader

import bd.collections.genome.ChromRegion
import bd.collections.primitive._
import bd.collections.tbl.{Header, Tuple, TblIterator}
import bd.collections.tbl.io.TabbedTblIO
import bd.common.util.Counter
import bd.dbentities.io.UserInputException
import legacy.bd.cgh.model.{Gender, OrganismInfo}

/**
 * Functions for preprocessing Agilent Feature Extractor data files,
 *   producing [[bd.collections.tbl.TblIterator]]s in the "standard" format.
 */
object AgilentFE extends LocationHeader
{
    /** Agilent FE ratios are log10.  Multiply by this constant to convert to log2 */
    val log10_to_Log2 = Math.log(10) / Math.log(2)

    // ---------- Agilent FE feature names ----------

    val LOG_RATIO = "LogRatio"
    val LOCATION = "SystematicName"
    val PROBE_ID = "ProbeName"
    val SNP_CONTROL = "-15000"
    val CONTROL_TYPE = "ControlType"

    val valueHeader = ("value", new FloatFormat())
    val baf = "baf"
    val bafHeader = (baf, new FloatFormat())

    val PM_NAME = "Name"
    val PM_ID = "ID"

    def toStandard(organism:OrganismInfo,
            iter:TblIterator,
            flipRedGreen:Boolean,
            keep:Tuple=>Boolean,
            referenceBAlleleCounts:Map[String,Int],
            mapper:Option[Map[String,ChromRegion]],
            gender:Option[Gender]):(TblIterator,Counter) =
    {
        val hasSnps = !referenceBAlleleCounts.isEmpty
        // Negating the factor swaps the two channels: a log10 ratio of 0.3 becomes about 1.0 in
        // log2, or about -1.0 when flipped.
        val scale = if (flipRedGreen) -log10_to_Log2 else log10_to_Log2

        val logRatioCol = iter.header.names.indexOf(LOG_RATIO)
        val positionCol = iter.header.names.indexOf(LOCATION)
        val probeIdCol = iter.header.names.indexOf(PROBE_ID)
        val controlTypeCol = iter.header.names.indexOf(CONTROL_TYPE)
        // When no gender is given, sex chromosomes are treated as they would be for a female.
        val isMale = if (gender.isDefined) Gender.Male==gender.get else {false}

        val header = if (hasSnps) locationHeader :+ valueHeader :+ bafHeader else locationHeader :+ valueHeader

        val counter = new Counter(0)
        def isSexChromosome(chrom:String):Boolean = chrom.toLowerCase() match {
            case "x" | "y" | "chrx" | "chry" => true
            case _ => false
        }
        def calculateAEstimate(chrom:String, bEstimate:Double):Double = {
            // Assumes a total copy number of 1 on X and Y for males and 2 elsewhere, so the A
            // estimate is that total minus the B estimate.
            if (isMale && isSexChromosome(chrom)) {1-bEstimate} else {2-bEstimate}
        }

        // Region of a row: looked up by probe id when a mapper is given, else parsed from the location column
        def createChromRegion(row:Tuple):Option[ChromRegion] = {
            if (mapper.isDefined) {
                val id = row.s(probeIdCol)
                if (id==null || id.isEmpty) {None} else {mapper.get.get(id)}
            } else {
                ChromRegion.parse(row.s(positionCol))
            }
        }

        // In this comprehension the counter is bumped after the chromosome check but before keep,
        // so rows rejected by keep are still counted.
        val resultIter = iter.flatMapTable(header, row => { for (
            r <- createChromRegion(row);
            if organism.isValidChromosomeName(r.chrom);
            value = {
                counter.inc()
                scale * row.f(logRatioCol)
            };
            if keep(row);
            t = {
                if (hasSnps) {
                    val isSNPControl = SNP_CONTROL == row.s(controlTypeCol)
                    val bref = referenceBAlleleCounts.get(row.s(probeIdCol))
                    // SNP control rows with a nonzero reference count yield only a BAF, and
                    // ordinary probes without a reference count yield only a value. Any other
                    // combination is dropped.
                    if (isSNPControl && bref.isDefined && bref.get!=0) {
                        // Example: value 0.5 and reference count 2 give B of about 2.83; on a
                        // female autosome A = max(0, 2 - 2.83) = 0, so BAF is 1.0.
                        val bEstimate = scala.math.pow(2, value) * bref.get
                        val aEstimate = scala.math.max(0.0, calculateAEstimate(r.chrom, bEstimate))
                        val baf = bEstimate / (aEstimate + bEstimate)
                        Some(Tuple(r.chrom, r.start, r.end, Float.NaN, baf))
                    } else if (!isSNPControl && bref.isEmpty) {
                        Some(Tuple(r.chrom, r.start, r.end, value, Float.NaN))
                    } else {
                        None    //skipping SNPs without a usable reference count
                    }
                } else {
                    Some(Tuple(r.chrom, r.start, r.end, value))
                }
            };
            if t.isDefined)
            yield(t.get)
        })

        (resultIter,counter)
    }
    
    /** Reads an Agilent Feature Extractor file into a [[TblIterator]], starting at the
     *  "FEATURES" header line.  Column types are read from the line before it. */
    def read(in:BufferedReader):TblIterator = {

        //Finds the header line.  Stores the line before it
        var previous:String = null
        var line = in.readLine()
        // Stops at the first line that begins with "FEATURES" followed by a tab, with previous
        // holding the line above it.
        while (line!=null && !line.startsWith("FEATURES\t")) {
            previous = line
            line = in.readLine()
        }
        if (line==null) {
            throw new UserInputException("Not a Feature Extractor output file")
        } else {
            TabbedTblIO.read(header(line, previous), in)
        }
    }

    /** Reads a tabbed file mapping probe IDs to region names */
    def getProbeMapping(mapperIn:BufferedReader, organismInfo:OrganismInfo):Map[String,ChromRegion] = {
        val headerLine = mapperIn.readLine()
        // An empty type string yields a single StringFormat, and zipAll pads the remaining columns
        // with strings, so every mapping column is read as text.
        val tableIter = TabbedTblIO.read(header(headerLine, ""), mapperIn)
        val nameCol = tableIter.header.names.indexOf(PM_NAME)
        val idCol = tableIter.header.names.indexOf(PM_ID)
        val pairIterator = for (
            row <- tableIter.iter;
            reg <- ChromRegion.parse(row.s(nameCol));
            if organismInfo.isValidChromosomeName(reg.chrom);
            id = row.s(idCol);
            if (id != null && id.length > 0)
            )
            yield (id, reg)
        // If an id appears more than once, the last row's region is kept.
        pairIterator.toMap
    }

    private def toType(str:String):TypeFormat = {
        if (str=="integer") new IntFormat()
        else if (str=="float") new FloatFormat()
        else if (str=="boolean") new BooleanFormat()
        else new StringFormat()
    }

    private def header(nameStr:String, typeStr:String):Header = {
        val names = nameStr.split('\t')
        val types = typeStr.split('\t').map(toType)
        // zipAll pads the shorter side: with three names and two types, the third column becomes a
        // string, and extra types get an empty name.
        Header(names.zipAll(types, "", new StringFormat()):_*)
    }

}
