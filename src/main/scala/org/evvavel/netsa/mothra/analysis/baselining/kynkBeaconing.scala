/*
 * Finds beaconing, meaning runs of flows between the same endpoints that start at nearly regular
 * intervals. Input rows are read as Flow and grouped by source IP, destination IP and protocol,
 * optionally with a source or destination port. Each group is collected and sorted by start time,
 * then handed to the Strategy chosen in Config. The Strategy returns Family records, each with an
 * average period and a duration. shouldPrintFamily then drops periods that fall outside the
 * configured bounds or sit near multiples of cutTime.
 */
package org.evvavel.netsa.mothra.analysis.baselining

import java.sql.Timestamp

import org.apache.spark.sql.{Dataset, KeyValueGroupedDataset, Row, SparkSession}

import scala.collection.mutable.Buffer
import scala.util.control.Breaks._

object kynkBeaconing {
  /**
   * Converts epoch milliseconds to fractional seconds, so every gap and period below is measured
   * in seconds.
   */
  def asSecs(t: Timestamp): Double = {
    t.getTime / 1000.0
  }

  /**
   * Optimized and Exhaustive emit a family only when it holds more than threshold flows.
   * StandardDeviation uses threshold as its window size. windowPct is a relative gap tolerance for
   * the first two strategies and the largest allowed coefficient of variation for
   * StandardDeviation.
   */
  case class Config(
    grouping: Grouping = Grouping.Protocol,
    strategy: Strategy = Strategy.Optimized,
    threshold: Int = 20,
    windowPct: Double = 0.1,
    allFamilies: Boolean = false,
    minPeriod: Option[Double] = None,
    maxPeriod: Option[Double] = None,
    cutTime: Option[Double] = Some(1800.0),
    cutTimeWindow: Option[Double] = Some(10.0),
    numPartitions: Int = 2001,
    includeFlows: Boolean = false
  )

  /**
   * port is None for protocol grouping; otherwise it carries the source or destination port,
   * depending on which key function built it.
   */
  case class Key(
    sIp: String,
    dIp: String,
    protocol: Short,
    port: Option[Int]
  )

  sealed trait Grouping

  object Grouping {
    case object Protocol extends Grouping
    case object SPort extends Grouping
    case object DPort extends Grouping
  }

  /**
   * Implementations receive flows already sorted by startTime and fail a require when a gap is
   * negative.
   */
  sealed trait Strategy {
    def cluster(key: Key, config: Config, flows: IndexedSeq[Flow]): Iterator[Family]
  }

  object Strategy {
    case object Optimized extends Strategy {
      /**
       * Seeds a family with flows i and i+1, then scans forward. A later flow joins when its gap
       * from the last accepted flow lies strictly between (1±windowPct) times the running mean
       * gap. For example, a seed gap of 60 with windowPct 0.1 gives bounds 54 and 66, so a gap of
       * 61 joins and the mean becomes 60.5.
       */
      override def cluster(key: Key, config: Config, flows: IndexedSeq[Flow]): Iterator[Family] = {
        val result = Buffer.empty[Family]

        var i = 0
        var k = 0
        var totalDeltaT = 0.0
        var lastStartTime = 0.0
        var family = Buffer.empty[Flow]
        var period = 0.0

        // No seed is tried unless at least threshold more flows follow it, because a shorter tail
        // could not produce a family larger than threshold.
        while (i < flows.length - config.threshold) {
          totalDeltaT = asSecs(flows(i+1).startTime) - asSecs(flows(i).startTime)
          require(totalDeltaT >= 0.0, "Input not sorted by startTime")
          lastStartTime = asSecs(flows(i+1).startTime)
          family = Buffer.empty[Flow]
          period = 0.0
          family += flows(i)
          family += flows(i+1)
          k = i + 1
          breakable {
            while(k < flows.length - 1) {
              k += 1
              val lower = totalDeltaT / (family.length - 1) * (1 - config.windowPct)
              val upper = totalDeltaT / (family.length - 1) * (1 + config.windowPct)
              val diffK = asSecs(flows(k).startTime) - lastStartTime
              require(diffK >= 0.0, "Error: Input not sorted by startTime")
              // A gap below lower is skipped, which lets stray flows between beacons be ignored. A
              // gap above upper ends the scan, because later flows only get farther away.
              if (diffK < upper && diffK > lower) {
                totalDeltaT += diffK
                lastStartTime = asSecs(flows(k).startTime)
                family += flows(k)
              } else if (diffK > upper) {
                break
              }
            }
          }

          // When a family is found, scanning resumes at the flow where the extension stopped. This
          // means flows already used are not reused as seeds.
          if (family.length > config.threshold) {
            period = totalDeltaT / (family.length-1.0)
            if (shouldPrintFamily(period, config)) {
              val flowCount = family.length
              val duration = asSecs(family.last.startTime) - asSecs(family.head.startTime)

              result += Family(
                key, flowCount, period, duration, None, family.head.startTime,
                family.last.startTime, if (config.includeFlows) Some(family.toSeq) else None
              )
            }
          } else {
            // Without a family, only the seed start advances, by one flow.
            k = i+1
          }
          i = k
        }
        result.iterator
      }
    }

