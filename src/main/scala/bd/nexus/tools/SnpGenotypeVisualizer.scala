/*
 * Reads per-SNP pairs of sample intensities (a, b) from a binary file and maps each pair to a
 * contrast score in [-1, 1] with a scaled asinh, for non-negative a and b. It then fits three
 * one-dimensional Gaussian classes to the sorted scores by cutting them at two indices. processAll
 * fits every row and writes the cut indices, means and variances to a binary file, while showChart
 * fits and plots one row at a time and steps between rows with keys. Estimator alternates two
 * steps until the log-likelihood stops rising: EMHelper and Quadratic place the cuts where
 * neighbouring Gaussians cross, and GenotypeDistribution with a pseudo-count variance prior
 * re-estimates the classes.
 */
package bd.nexus.tools

import java.awt.Dimension
import java.awt.event.KeyEvent
import java.awt.event.KeyListener
import java.io.File

import bd.collections.primitive.PrimitiveBuffer
import bd.common.io.IOUtil
import bd.common.io.SeekableDataInputStream

import org.apache.commons.math.linear.Array2DRowRealMatrix
import org.apache.commons.math.linear.ArrayRealVector
import org.apache.commons.math.linear.LUDecompositionImpl
import org.apache.commons.math.linear.RealMatrix
import org.apache.commons.math.linear.RealVector

import org.jfree.chart.ChartFactory
import org.jfree.chart.ChartPanel
import org.jfree.chart.plot.PlotOrientation
import org.jfree.chart.renderer.xy.SamplingXYLineRenderer
import org.jfree.data.xy.AbstractXYDataset

import javax.swing.BoxLayout
import javax.swing.JFrame
import javax.swing.JPanel

object SnpGenotypeVisualizer {
  def main(args: Array[String]): Unit = {
    new SnpGenotypeVisual(new File("/home/user/tmp/alleles.dat")).processAll
  }
}

class SnpGenotypeVisual ( dataFile : File ) {
  val data = new SnpGenotypeData(dataFile)
  val plotdata = new PlotData
  /**
   * Holds the sorted scores as x with a constant y of -1, so the lower chart shows them as a strip
   * of points under the fitted curves.
   */
  val transformedData = new PlotData

  /**
   * Computed in Double; asinh(2) ≈ 1.4436.
   */
  def asinh(x : Float) = math.log(x + math.sqrt(x*x + 1))

  private val k = 2
  val asinhk = asinh(k)
  /**
   * Dividing by asinh(k) fixes the end points, so trans(-1) = -1, trans(0) = 0 and trans(1) = 1,
   * while k = 2 stretches values near zero; trans(0.5) = asinh(1)/asinh(2) ≈ 0.8814/1.4436 ≈ 0.61.
   */
  def trans ( c : Float ) = asinh(c*k) / asinhk
  
  /**
   * Example: a = 300, b = 100 gives (200/400) = 0.5, then ≈ 0.61; a + b == 0 gives NaN.
   */
  def score ( a : Float, b : Float ) : Float = trans((a - b)/(a + b)).toFloat
  
  /**
   * Pairs entries by index, so the result has the shorter input's length.
   */
  def scores ( as : IndexedSeq[Float], bs : IndexedSeq[Float] ) = as.zip(bs) map ((p) => score(p._1, p._2))

