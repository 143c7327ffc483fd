package org.evvavel.netsa.mothra.analysis.scanners

import org.apache.spark.sql._
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.evvavel.netsa.data.net.TCPFlags

import java.sql.Timestamp
import java.time.temporal.ChronoUnit

/*
 *  This is typically run on centrally gathered flow data (a.k.a. /data or /lake
 *  data) since scanners are usually looking widely across an enterprise.
 *
 *  inFlows and outFlows should be data frames having the same characteristics
 *  as SiLK flow files, and probably include a file column
 *  
 *  Returns (scanSummaryDF, scanTimeSeriesDF, scanSrcIPsDF, scanDstIPsDF, scanSessionInDF, scanSessionOutDF)
 *
 *  scanSummaryDF is a view of incoming scan flows to targets (dark and gray)
 *  scanTimeSeries is a time series of scan flows into the enterprise
 *  scanSrcIPsDF -- IPs associated with scanning (sIP)
 *  scanDstIPsDF -- IPs associated with scan targets (dIP) (responders)
 *  scanSessionInDF -- incoming flows to the enterprise from scanners
 *  scanSessionOutDF -- outgoing flows from the enterprise responding to scanners
 *  
 *  scanSessionInDF and scanSessionOutDF might be used for further session analysis
 *  (e.g., rejoining flows where a single "session" has been split into multiple
 *  flow records due to duration timeouts)
 *
 */

object synScanHost {

  /**
   * Field names and types must match the aggregated columns, because the frame is turned into this
   * type by name with .as[ScanStat].
   */
  case class ScanStat(sIP: String, records: Long, sPorts: Long,
                      dPorts: Long, dIPs: Long)
  /**
   * pct is one bin's share of all records across every scanner and minute, so 30 of 120 records
   * gives 25.0. cumulPct is a running sum of pct by time, then scanner, and reaches 100 on the last
   * bin.
   */
  case class ScanBin(sIP: String, time: Timestamp, records: Long,
                     pct: Double, cumulPct: Double)

  // Define some UDFs
  // This should be an option on the is_syn function
  val flagTest1 = udf((flagsByte: Byte) => {
        val flags = new TCPFlags(flagsByte)
        // RST is not tested here, so a two-packet flow whose combined flags are SYN and RST still
        // passes as a scan flow.
        flags.syn && !flags.ack && !flags.fin && !flags.psh
      }
    )

  // This should be an option on the is_syn function
  val flagTest2 = udf((flagsByte: Byte) => {
        val flags = new TCPFlags(flagsByte)
        // This also rejects RST. It is paired with packets === 1 so that only bare single SYN
        // probes enter the time series.
        flags.syn && !flags.ack && !flags.fin && !flags.psh && !flags.rst
      }
    )

  /**
   * This gives the one-minute bins of the time series. Flows in the same minute share a bin.
   */
  val minuteBin = udf((ts: Timestamp) => {
    // Truncation drops seconds and fractions, so 12:34:56.789 becomes 12:34:00.000.
    val inst = ts.toInstant.truncatedTo(ChronoUnit.MINUTES)
    Timestamp.from(inst)
  })

  /**
   * tgtCountThresh is the minimum number of distinct dIPs an sIP must reach with SYN-only TCP
   * flows of at most two packets to count as a scanner. Responders are the outFlows sIPs that send
   * to a scanner, and both session frames are cut down to scanner–responder pairs.
   */
  def apply(inFlows: DataFrame,
            outFlows: DataFrame,
            tgtCountThresh: Int = 1000) : (Dataset[ScanStat], Dataset[ScanBin], DataFrame, DataFrame, DataFrame, DataFrame) = {

    // This will likely need refinement as Mothra and other tools grow
    import inFlows.sparkSession.implicits._

    // Create a DataFrame of scanners
    // Scanners are defined as TCP flows of at most two packets with SYN set and
    // no ACK, FIN or PSH, that send to at least tgtCountThresh distinct addresses
    // There is no check here to see if the flows are complete (3 packet TCP handshake,
    // or RST after one packet SYN, FIN, etc)
    val scanSIPs = inFlows.filter($"protocol" === 6 &&  // TCP
                                  $"packets" <= 2 &&    // SYN scanners who get a response may
                                                        // send an ACK or RST packet
                                  flagTest1($"flags"))  // This tests for SYN set only
                      .select($"sIP",$"dIP")
                      .distinct
                      .groupBy($"sIP")
                      .agg(count($"dIP").as("count"))
                      .filter($"count" >= tgtCountThresh)
                      .select($"sIP".as("scannerIP"))

    
    // join incoming flows to scanner IPs (filters for just scanners)
    val scanInFlows = inFlows.join(scanSIPs, $"sIP" === $"scannerIP")

    // join scanSIPs and outgoing flows to get outgoing traffic from the target
    // this will be benign, RST packets, negotiating SYN-ACKs,
    // and could be huge with backscatter packets
    val scanOutFlows = outFlows.join(scanSIPs, $"dIP" === $"scannerIP")

    // extract just the responders for further analysis
    val scanResponders = scanOutFlows.select($"sIP".as("responderIP")).distinct

    // Extract all session flows from inbound scanners to responders
    // Use this to explore small numbers of scanners and responders for detailed
    // unique analysis. Broad scanners likely need different treatment.
    // Should this maybe get optional inBytes and maxDuration params?
    val scanSessionIn = scanInFlows.join(scanResponders, $"dIP" === $"responderIP")
      .drop($"responderIP")

    // Extract all session flows to inbound scanners from responders
    // This might be huge including RST, backscatter, and SYN-ACKs, but shouldn't
    // be much bigger than scanSessionIn
    val scanSessionOut = scanOutFlows.join(scanResponders, $"sIP" === $"responderIP")
      .drop($"responderIP")


    // generate scanner target stats
    val scanInFlowStats = scanInFlows.filter($"protocol" === 6 && // TCP
                                             $"packets" <= 2 && // SYN + (RST|ACK)
                                             flagTest1($"flags"))
      .groupBy($"sIP")
      .agg(
        count($"sPort").as("records"),
        countDistinct($"sPort").as("sPorts"),
        countDistinct($"dPort").as("dPorts"),
        countDistinct($"dIP").as("dIPs")
     )
     .orderBy($"records".desc, $"sPorts".desc, $"dPorts".desc, $"dIPs".desc)

     // generate scanner time series
     // cumulative percentage might be off since we don't see *everything*
     // going on with a target
     // Can we produce ~1 minute intervals for porn star scanners and ~1 hour
     // intervals for others?
     val scanInTimeSeries = scanInFlows.filter($"protocol" === 6 &&
                                                 $"packets" === 1 &&
                                                 flagTest2($"flags"))
       .groupBy($"sIP", minuteBin($"startTime").as("time"))
       .agg(count($"sIP").as("records"))
       .withColumn("pct", $"records"/sum($"records").over() * 100.0)
       .withColumn("cumulPct", sum($"pct").over(Window.orderBy($"time", $"sIP").rowsBetween(Window.unboundedPreceding, Window.currentRow)))

    (scanInFlowStats.as[ScanStat], scanInTimeSeries.as[ScanBin], scanSIPs, scanResponders, scanSessionIn, scanSessionOut)
    
  }
}
