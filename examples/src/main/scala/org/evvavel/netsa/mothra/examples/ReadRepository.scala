package org.evvavel.netsa.mothra.examples

import org.apache.spark.sql.SparkSession

/**
 * Shows the rows of the IPFIX repository s3://bucket/prefix/ given as the first argument, read
 * through the data source; a second argument is its "fields" option.
 */
object ReadRepository {
  def main(args: Array[String]): Unit = {
    val spark = SparkSession.builder().master("local[2]").appName("ReadRepository")
      .config("spark.ui.enabled", "false").config("spark.sql.session.timeZone", "UTC").getOrCreate()
    spark.sparkContext.setLogLevel("WARN")
    val reader = spark.read.format("org.evvavel.netsa.mothra.datasources.ipfix")
    args.lift(1).fold(reader)(reader.option("fields", _)).load(args(0)).orderBy("endTime").show(false)
    spark.stop()
  }
}