  def processAll : Unit = {
    val start = System.currentTimeMillis
    val outFile = new File("/home/user/tmp/scala.est")
    // Output layout: int sample count, int row count, then per row two int cut indices followed by
    // mean and variance doubles interleaved per class, 56 bytes per row.
    val out = IOUtil.openDataOutput(outFile)
    out.writeInt(data.samples)
    out.writeInt(data.rows)

    
    for ( i <- 0 until data.rows ) {
      val snpdata = data.readRow(i)
      val snp1D = scores(snpdata._1, snpdata._2)
      // Sorted ascending because the estimator's cut points are indices into sorted data.
      val sortedSnp1D = {
	    val si = (0 until snp1D.length).sortBy((i) => snp1D(i))
	    si map ((j) => snp1D(j))
	  }
      
      val estimate = (new Estimator).alternateMaximumLikelihood(sortedSnp1D)
      out.writeInt(estimate.low)
      out.writeInt(estimate.high)
      for ( j <- 0 until 3 ) {
        out.writeDouble(estimate.means(j))
        out.writeDouble(estimate.vars(j))
      }
      
      // Every 1000 rows prints rows done, minutes elapsed and the projected total minutes for all
      // rows.
      if ( i % 1000 == 0 ) {
        val elapsed = (System.currentTimeMillis - start)/1000.0/60.0
        System.err.println((i+1) + "\t" + elapsed + "\t" + (data.rows * elapsed / (i+1)))
      }

    }
    out.close
  }

  /**
   * Top chart plots raw a against b coloured by class; bottom chart plots the scores plus, as a
   * second dataset drawn with a line renderer, the three fitted normal densities.
   */
  def showChart : Unit = {
    val chart = 
      ChartFactory.createScatterPlot(
        "Scatter Plot Demo", "X", "Y", 
        plotdata,  PlotOrientation.VERTICAL, false, false, false)

    val chartPanel = new ChartPanel(chart)
    chartPanel.setPreferredSize(new Dimension(500, 500))
    
    
    val transformedChart = 
      ChartFactory.createScatterPlot(
        "Transformed", "X", "Y", 
        transformedData, PlotOrientation.VERTICAL, false, false, false)
    
    val distributionsData = new DistributionsData()
    // Placeholder curves at the prior means with variance 0.0225; the key listener replaces them
    // when it is built.
    distributionsData.setDistributions((Array[Double](-0.65,0.0,0.65)), (Array[Double](0.0225, 0.0225, 0.0225)))

    
    transformedChart.getXYPlot.setDataset(1,distributionsData)
    transformedChart.getXYPlot.setRenderer(1,new SamplingXYLineRenderer)
    
    val transPanel = new ChartPanel(transformedChart)
    transPanel.setPreferredSize(new Dimension(500, 150))
    
    val fullPanel = new JPanel
    fullPanel.setLayout(new BoxLayout(fullPanel, BoxLayout.Y_AXIS))
    fullPanel.add(chartPanel)
    fullPanel.add(transPanel)
    
    val frame = new JFrame
    frame.setContentPane(fullPanel)
    
    val keyListener = new KeyListener { 
      private var current = 0
      // Runs while the listener is constructed, so row 0 is fitted and plotted before the frame is
      // shown; current is already initialised because it is declared first.
      updateCurrent(0)

      private def updateCurrent ( x : Int ) : Unit = {
        current = x
        val snpdata = data.readRow(current)
        // One sort permutation reorders a, b and the scores together, so a sorted position means
        // the same sample in every series.
        val (snp1D, sortedSnpData, sortedSnp1D) = {
          val snp1D = scores(snpdata._1, snpdata._2)
          val si = (0 until snp1D.length).sortBy((i) => snp1D(i))
          (snp1D, ((si map ((i) => snpdata._1(i)), si map ((i) => snpdata._2(i)))), si map ((i) => snp1D(i)))
        }
        
        val estimate = (new Estimator).alternateMaximumLikelihood(sortedSnp1D)
        val (low, high) = (estimate.low, estimate.high)
        System.err.println("low = " + low)
        System.err.println("high = " + high)
        // Labels sorted positions by the fitted cuts: with 100 points, low = 30 and high = 70 give
        // 30 points of class 0, 40 of class 1 and 30 of class 2.
        val partition = (0 until snp1D.length).toIndexedSeq.map({(x : Int) => if ( x < low ) 0 else if ( x < high ) 1 else 2})        
        plotdata.set(sortedSnpData._1, sortedSnpData._2, partition)
        transformedData.set(sortedSnp1D, sortedSnp1D.map((_) => -1.0f), partition)
        // Axis ranges are reset on each update so rows are drawn on the same scale.
        transformedChart.getXYPlot.getDomainAxis.setRange(-1,1)
        chart.getXYPlot.getDomainAxis.setRange(0.0, 10000.0)
        chart.getXYPlot.getRangeAxis.setRange(0.0, 10000.0)
        distributionsData.setDistributions(estimate.means.toArray, estimate.vars.toArray)
        
        // The title shows the zero-based row index.
        frame.setTitle("" + current + " of " + data.rows)
      }

      override def keyTyped(p1: KeyEvent): Unit = {}
      
      override def keyReleased(p1: KeyEvent): Unit = {}
      
      // 'j' moves one row forward and 'k' one back, clamped to [0, rows - 1]; every key is logged
      // but others change nothing. The listener sits on the frame, so it only hears keys while the
      // frame has focus.
      override def keyPressed(p1: KeyEvent): Unit = {
        val increment = p1.getKeyChar match { case 'j' => 1; case 'k' => -1; case _ => 0 }
        System.err.println("" + p1.getKeyChar + " pressed")
        if ( increment != 0 ) {
          var candidate = current + increment
          if ( candidate >= data.rows ) candidate = data.rows - 1
          if ( candidate < 0 ) candidate = 0
          updateCurrent(candidate)
        }
      }
    }

    frame.addKeyListener(keyListener)
    
    
    frame.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE)
    frame.pack()
    frame.setVisible(true)
    
  }
  
}

