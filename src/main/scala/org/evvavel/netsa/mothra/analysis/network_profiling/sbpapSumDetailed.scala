/*
 * Rolls up prepared per-label flow rows into byte and record totals for each label, time bin,
 * protocol name and service category. One UDF turns a protocol number into a name. Two more pick
 * the smaller of the two ports and pair it with the protocol number to choose a service category.
 * Pairs that match no case fall into catch-all labels.
 */
package org.evvavel.netsa.mothra.analysis.network_profiling

import org.apache.spark.sql.functions.{udf, sum}
import org.apache.spark.sql.Dataset

object sbpapSumDetailed {

  /**
   * Protocol numbers 1 and 58 both give "ICMP", so their rows share one group. Any unlisted number
   * gives "OTHER".
   */
  val protoLabel = udf((proto: Int) => proto match {
    case 1  => "ICMP"
    case 4  => "IPv4"
    case 6  => "TCP"
    case 17 => "UDP"
    case 41 => "IPv6"
    case 50 => "ESP"
    case 58 => "ICMP"
    case _  => "OTHER"
  })

  /**
   * Only TCP (6) and UDP (17) pairs are listed. Every other protocol, or an unlisted port, gives
   * "GENERIC". For example, (6, 443) gives "ENC_HTTP", but (17, 443) gives "GENERIC".
   */
  val svcLabel = udf((proto: Int, port: Int) => (proto, port) match {
    case (6, 80)    => "HTTP"
    case (6, 8080)  => "HTTP"
    case (6, 443)   => "ENC_HTTP"
    case (6, 22)    => "REMOTE"
    case (6, 23)    => "REMOTE"
    case (6, 514)   => "REMOTE"
    case (6, 3389)  => "REMOTE"
    case (6, 5800)  => "REMOTE"
    case (6, 47)    => "ENC_TUNNELING"
    case (6, 1194)  => "ENC_TUNNELING"
    case (6, 1723)  => "ENC_TUNNELING"
    case (6, 24)    => "EMAIL"
    case (6, 25)    => "EMAIL"
    case (6, 57)    => "EMAIL"
    case (6, 109)   => "EMAIL"
    case (6, 110)   => "EMAIL"
    case (6, 143)   => "EMAIL"
    case (6, 158)   => "EMAIL"
    case (6, 209)   => "EMAIL"
    case (6, 20)    => "FILECOPY"
    case (6, 21)    => "FILECOPY"
    case (6, 115)   => "FILECOPY"
    case (6, 152)   => "FILECOPY"
    case (6, 427)   => "FILECOPY"
    case (6, 548)   => "FILECOPY"
    case (6, 992)   => "ENC_FILECOPY"
    case (6, 1719)  => "VOIP"
    case (6, 1720)  => "VOIP"
    case (6, 2000)  => "VOIP"
    case (6, 2427)  => "VOIP"
    case (6, 2727)  => "VOIP"
    case (6, 5060)  => "VOIP"
    case (6, 2443)  => "ENC_VOIP"
    case (6, 5061)  => "ENC_VOIP"
    case (17, 53)   => "DNS"
    case (17, 123)  => "NTP"
    case (17, 22)   => "REMOTE"
    case (17, 23)   => "REMOTE"
    case (17, 3389) => "REMOTE"
    case (17, 1194) => "ENC_TUNNELING"
    case (17, 1723) => "ENC_TUNNELING"
    case (17, 1719) => "VOIP"
    case (17, 2427) => "VOIP"
    case (17, 2727) => "VOIP"
    case (17, 5060) => "VOIP"
    case (17, 2443) => "ENC_VOIP"
    case (17, 5061) => "ENC_VOIP"
    case _          => "GENERIC"
  })

  // the lower of the two ports is taken as the service port
  val lowPort = udf((sPort: Int, dPort: Int) => if (sPort < dPort) sPort else dPort)

  /**
   * The `.as` in `apply` matches these fields to the aggregated columns by name, so the names must
   * stay in step with the aliases.
   */
  case class sbpapSumDetailedResult(label: String, date: java.sql.Timestamp, protocol: String, service: String, bytes: Long, records: Long)

  def apply(byLabelBinPorts: Dataset[sbpapPrep.sbpapPrepResult]): Dataset[sbpapSumDetailedResult] = {

    import byLabelBinPorts.sparkSession.implicits._

    // Grouping uses the derived labels, not the raw numbers. A TCP row with sPort 51000 and dPort
    // 443 gets lowPort 443, so it lands under ("TCP", "ENC_HTTP"). Its bytes and records are then
    // summed with the other rows that share its label and date.
    val stats =  byLabelBinPorts.groupBy($"label", $"date", protoLabel($"protocol").as("protocol"), svcLabel($"protocol", lowPort($"sPort", $"dPort")).as("service")).agg(sum($"bytes").as("bytes"), sum($"records").as("records"))

    stats.as[sbpapSumDetailedResult]

  }

}
