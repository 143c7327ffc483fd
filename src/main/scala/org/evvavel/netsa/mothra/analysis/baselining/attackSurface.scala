/*
 * Profiles the destination ports of inbound and outbound flows separately. Each side keeps TCP and
 * UDP records with source port above 1023 and destination port below 30000, ranks destination port
 * and protocol pairs by record count with percent and running percent, and keeps the top 30. It
 * then counts flows per destination IP on those pairs and returns six typed Datasets.
 */
package org.evvavel.netsa.mothra.analysis.baselining
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.expressions.Window

object attackSurface {
  case class StatsResult(dPort: Int, protocol: Int, records: Long, pct: Double, cumulPct: Double)
  case class BagResult(dIP: String, records: Long)
  case class SetResult(dIP: String)

  /**
   * Both DataFrames need protocol, sPort, dPort and dIP columns; the empty over() spans every
   * grouped row, so 50 of 200 records gives pct 25.0.
   */
  def apply(inFlows : DataFrame, outFlows: DataFrame) = {
    // In-bound Stats
    import inFlows.sparkSession.implicits._
    val inStats = inFlows.filter($"protocol".isin(6,17) && $"sPort" > 1023 && $"dPort" < 30000)
      .groupBy($"dPort", $"protocol")
      .agg(count($"dPort").as("records"))
      .orderBy($"records".desc)
      .withColumn("pct", $"records" / sum($"records").over() * 100.0)
      .withColumn("cumulPct", sum($"pct").over(Window.orderBy($"records".desc).rowsBetween(Window.unboundedPreceding, Window.currentRow))).limit(30)

    // The alias "t" lets the join tell its dPort and protocol apart from the flow table's own.
    val inTuple = inStats.select($"dPort", $"protocol").as("t")

    // This join reads the unfiltered inbound flows, so a flow with sPort 80 still counts if its
    // pair made the top 30.
    val inDIPCount = inFlows.as("i")
      .join(inTuple, $"i.dPort" === $"t.dPort" && $"i.protocol" === $"t.protocol")
      .groupBy($"i.dIP")
      .agg(count($"i.dIP").as("records"))

    val inDIPs = inDIPCount.select($"dIP")

    // Out-bound Stats
    val outStats = outFlows.filter($"protocol".isin(6,17) && $"sPort" > 1023 && $"dPort" < 30000)
      .groupBy($"dPort", $"protocol")
      .agg(count($"dPort").as("records"))
      .orderBy($"records".desc)
      .withColumn("pct", $"records" / sum($"records").over() * 100.0)
      .withColumn("cumulPct", sum($"pct").over(Window.orderBy($"records".desc).rowsBetween(Window.unboundedPreceding, Window.currentRow))).limit(30)

    val outTuple = outStats.select($"dPort", $"protocol").as("t")

    // Unlike inbound, only destination IPs with at least 100 matching records are kept.
    val outDIPCount = outFlows.as("o")
      .join(outTuple, $"o.dPort" === $"t.dPort" && $"o.protocol" === $"t.protocol")
      .groupBy($"o.dIP")
      .agg(count($"o.dIP").as("records")).filter($"records" >= 100)

    // outDIPs lists only destination IPs that passed the 100-record cut.
    val outDIPs = outDIPCount.select($"dIP")

    (inStats.as[StatsResult], outStats.as[StatsResult],
      inDIPCount.as[BagResult], outDIPCount.as[BagResult],
      inDIPs.as[SetResult], outDIPs.as[SetResult])
  }
}