/**
 * low and high are cut indices into the sorted data; means and vars are indexed by class 0, 1, 2.
 */
case class Estimate(logLikelihood : Double, low : Int, high : Int, means : IndexedSeq[Double], vars : IndexedSeq[Double])

/**
 * One series per (mean, variance) pair, each a normal density sampled at the same 200 x values.
 */
class DistributionsData extends AbstractXYDataset {
  var curves : IndexedSeq[IndexedSeq[Double]] = IndexedSeq.empty
  
  def setDistributions ( means : Array[Double], vars : Array[Double] ) : Unit = {
    curves = (means.toIndexedSeq.zip(vars)) map ((p) => curve(p._1, p._2))
    fireDatasetChanged
  }

  /**
   * Normal density; for m = 0 and v = 0.0225 the peak is 1/sqrt(2π·0.0225) ≈ 2.66.
   */
  private def curve ( m : Double, v : Double ) = {
    val prefix = 1/math.sqrt(2 * math.Pi * v)
    domainValues map ((x) => (prefix * math.exp(-(x-m)*(x-m)/(2*v))))
  }

  /**
   * x runs from -1.00 to 0.99 in steps of 0.01, 200 points.
   */
  private val domainValues = (-100 until 100) map (_/100.0)
  
  override def getY(p1: Int, p2: Int): Number = curves(p1)(p2)
  
  override def getX(p1: Int, p2: Int): Number = domainValues(p2)
  
  override def getSeriesKey(p1: Int): Comparable[_] = String.valueOf(p1)
  
  override def getSeriesCount(): Int = curves.size
  
  override def getItemCount(p1: Int): Int = domainValues.size
}

/**
 * The constructor reads the two header ints, so rows and samples are fixed once built; every
 * readRow seeks the one shared stream.
 */
class SnpGenotypeData ( dataFile : File ) {
  val in = new SeekableDataInputStream(dataFile)
  
  val samples = in.readInt
  
  /**
   * File layout is an int sample count and an int row count, then one row per SNP of samples (a, b)
   * float pairs, 8 bytes each, as CelReferenceCreatorCore writes its allele values file.
   */
  val rows = in.readInt
  
  /**
   * 8-byte header plus 8 bytes per sample per row; the 8L keeps the product in Long. Example: 1000
   * samples, row 3 → 8 + 24000 = 24008.
   */
  def pos ( ind : Int ) = 8 + 8L*samples*ind
  