    case object Exhaustive extends Strategy {
      /**
       * Uses the same extension rule as Optimized but seeds from every pair (i, j), so overlapping
       * and nested families can all be emitted.
       */
      override def cluster(key: Key, config: Config, flows: IndexedSeq[Flow]): Iterator[Family] = {
        val result = Buffer.empty[Family]

        var totalDeltaT = 0.0
        var lastStartTime = 0.0
        var family = Buffer.empty[Flow]
        var period = 0.0

        // Groups with fewer than threshold flows produce nothing.
        if (flows.length >= config.threshold) {
          for (i <- 0 until flows.length - 2) {
            for (j <- (i+1) until flows.length - 1) {
              totalDeltaT = asSecs(flows(j).startTime) - asSecs(flows(i).startTime)
              require(totalDeltaT >= 0, "Input not sorted by startTime")
              lastStartTime = asSecs(flows(j).startTime)
              family = Buffer.empty[Flow]
              period = 0
              family += flows(i)
              family += flows(j)
              breakable {
                for (k <- (j+1) until flows.length) {
                  val lower = totalDeltaT / (family.length-1) * (1-config.windowPct)
                  val upper = totalDeltaT / (family.length-1) * (1+config.windowPct)
                  val diffK = asSecs(flows(k).startTime) - lastStartTime
                  require(diffK >= 0.0, "Input not sorted by startTime")
                  if (diffK < upper && diffK > lower) {
                    totalDeltaT += diffK
                    lastStartTime = asSecs(flows(k).startTime)
                    family += flows(k)
                  } else if (diffK > upper) {
                    break
                  }
                }
              }
              if (family.length > config.threshold) {
                period = totalDeltaT / (family.length - 1.0)

                if (shouldPrintFamily(period, config)) {
                  val flowCount = family.length
                  val duration = asSecs(family.last.startTime) - asSecs(family.head.startTime)

                  result += Family(
                    key, flowCount, period, duration, None, family.head.startTime,
                    family.last.startTime, if (config.includeFlows) Some(family.toSeq) else None
                  )
                }
              }
            }
          }
        }

        result.iterator
      }
    }

