/*
 * Builds the shared local Spark session and small DataFrames of Flow rows for the analysis tests.
 * flow fills every Flow field from defaults or fixed values, at places times relative to one fixed
 * hour, and df turns flows into a DataFrame through the session's encoders.
 */
package org.evvavel.netsa.mothra.analysis

import java.sql.Timestamp
import java.time.Instant

import org.apache.spark.sql.{DataFrame, SparkSession}
import org.evvavel.netsa.mothra.analysis.baselining.kynkBeaconing.Flow

/** The local Spark session that all analysis tests share, and flows built from a few fields. */
object TestFlows {
  /**
   * Lazy, so the session starts on first use. Two shuffle partitions keep the tiny jobs quick, and
   * the UTC time zone makes day and hour boundaries line up with at().
   */
  lazy val spark: SparkSession = {
    val session = SparkSession.builder().master("local[2]")
      .config("spark.ui.enabled", "false").config("spark.sql.shuffle.partitions", "2")
      .config("spark.sql.session.timeZone", "UTC").getOrCreate()
    session.sparkContext.setLogLevel("WARN")
    session
  }

  /** The start of an hour, 2024-01-02 03:00 UTC, plus `secs` seconds. */
  def at(secs: Long): Timestamp = Timestamp.from(Instant.parse("2024-01-02T03:00:00Z").plusSeconds(secs))

  def flow(sIP: String = "a", dIP: String = "b", sPort: Int = 1234, dPort: Int = 80,
      protocol: Short = 6, secs: Long = 0, elapsed: Long = 1000, packets: Long = 1, bytes: Long = 100,
      flags: Byte = 0, initFlags: Byte = 0, restFlags: Byte = 0, tcpState: Byte = 0,
      application: Int = 0): Flow =
    // Fields that are not parameters get the same fixed values in every test flow.
    Flow(at(secs), elapsed, sPort, dPort, protocol, 0, 1, flags, initFlags, restFlags, tcpState,
      application, 0, 0, 0, packets, bytes, sIP, dIP, "0.0.0.0")

  def df(flows: Flow*): DataFrame = {
    import spark.implicits._
    flows.toDF()
  }
}