  /**
   * Each sample is an interleaved (a, b) float pair, so a and b are filled in lockstep.
   */
  def readRow ( ind : Int ) : (IndexedSeq[Float], IndexedSeq[Float]) = {
    in.moveTo(pos(ind))
    
    val as = PrimitiveBuffer.create[Float](samples)
    val bs = PrimitiveBuffer.create[Float](samples)
    for ( _ <- 0 until samples ) {
      as += in.readFloat
      bs += in.readFloat
    }
    return (as.extract, bs.extract)
  }
}

/**
 * One series per distinct group label in ascending label order; labels with no points get no
 * series, so series index need not equal the label.
 */
class PlotData extends AbstractXYDataset {
  /**
   * Starts as a single point at (0, 0) until set is called.
   */
  private var x : IndexedSeq[IndexedSeq[Float]] = IndexedSeq(IndexedSeq(0.0f))
  private var y : IndexedSeq[IndexedSeq[Float]] = IndexedSeq(IndexedSeq(0.0f))
  
  def set ( xs : IndexedSeq[Float], ys : IndexedSeq[Float], group : IndexedSeq[Int]) : Unit = {
    
    val groupInds = (0 until group.length).groupBy((i : Int) => group(i))
    val keys = groupInds.keys.toIndexedSeq.sorted
    
    x = keys map ((k) => groupInds(k) map (xs(_)))
    y = keys map ((k) => groupInds(k) map (ys(_)))
    fireDatasetChanged()
  }
  
  override def getSeriesCount(): Int = x.length
  
  override def getX(p1: Int, p2: Int): Number = x(p1)(p2)
  
  override def getY(p1: Int, p2: Int): Number = y(p1)(p2)
  
  override def getItemCount(p1: Int): Int = x(p1).size
  
  override def getSeriesKey(p1: Int): Comparable[_] = "Whatever"
}

/**
 * Prefix sums over the sorted data give each class's count, sum and sum of squares for any pair of
 * cuts in constant time.
 */
class EMHelper ( gtDist : GenotypeDistribution, val sortedData : IndexedSeq[Float] ) {
  /**
   * cumsum(i) is the sum of the first i values, so its length is n + 1 and cumsum(0) = 0.
   */
  val cumsum = sortedData.scanLeft(0.0)(_ + _)
  val ssCumsum = sortedData.scanLeft(0.0)((x,f) => x + f*f)

  // Find the maximum likelihood intersection points on the given sorted data, according 
  // to the given model (means and variances).
  def maximize ( means : IndexedSeq[Double], vars : IndexedSeq[Double] ) : (Int, Int) = {
    val (l,h) = intersectionPoints(means, vars)
    val low = {
      // Cut index is the first value at or above the crossing point, or n when none is, so values
      // below l fall in class 0.
      val v = sortedData.indexWhere(l <=)
      if ( v == -1 ) sortedData.length else v
    }
    val high = {
      val v = sortedData.indexWhere(h <=)
      if ( v == -1 ) sortedData.length else v
    }
    (low, high)
  }

  
  // Find the points where the likelihood of being class i becomes less than the likelihood of being class i+1
  private def intersectionPoints 
  (
    ms : IndexedSeq[Double], vars : IndexedSeq[Double]
  ) 
  : ((Double, Double)) = {
    
    // w = 1/(2v) and z = 0.5·log(2v), so each class's negative log-density, less a shared
    // constant, is the parabola w·x² − 2wm·x + wm² + z; equal parabolas mean equal likelihoods.
    val w = vars map ((v) => 1 / (2*v))
    val z = w map ((k) => -0.5 * math.log(k))
    
    val lowmid = Quadratic.intersect(w(0), -2*w(0)*ms(0), w(0)*ms(0)*ms(0) + z(0),
      w(1), -2*w(1)*ms(1), w(1)*ms(1)*ms(1) + z(1))
    
    val midhigh = Quadratic.intersect(w(2), -2*w(2)*ms(2), w(2)*ms(2)*ms(2) + z(2),
      w(1), -2*w(1)*ms(1), w(1)*ms(1)*ms(1) + z(1))
    
    // Takes the first root lying between the two class means, else their midpoint; with no real
    // crossing, also the midpoint. Equal variances with means -0.65 and 0 cancel the x² term and
    // give the single root -0.325.
    def getAppropriate ( solutions : Option[(Double, Double)], lm : Double, hm : Double ) : Double = 
      solutions match {
        case Some((low, high)) => {
          if ( lm <= low && low <= hm ) low
          else {
            if ( lm <= high && high <= hm ) high
            else ((lm+hm)/2)
          }
        }
        case None => ((lm+hm)/2)
      }

    val l = getAppropriate(lowmid, ms(0), ms(1))
    val h = getAppropriate(midhigh, ms(1), ms(2))
    
    (l, h)
  }