    case object StandardDeviation extends Strategy {
      /**
       * Each calcWindow call yields at most one candidate. It is kept when its coefficient of
       * variation is within windowPct and its period passes shouldPrintFamily.
       */
      override def cluster(key: Key, config: Config, flows: IndexedSeq[Flow]): Iterator[Family] = {
        var records = flows
        val result = Buffer.empty[Family]

        while(records.length >= config.threshold) {
          val (coefficientOfVariation, _, period, family, recsRemain) = calcWindow(records, config)

          // With allFamilies set, the search continues on the flows after the point where the
          // previous window stopped. Otherwise it stops after one window. An empty remainder also
          // ends the loop.
          records = if (config.allFamilies) recsRemain else IndexedSeq.empty[Flow]

          if(coefficientOfVariation <= config.windowPct && shouldPrintFamily(period, config)) {
            val flowCount = family.length
            val duration = asSecs(family.last.startTime) - asSecs(family.head.startTime)

            result += Family(
              key, flowCount, period, duration, Some(coefficientOfVariation), family.head.startTime,
              family.last.startTime, if (config.includeFlows) Some(family.toSeq) else None
            )
          }
        }

        result.iterator
      }

      /**
        * Find the stddev and period of a series connection beacons
        * @return (coefficientOfVariation, standardDeviation, period, family, remaining flows)
        */
      def calcWindow(flows: IndexedSeq[Flow], config: Config): (Double, Double, Double, Buffer[Flow], IndexedSeq[Flow]) = {
        require(flows.nonEmpty, "Processing empty flows")

        // growingWindow becomes true once a window first meets the tolerance. After that, the
        // window grows instead of sliding.
        var growingWindow = false
        val deltasInWindow = Buffer.empty[Double]
        var sum = 0.0
        var sumSquares = 0.0
        var period = 0.0
        var standardDeviation = 0.0
        // This stays infinite when the group never reaches threshold flows, so the caller rejects
        // the result.
        var coefficientOfVariation = Double.PositiveInfinity // Pct
        var lastStart = asSecs(flows(0).startTime)
        val family = Buffer[Flow](flows(0))
        var recsRemain = IndexedSeq.empty[Flow]

        var i = 1
        breakable {
          // i is incremented before the body runs, so it equals the index of rec plus one.
          // flows.drop(i) therefore starts just after rec.
          for (rec <- flows.iterator.drop(1)) { i += 1
            val startTime = asSecs(rec.startTime)
            val startDelta = startTime - lastStart
            lastStart = startTime

            require(startDelta >= 0, "Input not sorted by startTime")

            sum += startDelta
            sumSquares += startDelta * startDelta
            deltasInWindow += startDelta
            family += rec

            // The window holds threshold flows, that is threshold-1 gaps, until it first passes.
            // sum and sumSquares keep the gap statistics current without rescanning.
            if (family.length >= config.threshold) {
              val (currentPeriod, currentSd) = sdCompute(sum, family.length-1, sumSquares)
              period = currentPeriod
              standardDeviation = currentSd
              coefficientOfVariation = if (period == 0) 0.0 else standardDeviation / period

              if (coefficientOfVariation <= config.windowPct) {
                growingWindow = true
              } else if (growingWindow) {
                sum -= startDelta
                sumSquares -= startDelta * startDelta
                deltasInWindow.trimEnd(1)
                family.trimEnd(1)

                val (currentPeriod, currentSd) = sdCompute(sum, family.length-1, sumSquares)
                period = currentPeriod
                standardDeviation = currentSd
                coefficientOfVariation = if (period == 0) 0.0 else standardDeviation / period
                recsRemain = flows.drop(i)
                break
              } else {
                val firstDelta = deltasInWindow(0)
                sum -= firstDelta
                sumSquares -= firstDelta * firstDelta
                deltasInWindow.trimStart(1)
                family.trimStart(1)
              }
            }
          }
        }
        (coefficientOfVariation, standardDeviation, period, family, recsRemain)
      }

      /**
       * Returns the mean gap and the sample standard deviation, using count-1 as the divisor. For
       * example, gaps 60, 60 and 66 give sum 186 and sumSquares 11556. That is 11556-11532=24, so
       * sd = sqrt(24/2) ≈ 3.46, the mean is 62 and the coefficient of variation is about 0.056.
       */
      def sdCompute(sum: Double,count: Int, sumSquares: Double) = {
        val mean = sum.toDouble / count.toDouble
        val sd = if (count == 1) {
          -1.0
        } else {
          val sumSquareDiffs = sumSquares - (sum * sum) / count.toDouble

          // Variance residues up to 1e-6, left by floating-point cancellation, are treated as
          // exactly zero.
          if (sumSquareDiffs.abs <= .000001) {
            0.0
          } else {
            Math.sqrt(sumSquareDiffs / (count-1).toDouble)
          }
        }

        (mean, sd)
      }

    }
  }

