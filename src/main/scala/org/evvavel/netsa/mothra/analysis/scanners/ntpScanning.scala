package org.evvavel.netsa.mothra.analysis.scanners

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object ntpScanning {

  case class Result(sIP: String, records: Long, dIPDistinct: Long)

  /**
   * A source is flagged once it reaches dIPDistinctThresh distinct destinations, so with the
   * default of 10, a source with nine distinct dIP values is not flagged.
   */
  def apply(inFlows: DataFrame,
            outFlows: DataFrame,
            dIPDistinctThresh: Int = 10): (org.apache.spark.sql.Dataset[Result],
                                           org.apache.spark.sql.Dataset[String],
                                           DataFrame) = {
    import inFlows.sparkSession.implicits._

    //get all the ntp traffic for record
    val inAllNTP = inFlows.filter($"protocol"===17 && ($"dPort" === 123 || $"sPort" === 123))
    val outAllNTP = outFlows.filter($"protocol"===17 && ($"dPort" === 123 || $"sPort" === 123))
    // union matches columns by position, not name, so inFlows and outFlows must list their columns
    // in the same order.
    val allNTP = inAllNTP.union(outAllNTP)

    //keep only udp to port 123 from unprivileged source ports
    val inFiltered = inFlows.filter($"protocol"===17 && $"dPort" === 123 && $"sPort" >= 1024)

    //aggregate stats about flows per source IP
    val statsResult = inFiltered.groupBy($"sIP").agg(
      count($"dIP")       as "records",
        countDistinct($"dIP") as "dIPDistinct"
    ).filter($"dIPDistinct" >= dIPDistinctThresh )

    //distinct scanner IP Set for filtering
    val scannerSet = statsResult.select($"sIP").distinct

    return (statsResult.as[Result], scannerSet.as[String], allNTP)

  }
}