  // estimate the means and variances given the intersection points
  def estimate ( low : Int, high : Int ) : Estimate = {
    // Class 0 is [0, low), class 1 [low, high), class 2 [high, n).
    val counts = Array[Int](low, high - low, sortedData.length - high)
    val totals = Array[Double](cumsum(low), cumsum(high) - cumsum(low), cumsum.last - cumsum(high))
    val ssTotals = Array[Double](ssCumsum(low), ssCumsum(high) - ssCumsum(low), ssCumsum.last - ssCumsum(high))
    val means = gtDist.updateMeans(counts, totals)
    val centeredSS = {
      val result = new Array[Double](3)
      for ( i <- 0 until 3 ) {
        // Σ(x − m)² expanded as n·m² − 2m·Σx + Σx², taken around the prior-shrunk mean rather than
        // the sample mean.
        result(i) = counts(i)*means(i)*means(i) - 2*means(i)*totals(i) + ssTotals(i)
      }
      result
    }
    
    val vars = updateVars(counts, centeredSS)
    
    val ll = logLikelihood(counts, vars, centeredSS)
    Estimate(ll, low, high, means.toIndexedSeq, vars.toIndexedSeq)
  }
  
  /**
   * Adds 80 pseudo-points of variance 0.03, so var = (SS + 2.4)/(n + 80); an empty class gets
   * exactly 0.03 and variances stay positive.
   */
  def updateVars ( counts : Array[Int], centeredSS : Array[Double] ) : Array[Double] = {
    val priorCount = 80
    val priorVariance = 0.03
    val priorSS = priorCount * priorVariance
    
    val adjustedSS = centeredSS.map(_ + priorSS)
    val adjustedCount = counts.map(_ + priorCount)
    val result = new Array[Double](counts.length)
    for ( i <- 0 until counts.length ) result(i) = (adjustedSS(i)/adjustedCount(i))
    result
  }

  /**
   * Sum over classes of the Gaussian log-likelihood, n·log(2πv)/2 + SS/(2v) negated, using the
   * centered sums of squares.
   */
  private def logLikelihood ( counts : Array[Int], vars : Array[Double], centeredSS : Array[Double] ) : Double =  
    (0 until counts.length).map((i) => (-counts(i)*math.log(2*math.Pi*vars(i))/2 - centeredSS(i)/(2*vars(i)))).foldLeft(0.0)(_+_)

  
}

class Estimator {

  
  // Take any sequence of floats, and it will say, sort it and it will tell you how to partition
  // it into 3 classes, along with estimates of the means and variances of the normal distribution
  // that each of the classes came from.
  
  
  // Prior means and variances for each of the three classes.
  val c = 20.0
  
  /**
   * Prior covariance of the three means is I/20, a prior variance of 0.05 for each.
   */
  val K = new Array2DRowRealMatrix(Array(Array(1.0, 0.0, 0.0), Array(0.0, 1.0, 0.0), Array(0.0, 0.0, 1.0))).scalarMultiply(1/c)
  val priorMeans = IndexedSeq[Double](-0.65, 0, 0.65)
  val u = new ArrayRealVector(priorMeans.toArray)
  private val gtDist = new GenotypeDistribution(K, u)