  /**
   * coefficientOfVariation is filled only by StandardDeviation. flows is filled only when
   * includeFlows is set.
   */
  case class Family(
    key: Key,
    flowCount: Long,
    period: Double,
    duration: Double,
    coefficientOfVariation: Option[Double], // SD Pct
    firstStartTime: Timestamp,
    lastStartTime: Timestamp,
    flows: Option[Seq[Flow]]
  )

  /**
   * Dataset.as[Flow] maps input columns by these field names, so the input schema must provide
   * each one.
   */
  case class Flow(
    startTime: Timestamp,
    elapsed: Long,
    sPort: Int,
    dPort: Int,
    protocol: Short,
    flowType: Short,
    sensorId: Int,
    flags: Byte,
    initFlags: Byte,
    restFlags: Byte,
    tcpState: Byte,
    application: Int,
    memo: Short,
    input: Int,
    output: Int,
    packets: Long,
    bytes: Long,
    sIP: String,
    dIP: String,
    nhIP: String
  )

  private def protocolKey(f: Flow): Key = Key(f.sIP, f.dIP, f.protocol, None)

  private def sPortKey(f: Flow): Key = Key(f.sIP, f.dIP, f.protocol, Some(f.sPort))

  private def dPortKey(f: Flow): Key = Key(f.sIP, f.dIP, f.protocol, Some(f.dPort))

  /**
   * Groups by source IP, destination IP and protocol only, giving a Key with no port.
   */
  def byProtocol(inFlows: Dataset[Row], config: Config): Dataset[Family] = {
    val session = inFlows.sparkSession
    import session.implicits._

    cluster(session, inFlows.as[Flow].groupByKey(protocolKey _), config)
  }

  def bySPort(inFlows: Dataset[Row], config: Config): Dataset[Family] = {
    val session = inFlows.sparkSession
    import session.implicits._

    cluster(session, inFlows.as[Flow].groupByKey(sPortKey _), config)
  }

  def byDPort(inFlows: Dataset[Row], config: Config): Dataset[Family] = {
    val session = inFlows.sparkSession
    import session.implicits._

    cluster(session, inFlows.as[Flow].groupByKey(dPortKey _), config)
  }

  /**
   * flatMapGroups pulls each whole group into memory so it can be sorted before the strategy runs.
   * Very large groups are therefore held at once.
   */
  def cluster(spark: SparkSession, inGroup: KeyValueGroupedDataset[Key, Flow], config: Config): Dataset[Family] = {
    import spark.implicits._

    inGroup.flatMapGroups { (k: Key, flowIter: Iterator[Flow]) =>
      // Orders flows by start time
      implicit def timestampOrdering: Ordering[Timestamp] = new Ordering[Timestamp] {
        override def compare(x: Timestamp, y: Timestamp): Int = x.compareTo(y)
      }

      // Every strategy depends on this ascending order, and their require checks fail on unsorted
      // input.
      val flows: IndexedSeq[Flow] = flowIter.toIndexedSeq.sortBy(_.startTime)

      config.strategy.cluster(k, config, flows)
    }
  }

  /**
    * Helper for the period cutting logic
    */
  private[kynkBeaconing] def shouldPrintFamily(period: Double, config: Config): Boolean = {
    // Periods outside minPeriod and maxPeriod are rejected first. Without a cutTime, every other
    // period is accepted.
    if ((config.minPeriod.isDefined && period < config.minPeriod.get) ||
      (config.maxPeriod.isDefined && period > config.maxPeriod.get)) {
      false
    } else if (!config.cutTime.isDefined) {
      true
    } else {
      val cutTime = config.cutTime.get
      val cutTimeWindow =  config.cutTimeWindow.getOrElse(0.0)

      // This is the distance past the last multiple of cutTime, used to reject periods close to
      // any multiple.
      val cutTimeDelta = period % cutTime

      // With cutTime 1800 and window 10, a period of 3595 leaves 1795, which is above 1790, so it
      // is rejected. A period of 1805 leaves 5 and is at least 1800, so it is also rejected. A
      // period of 5 is kept, because it is below cutTime.
      !(cutTimeDelta > cutTime - cutTimeWindow && cutTimeDelta <= cutTime) &&
        !(cutTimeDelta < cutTimeWindow && period >= cutTime)
    }
  }
}
