package org.evvavel.netsa.mothra.analysis.network_profiling

import org.apache.spark.sql._
import org.apache.spark.sql.functions._

/**
 * sbpapMaxTotals object contains pipeline components
 * to aggregate characteristics of network traffic
 * grouped by protocol and service
 *
 */
object sbpapMaxTotals {

  case class sbpapMaxTotalsResult(protocol: String,
                                  service: String,
                                  bytesTotal: Long,
                                  recordsTotal: Long,
                                  bytesMax: Long,
                                  recordsMax: Long
                                 )

  /**
   * Given flow records aggregated by label, time, protocol and service, calculate summary
   * statistics for multiple network traffic characteristics, including the
   * total, maximum by protocol and service.
   *
   * @param sumDetailed [[Dataset[sbpapSumDetailedResult]]] with netflow data to aggregate
   * @return aggregated data as [[Dataset[sbpapMaxTotalsResult]]]
   */
  def apply(sumDetailed: Dataset[sbpapSumDetailed.sbpapSumDetailedResult]): Dataset[sbpapMaxTotalsResult] = {
    import sumDetailed.sparkSession.implicits._

    // Each protocol and service pair yields one row. Max is the largest single input row in that
    // group, not a per-flow peak; for example, input bytes of 100 and 300 give bytesTotal 400 and
    // bytesMax 300.
    val stats = sumDetailed
      .groupBy($"protocol", $"service")
      .agg(sum($"bytes").as("bytesTotal"),
        sum($"records").as("recordsTotal"),
        max($"bytes").as("bytesMax"),
        max($"records").as("recordsMax")
      )

    // The conversion matches columns by name, so the aliases above must stay identical to the
    // result field names.
    stats.as[sbpapMaxTotalsResult]
  }

}