  /**
   * Starts from the prior means and variances of 0.03, the value updateVars gives with no data,
   * then alternates cut placement and re-estimation. It returns the last estimate that strictly
   * raised the log-likelihood, and a NaN also ends the loop because the comparison is false.
   */
  def alternateMaximumLikelihood ( sortedData : IndexedSeq[Float] ) : Estimate = {
    val em = new EMHelper(gtDist, sortedData)
    var means = priorMeans
    var vars = em.updateVars(Array[Int](0,0,0), Array[Double](0,0,0)).toIndexedSeq

    val (low, high) = em.maximize(means, vars)
    var best = em.estimate(low, high)
    var current = { val v = em.maximize(best.means, best.vars); em.estimate(v._1, v._2) }
    
    while ( current.logLikelihood > best.logLikelihood ) {
      best = current
      current = { val v = em.maximize(best.means, best.vars); em.estimate(v._1, v._2) }
    }
    
    best
  }
  
  
  /**
   * Tries every pair low ≤ high, O(n²) fits, and keeps the highest log-likelihood; it throws
   * IllegalStateException naming the cuts when a log-likelihood is NaN.
   */
  def maximumLikelihood ( sortedData : IndexedSeq[Float] ) : Estimate = {
        
    // cumsum(i) will be the sum of data(0 until i), so that data(i until j).sum = cumsum(j) - cumsum(i)
    // for convenience, cumsum.length = data.length + 1, and the last element is data.sum
    val cumsum = sortedData.scanLeft(0.0)(_ + _)
    val ssCumsum = sortedData.scanLeft(0.0)((x,f) => x + f*f)
    
    val counts = new Array[Int](3)
    val totals = new Array[Double](3)
    val ssTotals = new Array[Double](3)
    val centeredSS = new Array[Double](3)
    
    var best = Estimate(Double.NegativeInfinity, 0, 0, IndexedSeq.empty[Double], IndexedSeq.empty[Double])

    // Both cuts range over 0..n inclusive, so any class may be empty.
    for ( low <- 0 until cumsum.length ) {
      counts(0) = low
      totals(0) = cumsum(low)
      ssTotals(0) = ssCumsum(low)
      
      for ( high <- low until cumsum.length ) {
        counts(1) = high - low
        totals(1) = cumsum(high) - cumsum(low)
        ssTotals(1) = ssCumsum(high) - ssCumsum(low)
        
        counts(2) = sortedData.length - high
        totals(2) = cumsum.last - cumsum(high)
        ssTotals(2) = ssCumsum.last - ssCumsum(high)
        
        val means = gtDist.updateMeans(counts, totals)
        
        for ( i <- 0 until 3 ) {
          centeredSS(i) = counts(i)*means(i)*means(i) - 2*means(i)*totals(i) + ssTotals(i)
        }
        
        val vars = updateVars(counts, centeredSS)
        
        val ll = logLikelihood(counts, vars, centeredSS)
        if ( ll > best.logLikelihood ) {
          best = Estimate(ll, low, high, means.toIndexedSeq, vars.toIndexedSeq)
        }
        if ( ll.isNaN ) throw new IllegalStateException("("+low+","+high+")")
      }
    }
    
    best

  }

  private def logLikelihood ( counts : Array[Int], vars : Array[Double], centeredSS : Array[Double] ) : Double =  
    (0 until counts.length).map((i) => (-counts(i)*math.log(2*math.Pi*vars(i))/2 - centeredSS(i)/(2*vars(i)))).foldLeft(0.0)(_+_)
    
  private def updateVars ( counts : Array[Int], centeredSS : Array[Double] ) : Array[Double] = {
    val priorCount = 80
    val priorVariance = 0.03
    val priorSS = priorCount * priorVariance
    
    val adjustedSS = centeredSS.map(_ + priorSS)
    val adjustedCount = counts.map(_ + priorCount)
    val result = new Array[Double](counts.length)
    for ( i <- 0 until counts.length ) result(i) = (adjustedSS(i)/adjustedCount(i))
    result
  }
}

/**
 * Conjugate normal update of the three class means, with prior covariance K and prior mean u.
 */
private class GenotypeDistribution ( val K : RealMatrix, val u : RealVector ) {
  
