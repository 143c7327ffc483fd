package org.evvavel.netsa.mothra.analysis.baselining

import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.{Dataset, Row}
import org.apache.spark.sql.functions._

object bppStats {

  case class Result(bpp: Double, count: Long, pct: Double, cumulPct: Double)

  /**
   * The columns must keep the names of the Result fields, since .as[Result] matches them by name.
   */
  def apply(input: Dataset[Row], forClients: Boolean = false): Dataset[Result] = {
    import input.sparkSession.implicits._

    // UDP DNS traffic: clients send to port 53 from an ephemeral port, servers answer the other way.
    val portFilter = if (forClients) {
      ($"dPort" === 53) && ($"sPort" >= 1024)
    } else {
      ($"sPort" === 53) && ($"dPort" >= 1024)
    }

    val filteredInput = input.filter(($"protocol" === 17) && portFilter)

    // This is a basic histogram of the count of records by bytes-per-packet (bpp) value.
    val bppCount = filteredInput.groupBy(($"bytes" / $"packets").as("bpp")).count()

    // Next we add a column for the percent of overall count.
    // Note that we are using an aggregate function (sum) without a group-by clause.
    // That is what "over ()" means - it's a "window" that encompasses all the rows,
    // so it is equivalent to applying the aggregate to all rows.
    val bppPct = bppCount.withColumn("pct", $"count" / sum($"count").over() * 100.0)

    // Our cumulative percent column uses a window ordered by descending count
    // that only accumulates the "preceding" rows.
    val bppCumulPct = bppPct.withColumn(
      "cumulPct",
      sum($"count").over(Window.orderBy($"count".desc)
                           .rowsBetween(Window.unboundedPreceding, Window.currentRow)
      ) /
        sum($"count").over() * 100
      )
    // Counts 60, 30, 10 give pct 60, 30, 10 and cumulPct 60, 90, 100. The unpartitioned windows
    // gather every row into one partition. Rows framing gives tied counts different cumulPct
    // values in no fixed order.
    bppCumulPct.as[Result]
  }
}
