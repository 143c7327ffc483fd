package org.evvavel.netsa.mothra.analysis.baselining

import org.apache.spark.sql._
import org.apache.spark.sql.functions._
import org.evvavel.netsa.data.net.TCPFlags

/**
 * Identify narrow-focus web flows.
 *
 * {{{
 * // to run from spark console
 *
 * import org.evvavel.netsa.mothra.analysis.baselining._
 *
 * val incomingFlows = spark.read.orc("file-incoming.orc")
 * val outgoingFlows = spark.read.orc("file-outgoing.orc")
 *
 * val webNarrowFocusFlows = webNarrowFocusRatio(outgoingFlows, incomingFlows)
 * }}}
 */
object webNarrowFocusRatio {

  /**
   * Field names must match the column names selected before the final conversion, because
   * `.as[Result]` binds columns by name. For example, outBytes 5000 and inBytes 1000 give ratio
   * 5.0.
   */
  case class Result(serverIP: String, ratio: Double)

  /**
   * Used only to keep outgoing flows whose TCP flags byte has ACK set.
   */
  val isAck = udf { (flags: Byte) => TCPFlags(flags).ack }

  /**
   * Find web narrow focus flows.
   *
   * @param outgoing outgoing network flow
   * @param incoming incoming network flow
   * @param percentage percent threshold for outgoing bytes (default 1.0)
   *
   * @return `Dataset` with serverIP (String) and ratio (Double)
   */
  def apply(outgoing: Dataset[Row], incoming: Dataset[Row], percentage: Double = 1.0): Dataset[Result] = {
    import outgoing.sparkSession.implicits._

    // outgoing web traffic, from server port, with at least 4 packets and the ACK flag set
    val outWebTraffic = outgoing
      .filter(
        $"protocol" === 6 &&
        $"sPort".isin(80, 443, 8080) &&
        $"packets" >= 4 &&
        isAck($"flags")
      )

    // total bytes for each web server
    val outWebBytes = outWebTraffic
      .groupBy($"sIP")
      .agg(sum($"bytes").as("outBytes"))

    // outgoing web traffic where web server has provided at least percentage of total web bytes
    val outWeb = outWebBytes
      .withColumn("pct", ($"outBytes" / sum($"outBytes").over()) * 100.0)
      .filter($"pct" >= percentage)
      .select($"sIP".as("outIP"), $"outBytes")

    // incoming web traffic for identified web servers
    val inWebTraffic = incoming
      .filter($"protocol" === 6 && $"dPort".isin(80, 443, 8080))
      .join(outWeb, $"dIP" === $"outIP")

    // total bytes for identified web servers, both incoming and outgoing
    val bothWebBytes = inWebTraffic
      .groupBy($"outIP")
      .agg(
        first($"outBytes").as("outBytes"),
        sum($"bytes").as("inBytes")
      )

    // outgoing/incoming byte ratio for each identified web server
    val webNarrowRatio = bothWebBytes
      .select($"outIP".as("serverIP"), ($"outBytes" / $"inBytes").as("ratio"))

    // A server appears only if it passes the byte-share filter and also has incoming web traffic.
    // The inner join drops servers with no incoming flows.
    webNarrowRatio.as[Result]
  }
}