  def priorMean : Array[Double] = { Array[Double](u.getEntry(0), u.getEntry(1), u.getEntry(2)) }
  
  // When we assume that the sampling variance is known, but use a conjugate normal prior on the mean,
  // K is the prior covariance matrix, and u is the prior mean.
  
  private val KInv = inv(K)
  
  /**
   * Genotype labels must be 0, 1 or 2, as they index the count arrays.
   */
  def updatedMeansFromPoints ( pts : IndexedSeq[Float], genotypes : IndexedSeq[Int] ) : RealVector = {
    val (n, m) = bin(pts, genotypes)
    updateMeans(n, m)
  }
  
  /**
   * Builds a diagonal count matrix and per-class sample means; an empty class gets count 0, so its
   * result comes from the prior alone.
   */
  def updateMeans ( counts : Array[Int], totals : Array[Double] ) : Array[Double] = {

    val means = new Array[Double](3)
    val countMatrix = Array.ofDim[Double](3,3)
    for ( i <- 0 until 3 ) {
      if ( counts(i) > 0 ) {
        means(i) = totals(i)/counts(i)
        countMatrix(i)(i) = counts(i)
      }
      else means(i) = 0.0
    }
    
    val result = updateMeans(new Array2DRowRealMatrix(countMatrix), new ArrayRealVector(means))
    Array[Int](0,1,2) map ((i) => result.getEntry(i))
  }
  
  
  
  def updateMeans
  ( 
    n : RealMatrix,
    m : RealVector
  ) 
  : RealVector = {
       
    // Posterior mean (K⁻¹ + N)⁻¹(K⁻¹u + N·m̄); with K⁻¹ = 20I this is (20u + Σx)/(20 + n) per
    // class, e.g. prior 0.65 with 20 points summing to 10 gives 23/40 = 0.575.
    inv(KInv.add(n)).operate(KInv.operate(u).add(n.operate(m)))
  }

  private def inv ( mat : RealMatrix ) : RealMatrix = (new LUDecompositionImpl(mat)).getSolver.getInverse
  
  def bin
  (
    pts : IndexedSeq[Float],
    genotypes : IndexedSeq[Int]
  )
  : ((RealMatrix, RealVector)) = {
    
    val counts = new Array[Int](3)
    val totals = new Array[Double](3)
    
    // Pairs by index, so extra points or labels past the shorter sequence are ignored.
    for ( (x, g) <- pts.zip(genotypes) ) {
      counts(g) += 1
      totals(g) += x
    }
        
    val means = new Array[Double](3)
    val countMatrix = Array.ofDim[Double](3,3)
    
    for ( i <- 0 until 3 ) {
      if ( counts(i) > 0 ) {
        means(i) = totals(i)/counts(i)
        countMatrix(i)(i) = counts(i)
      }
      else means(i) = 0.0
    }
    
    (new Array2DRowRealMatrix(countMatrix), new ArrayRealVector(means))
  }
  
}

object Quadratic {
  
  // Returns the two points where the two parabolas intersect, if they do
  def intersect ( a1 : Double, b1 : Double, c1 : Double, a2 : Double, b2 : Double, c2 : Double ) : Option[(Double, Double)] = 
    // Roots of the coefficient differences are the x values where the two parabolas are equal.
    solve(a1 - a2, b1 - b2, c1 - c2)
  
  // Use the good old quadratic equation to solve ax^2 + bx + c = 0
  def solve ( a : Double, b : Double, c : Double ) : Option[(Double, Double)] = {
    // With a == 0 the equation is linear and its one root is returned twice; with b also 0 it
    // gives None, even when c is 0.
    if ( a == 0 ) {
      if ( b == 0 ) return None
      else return Some(-c/b, -c/b)
    }
    val m = b*b - 4*a*c
    if ( m < 0 ) return None
    val sm = math.sqrt(m)
    // Root order depends on the sign of a, which is why the intersection code checks both roots.
    return Some((-b - sm)/(2*a), (-b + sm)/(2*a))
  }  
}
