package bd.nexus.tool

import bd.collections.primitive.PrimitiveBuffer
import java.io.File
import bd.nexus.io.affycel.CDFData
import bd.nexus.io.affycel.CelData
import bd.collections.primitive.FloatFormat
import bd.collections.primitive.StringFormat
import bd.collections.tbl.Tbl
import bd.collections.tbl.Header
import bd.dbentities.big.StructuredIO

/**
 * Creates a random sample of probe values from a set of CEL files.
 * The output contains a subset of the SNPs and is represented as a TBL
 * and is serialized to file.
 */
object CelSampler {

  def main(args: Array[String]): Unit = {
    
    val cdfFile = new File("/home/user/BD/Data/affy/supportFiles/GenomeWideSNP_6.cdf")
        
    // Load the CDF file.
    val cdf = new CDFData(cdfFile)

    // Randomly sample some of the snps.  We need to know which columns to draw from the
    // CEL files. So we enumerate all indices, filter to include only SNPs and then
    // draw randomly from those indices.    
    val sampledSnpInds =
      // Only indices that the CDF reports as SNPs take part in the draw.
      bd.prob.Sampling.reservoirSample(1000, (0 until cdf.perfectMatchProbesA.size()).filter(cdf.isSnp(_))).toIndexedSeq
    
    val samplesDir = new File("/home/user/BD/Data/affy/hapmap/affymetrix_public_data/cel/GenomeWideSNP_6/hapmap")
    
    /**
     * Build a header so we can generate our output TBL.
     * 
     */
    val headerEntries = collection.mutable.ArrayBuffer[(String, Any)]()
    val columns = collection.mutable.ArrayBuffer[IndexedSeq[Any]]()
    
    /**
     * Form a header entry from an enumeration of the probe names.
     * The column type is string.
     */
    headerEntries += Tuple2("Probe", new StringFormat())
    columns += extractSnpNames(cdf, sampledSnpInds)

    var count = 0
    // listFiles returns files in no set order, so the sample columns may appear in a different
    // order between runs.
    samplesDir.listFiles().filter(_.getName().toLowerCase().endsWith(".cel")).foreach(f => {

      val cel = new CelData(f)

      // The header entry and its column are added together, so header position i always describes
      // column i.
      headerEntries += Tuple2(f.getName(), new FloatFormat)
      columns += extractSnpEntries(cel, cdf, sampledSnpInds)
      
      count += 1
      System.err.println(s"${count} completed")
    })
    
    val tbl = Tbl.createFromCols(Header.create(headerEntries), columns.toIndexedSeq)
    StructuredIO.write(new File("/home/user/tmp/sampled_hap_map.str"), tbl)

  }

  /**
   * Extract the probe set names (SNP names) from the indicated indices.
   *
   */
  private def extractSnpNames(cdf: CDFData, snps: IndexedSeq[Int]): IndexedSeq[String] = {
    val result = PrimitiveBuffer.create[String](snps.size)
    snps.foreach(i => {
      // Each SNP gives two rows, A then B, and extractSnpEntries adds values in that same order so
      // the rows line up. 1000 sampled SNPs give 2000 rows.
      result += cdf.probeSetNames.get(i) + "_A"
      result += cdf.probeSetNames.get(i) + "_B"
    })
    
    result.extract()
  }
  
  /**
   * Extract the SNP entries from the CEL file.
   * There will be two entries for each SNP, the A and the B values.
   *
   */
  private def extractSnpEntries(cel: CelData, cdf: CDFData, snps: IndexedSeq[Int]): IndexedSeq[Float] = {
    val result = PrimitiveBuffer.create[Float](snps.size)
    snps.foreach(i => {
      // Only the first perfect-match probe of each allele is read.
      result += cel.probes(cdf.perfectMatchProbesA.get(i)(0))
      result += cel.probes(cdf.perfectMatchProbesB.get(i)(0))
    })
    result.extract()
  }

}
