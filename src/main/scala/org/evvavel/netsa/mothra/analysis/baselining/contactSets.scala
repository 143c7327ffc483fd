/*
 * Finds hosts that are among the 50 busiest both by inbound and by outbound flow count, then
 * counts each day's flows between those hosts and their peers, returning inbound and outbound
 * contact datasets.
 */
package org.evvavel.netsa.mothra.analysis.baselining

import org.apache.spark.sql.{DataFrame,Dataset}
import org.apache.spark.sql.functions.{udf,count}

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.sql.Timestamp

object contactSets {

  case class Contact(timeBin: Timestamp, sIP: String, dIP: String, records: Long)

  /** UDF to aggregate Timestamp into a daily bin.
    */
  val dayBin = udf{ ts: Timestamp =>
    // Truncation works on the Instant, so days are UTC: a flow at 13:45 UTC falls in the bin at
    // 00:00 UTC that day.
    val inst = ts.toInstant.truncatedTo(ChronoUnit.DAYS)
    Timestamp.from(inst)
  }

  def apply(inFlows: DataFrame, outFlows: DataFrame): (Dataset[Contact],Dataset[Contact]) = {
    import inFlows.sparkSession.implicits._

    val inSet = inFlows.groupBy($"dIP").agg(count($"dIP").as("records"))
      .orderBy($"records".desc).limit(50).select($"dIP".as("ip"))

    val outSet = outFlows.groupBy($"sIP").agg(count($"sIP").as("records"))
      .orderBy($"records".desc).limit(50).select($"sIP".as("ip"))

    // Only IPs in both top-50 lists remain; intersect also drops duplicates, so the joins below
    // don't multiply rows.
    val bothSet = inSet.intersect(outSet)

    val inContacts = inFlows
      .join(bothSet,$"dIP" === $"ip")
      .groupBy(
                dayBin($"startTime").as("timeBin"),
                $"dIP",
                $"sIP"
             )
      .agg(count($"dIP").as("records"))

    // Columns are grouped as sIP then dIP here, but as[Contact] matches fields by name, so the
    // order doesn't matter.
    val outContacts = outFlows
      .join(bothSet,$"sIP" === $"ip")
      .groupBy(
                dayBin($"startTime").as("timeBin"),
                $"sIP",
                $"dIP"
             )
      .agg(count($"sIP").as("records"))

    (inContacts.as[Contact],outContacts.as[Contact])
  }
}
