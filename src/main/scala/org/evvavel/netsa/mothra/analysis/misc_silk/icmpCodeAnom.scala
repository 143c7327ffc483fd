/*
 * Selects ICMP flow rows whose code lies above the range listed for their type, then summarizes
 * them per type and code pair. Both the sorted summary and the unaggregated matching rows are
 * returned.
 */
package org.evvavel.netsa.mothra.analysis.misc_silk

import org.apache.spark.sql.{DataFrame, Dataset}
import org.apache.spark.sql.functions.{count, countDistinct, udf}

object icmpCodeAnom {
  case class Result(icmpType: Int, icmpCode: Int, records: Long, sIPDistinct: Long, dIPDistinct: Long)

  // True when the code lies beyond the range expected for the given ICMP type
  val isAnomalous = udf((icmpType: Int, icmpCode: Int) =>icmpType match {
    case 0 => icmpCode >= 1
    // For example, type 3 with code 16 is flagged, while code 15 is not.
    case 3 => icmpCode >= 16
    case 4 => icmpCode >= 1
    case 5 => icmpCode >= 4
    case 8 => icmpCode >= 1
    case 10 => icmpCode >= 1
    case 11 => icmpCode >= 2
    case 12 => icmpCode >= 3
    case 13 => icmpCode >= 1
    case 14 => icmpCode >= 1
    case 15 => icmpCode >= 1
    case 16 => icmpCode >= 1
    case 17 => icmpCode >= 1
    case 18 => icmpCode >= 1
    case 19 => icmpCode >= 1
    case 30 => icmpCode >= 1
    // Types not listed here are never flagged, whatever their code.
    case _ => false
  })

  def apply(flows: DataFrame): (Dataset[Result], Dataset[org.apache.spark.sql.Row]) = {
    import flows.sparkSession.implicits._

    val allAnomCodes = flows
      .filter($"protocol" === 1 && isAnomalous($"icmpType", $"icmpCode") )

    // The field names of Result match these aliases, which `.as[Result]` needs. Rows are sorted by
    // record count, with ties broken by distinct sources.
    val statsResult = allAnomCodes
      .groupBy($"icmpType", $"icmpCode")
      .agg(countDistinct($"sIP").as("sIPDistinct"), countDistinct($"dIP").as("dIPDistinct"), count($"sIP").as("records"))
      .orderBy($"records".desc,$"sIPDistinct".desc)

    (statsResult.as[Result], allAnomCodes)
  }
}
