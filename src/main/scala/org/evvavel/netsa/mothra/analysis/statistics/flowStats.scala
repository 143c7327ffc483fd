/*
 * Reduces a flow DataFrame to one Result row of statistics over either packet counts or bytes per
 * packet, first projecting that measure into a "data" column and then aggregating it.
 */
package org.evvavel.netsa.mothra.analysis.statistics

import org.apache.spark.sql._
import org.apache.spark.sql.functions._

object flowStats {
  case class Result(mean: Double, stddev: Double, variance: Double, min: Double, 
    max: Double);

  //add option for bytes per packet
  def apply(input: DataFrame, bpp: Boolean = false): Dataset[Result] = {
    import input.sparkSession.implicits._

    val values = if (bpp) {
      input.select(($"bytes" / $"packets" * 1.0).as("data"))
    } else {
      // Multiplying by 1.0 makes the column a double, so it maps onto Result's Double fields.
      input.select($"packets" * 1.0 as "data")
    }

    // A relative error of 0 asks for the exact median, and a single probability should yield a
    // single element.
    val quantileArray = values.stat.approxQuantile("data", Array[Double](0.5), 0);
    val median = quantileArray match {
      case Array(med) => med
      case other => sys.error("Unexpected result from approxQuantile")
    }

    val stats = values.agg(
      min($"data").as("min"),
      max($"data").as("max"),
      lit(median).as("median"),
      mean($"data").as("mean"),
      // Of a single value these are NaN, not null, which Result's Doubles could not take.
      coalesce(stddev($"data"), lit(Double.NaN)).as("stddev"),
      coalesce(variance($"data"), lit(Double.NaN)).as("variance"))

    stats.as[Result]
  }
}
