package org.evvavel.netsa.mothra.analysis.ddos

import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DataFrame, Dataset}

object ddosDNS {
  case class Result(
                     sIP: String,
                     sPort: Int,
                     dIP: String,
                     dPort: Int,
                     sensorId: Int,
                     sTimeEarliest: java.sql.Timestamp,
                     eTimeLatest: java.sql.Timestamp,
                     packets: Long,
                     records: Long
                   )

  /**
   * Both thresholds must hold, and try_divide divides as a fraction: 300 packets over 20 seconds is
   * 15 per second and passes, while the same 300 over 40 seconds is 7.5 and is dropped. Over 0
   * seconds it gives null, and the flow is dropped too.
   */
  def apply(flows: DataFrame, sPorts: Seq[Int] = Seq(53), ppSec: Int = 10, pktCount: Int = 300): Dataset[Result] = {
    import flows.sparkSession.implicits._

    // first filter protocol 17 (udp), sPort in sPorts (53 by default, typical for DNS servers)
    val dnsFlows = flows.filter($"protocol" === 17 && $"sPort".isin(sPorts: _*) )
    // then filter out all flows with a packet count less than pktCount (300) or a packet per second rate less than ppSec (10)
    val filteredInput = dnsFlows.filter($"packets" >= pktCount && try_divide($"packets", $"elapsed") >= ppSec )
    // Finally, group flows with the same sIP, sPort, dIP, dPort and sensorId together as aggregates of those features
    val groupedSorted = filteredInput
      .groupBy($"sIP", $"sPort", $"dIP", $"dPort", $"sensorId")
      .agg(   // For each flow group get
        min($"startTime").as("sTimeEarliest"),   // the earliest stime within that flow group
        max($"endTime").as("eTimeLatest"),  // the latest etime within that flow group
        sum($"packets").as("packets"),  // the sum of packets within that flow group
        count($"packets").as("records")   // the count of flows within that flow group
      )
      .orderBy($"sensorId", $"sTimeEarliest", $"eTimeLatest", $"packets")

    // Decoding needs every Result field name to match a column produced above; renaming an alias
    // breaks the conversion.
    groupedSorted.as[Result]
  }
}
