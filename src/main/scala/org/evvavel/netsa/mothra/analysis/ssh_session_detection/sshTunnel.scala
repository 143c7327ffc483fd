package org.evvavel.netsa.mothra.analysis.ssh_session_detection

import org.apache.spark.sql.{DataFrame, functions}
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions._
import org.evvavel.netsa.data.net.TCPFlags
import org.evvavel.netsa.io.silk.TCPState

/**
  * Detect SSH tunnels
  */
object sshTunnel {

  // TCP flags
  val S = TCPFlags.ofString("S")
  val SFRPA = TCPFlags.ofString("SFRPA")
  val PA = TCPFlags.ofString("PA")
  // TCP states
  val noState = TCPState(0)
  val SCTF = TCPState.ofString("SCTF")
  val TC = TCPState.ofString("CT")

  /**
    * UDF to determine if flags match a given mask
    *
    * @param high flags that must be set within the mask
    * @param mask flags to examine
    * @return a UDF returning true when the masked flags equal high
    */
  private def flagsMatch(high: TCPFlags, mask: TCPFlags): UserDefinedFunction = {
    // Only bits inside mask are compared, so with high S and mask SFRPA the flags need S set and
    // F, R, P and A clear; bits outside the mask, such as U, are ignored.
    udf((x: Byte) => ((new TCPFlags(x) & mask) == high))
  }

  // UDF to determine if a TCP state matches a given mask; unlike flagsMatch, the mask comes first
  private def stateMatch(mask: TCPState, high: TCPState): UserDefinedFunction = {
    udf((x: Byte) => ((new TCPState(x) & mask) == high))
  }

  /**
    * Given a dataframe of flows, extract SSH tunnels running on non-standard ports.
    *
    * @param outFlows  flow records
    * @return          data frame of flows containing SSH tunnels
    */
  def apply(outFlows: DataFrame): DataFrame = {

    import outFlows.sparkSession.implicits._

    // Protocol 6 is TCP. Flows with application 22 but a destination port other than 22 are kept;
    // the initial flags must be a bare SYN, and the rest flags must carry both PSH and ACK.
    val tunnelFlows = outFlows.filter($"protocol" === 6 &&
      $"application" === 22 && $"dPort" =!= 22 &&
      flagsMatch(S, SFRPA)($"initFlags") && flagsMatch(PA,PA)($"restFlags"))

    // Tunnels between endpoints on non-standard ports (i.e., ports other than 22)
    // are broken into two classes

    // Short flows, selected by TCP state
    val smallFlows = tunnelFlows
      .filter(stateMatch(SCTF, noState)($"tcpState"))

    // Tuples representing long flows
    val largeTuples = tunnelFlows
      .filter(!stateMatch(TC, noState)($"tcpState"))
      .select($"sIP", $"sPort", $"dIP", $"dPort")
      .distinct

    // Long flows with PA in the rest flags, aggregated per tuple
    val largeFlows = tunnelFlows
      .filter(!stateMatch(TC, noState)($"tcpState") && flagsMatch(PA, PA)($"restFlags"))
      .join(largeTuples, Seq("sIP", "sPort", "dIP", "dPort"))
      .groupBy("sIP", "sPort", "dIP", "dPort")
      .agg(functions.min($"startTime") as "startTime", functions.sum($"elapsed") as "elapsed",
        functions.first($"protocol") as "protocol", functions.first($"flowType") as "flowType",
        functions.first($"sensorId") as "sensorId", functions.first($"initFlags") as "initFlags",
        functions.first($"flags") as "flags", functions.first($"restFlags") as "restFlags",
        functions.first($"tcpState") as "tcpState", functions.first($"application") as "application",
        functions.first($"memo") as "memo", functions.first($"input") as "input",
        functions.first($"output") as "output", functions.sum($"packets") as "packets",
        functions.sum($"bytes") as "bytes", functions.first($"nhIP") as "nhIP")

    // The aggregated columns come out in another order, so they are matched by name; rows present
    // in both sets are kept twice.
    smallFlows.unionByName(largeFlows)
  }

}
