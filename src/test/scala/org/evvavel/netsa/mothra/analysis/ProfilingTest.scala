/*
 * Checks the DDoS, ICMP code, DNS service, per-sensor service and flow statistics jobs on
 * hand-built flows. Where a job reads columns that TestFlows does not build, such as endTime,
 * icmpType or icmpCode, the test derives them with withColumn before the call. Each expected row
 * is traced from the few flows given.
 */
package org.evvavel.netsa.mothra.analysis

import org.apache.spark.sql.functions.col
import org.evvavel.netsa.mothra.analysis.TestFlows._
import org.evvavel.netsa.mothra.analysis.ddos.ddosDNS
import org.evvavel.netsa.mothra.analysis.misc_silk.icmpCodeAnom
import org.evvavel.netsa.mothra.analysis.network_profiling._
import org.evvavel.netsa.mothra.analysis.statistics.flowStats
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ProfilingTest {
  /** ddosDNS reads elapsed as seconds: 300 packets in 20 s pass, in 40 s or in 0 s they do not. */
  @Test def ddosDNSGroupsFastHeavyAnswers(): Unit = {
    val answer = flow(sIP = "s", dIP = "v", sPort = 53, dPort = 5000, protocol = 17, elapsed = 20, packets = 300)
    // endTime is startTime plus elapsed read as seconds. So the second answer, starting at 60 with
    // elapsed 20, ends at at(80), the group's last end, and the two passing answers sum to 600
    // packets.
    val flows = df(answer, answer.copy(startTime = at(60)), answer.copy(elapsed = 40), answer.copy(elapsed = 0))
      .withColumn("endTime", (col("startTime").cast("long") + col("elapsed")).cast("timestamp"))
    assertEquals(Seq(ddosDNS.Result("s", 53, "v", 5000, 1, at(0), at(80), 600, 2)), ddosDNS(flows).collect().toSeq)
  }

  /** ICMP type and code come from dPort, as type * 256 + code; codes 0 to 15 of type 3 are defined. */
  @Test def icmpCodeAnomCountsCodesBeyondTheirType(): Unit = {
    // dPort 784 is 3 * 256 + 16, code 16 of type 3, sent by x and y. 782 and 783 give codes 14 and
    // 15, which are inside the defined range, and the last flow with dPort 784 is TCP.
    val flows = df(flow(sIP = "x", dPort = 784, protocol = 1), flow(sIP = "y", dPort = 784, protocol = 1),
      flow(dPort = 782, protocol = 1), flow(dPort = 783, protocol = 1), flow(dPort = 784))
      .withColumn("icmpType", (col("dPort") / 256).cast("int")).withColumn("icmpCode", col("dPort") % 256)
    val (stats, anomalous) = icmpCodeAnom(flows)
    assertEquals(Seq(icmpCodeAnom.Result(3, 16, 2, 2, 1)), stats.collect().toSeq)
    assertEquals(Set("x", "y"), anomalous.collect().map(_.getAs[String]("sIP")).toSet)
  }

  @Test def dnsServiceTellsRecursiveFromIterativeServers(): Unit = {
    def udp(sIP: String, sPort: Int, dPort: Int, packets: Long) =
      flow(sIP = sIP, sPort = sPort, dPort = dPort, protocol = 17, packets = packets)
    // r both answers from port 53 and asks to port 53, so it is a server, a client and recursive.
    // i only answers, so it is iterative, and c only asks. t's one-packet answer and p's TCP flow
    // from port 53 appear nowhere.
    val (servers, clients, recursive, iterative) = dnsService(df(udp("r", 53, 1234, 50), udp("i", 53, 1234, 50),
      udp("t", 53, 1234, 1), udp("r", 1234, 53, 50), udp("c", 1234, 53, 50), flow(sIP = "p", sPort = 53)))
    assertEquals(Seq(Set("r", "i"), Set("r", "c"), Set("r"), Set("i")),
      Seq(servers, clients, recursive, iterative).map(_.collect().map(_.sIP).toSet))
  }

  @Test def sbpapSumsBySensorHourAndServiceThenTakesTotalsAndMaxima(): Unit = {
    // The two default flows to TCP port 80 in the first hour sum to 300 bytes in 2 records. The
    // flow at 3600 forms its own row with dPort 40000. Keeping rows of 300 bytes or more leaves
    // just these two.
    val prep = sbpapPrep(df(flow(), flow(bytes = 200), flow(dPort = 443, bytes = 50),
      flow(dPort = 53, protocol = 17, bytes = 70), flow(sPort = 80, dPort = 40000, secs = 3600, bytes = 400)))
    assertEquals(Set(("1", at(0), 6, 80, 300L, 2L), ("1", at(3600), 6, 40000, 400L, 1L)),
      prep.collect().filter(_.bytes >= 300).map(p => (p.label, p.date, p.protocol, p.dPort, p.bytes, p.records)).toSet)
    val detailed = sbpapSumDetailed(prep)
    // The flow from port 80 to port 40000 still counts as HTTP, and each hour stays a separate
    // row.
    assertEquals(Set(("TCP", "HTTP", 300L, 2L), ("TCP", "HTTP", 400L, 1L), ("TCP", "ENC_HTTP", 50L, 1L),
      ("UDP", "DNS", 70L, 1L)), detailed.collect().map(d => (d.protocol, d.service, d.bytes, d.records)).toSet)
    // HTTP totals 300 + 400 = 700 bytes over 3 records. The maxima are taken separately: 400 bytes
    // from the second hour and 2 records from the first.
    assertEquals(Set(sbpapMaxTotals.sbpapMaxTotalsResult("TCP", "HTTP", 700, 3, 400, 2),
      sbpapMaxTotals.sbpapMaxTotalsResult("TCP", "ENC_HTTP", 50, 1, 50, 1),
      sbpapMaxTotals.sbpapMaxTotalsResult("UDP", "DNS", 70, 1, 70, 1)), sbpapMaxTotals(detailed).collect().toSet)
  }

  @Test def flowStatsOfPacketsAndOfBytesPerPacket(): Unit = {
    val flows = df(flow(), flow(packets = 2, bytes = 400), flow(packets = 3, bytes = 900))
    // Packets 1, 2 and 3 give mean 2, sample standard deviation 1, its square 1, minimum 1 and
    // maximum 3. With bpp the values are 100, 200 and 300, so each figure scales by 100, and the
    // square by 10000.
    assertEquals(Seq(flowStats.Result(2, 1, 1, 1, 3)), flowStats(flows).collect().toSeq)
    assertEquals(Seq(flowStats.Result(200, 100, 10000, 100, 300)), flowStats(flows, bpp = true).collect().toSeq)
    // Case-class equality compares doubles with ==, under which NaN never equals itself. So the
    // single-flow result, whose spread is NaN, is compared by its string.
    assertEquals("Result(3.0,NaN,NaN,3.0,3.0)", flowStats(df(flow(packets = 3))).collect().head.toString)
  }
}
