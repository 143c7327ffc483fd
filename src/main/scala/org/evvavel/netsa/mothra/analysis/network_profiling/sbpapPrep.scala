/*
 * Groups flow rows by sensor, hour, protocol and port pair, summing bytes and counting rows, and
 * returns the totals as a typed dataset.
 */
package org.evvavel.netsa.mothra.analysis.network_profiling

import org.apache.spark.sql.{Dataset, Row}
import org.apache.spark.sql.functions.udf

object sbpapPrep {

  case class sbpapPrepResult(label:String, date:java.sql.Timestamp,
                             protocol:Int,
                             sPort:Int, dPort:Int,
                             bytes:Long, records:Long)

  // Truncates a timestamp to the start of its hour.
  val hourBin = udf { (ts:java.sql.Timestamp) =>
    // Truncation acts on the UTC instant, so 10:47:12 UTC becomes 10:00:00 UTC.
    val inst = ts.toInstant.truncatedTo(java.time.temporal.ChronoUnit.HOURS)
    java.sql.Timestamp.from(inst)
  }

  def apply(flows:Dataset[Row]) = {
    import flows.sparkSession.implicits._

    // Counting sensorId skips nulls, so a null-sensor group reports zero records.
    val stats = flows.groupBy($"sensorId".as("label"), hourBin($"startTime").as("date"),
                              $"protocol",
                              $"sPort", $"dPort")
                  .agg(org.apache.spark.sql.functions.sum($"bytes").as("bytes"),
                       org.apache.spark.sql.functions.count($"sensorId").as("records"))

    // The aggregated column names and types must match the case class fields for this conversion
    // to resolve.
    stats.as[sbpapPrepResult]
  }

}
