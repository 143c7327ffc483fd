/*
 * Checks the scanner, spam and SSH tunnel detectors on hand-built flows. Each test traces which
 * sources or flows a detector should keep and which extra flows it must ignore. Small local
 * helpers fix the fields a detector looks at, so that each case differs from the others in one
 * field.
 */
package org.evvavel.netsa.mothra.analysis

import org.evvavel.netsa.mothra.analysis.TestFlows._
import org.evvavel.netsa.mothra.analysis.baselining.kynkBeaconing.Flow
import org.evvavel.netsa.mothra.analysis.scanners.{ntpScanning, synScanHost}
import org.evvavel.netsa.mothra.analysis.spam_detection.spamDetect
import org.evvavel.netsa.mothra.analysis.ssh_session_detection.sshTunnel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * The class-level spark.implicits import supplies the encoder that tunnels.as[Flow] needs.
 */
class DetectionTest {
  import spark.implicits._

  @Test def ntpScanningFlagsSourcesOfManyServers(): Unit = {
    def ntp(sIP: String, dIP: String, sPort: Int = 1234, dPort: Int = 123) =
      flow(sIP = sIP, dIP = dIP, sPort = sPort, dPort = dPort, protocol = 17)
    // s sends three UDP flows from port 1234 to port 123, to two servers, which matches the
    // expected 3 and 2. Its flow from port 123 and its TCP flow are left out. q reaches one
    // server, below the threshold of 2.
    val in = df(ntp("s", "n1"), ntp("s", "n1"), ntp("s", "n2"), ntp("s", "n3", sPort = 123), ntp("q", "n1"),
      flow(sIP = "s", dIP = "n4", dPort = 123))
    val (stats, scanners, all) = ntpScanning(in, df(ntp("n1", "s", 123, 1234)), dIPDistinctThresh = 2)
    assertEquals(Seq(ntpScanning.Result("s", 3, 2)), stats.collect().toSeq)
    assertEquals(Seq("s"), scanners.collect().toSeq)
    // all still holds each of the six inbound flows.
    assertEquals(6, all.count())
  }

  @Test def synScanHostFindsScannersAndTheirResponders(): Unit = {
    def syn(dIP: String, secs: Long, packets: Long = 1) =
      flow(sIP = "s", dIP = dIP, secs = secs, packets = packets, flags = 0x02)
    // s sends nine SYN-only flows (flags 0x02) to t1, t2 and t3 within five minutes. q's two flows
    // give a second source, which the expected results leave out.
    val in = df(syn("t1", 0), syn("t2", 30), syn("t3", 90), syn("t1", 100, 2), syn("t2", 130), syn("t3", 150),
      syn("t1", 200), syn("t2", 250), syn("t3", 260), flow(sIP = "q", dIP = "t1", flags = 0x12),
      flow(sIP = "q", dIP = "t2", flags = 0x02))
    // t1 answers s with SYN-ACK (0x12), so t1 is expected as a responder. t2 answers q, which is
    // no scanner.
    val out = df(flow(sIP = "t1", dIP = "s", flags = 0x12), flow(sIP = "t2", dIP = "q", flags = 0x12))
    val (stats, bins, scanners, responders, sessionIn, sessionOut) = synScanHost(in, out, tgtCountThresh = 2)
    assertEquals(Seq(synScanHost.ScanStat("s", 9, 1, 1, 3)), stats.collect().toSeq)
    // Records by minute 2, 1, 2, 1, 2: the running share follows time.
    assertEquals(Seq(at(0) -> 25.0, at(60) -> 37.5, at(120) -> 62.5, at(180) -> 75.0, at(240) -> 100.0),
      bins.collect().sortBy(_.time.getTime).map(b => b.time -> b.cumulPct).toSeq)
    // Each frame has one string column. Joining its values lets a single-row result compare equal
    // to a plain name.
    assertEquals(Seq("s", "t1"), Seq(scanners, responders).map(_.collect().map(_.getString(0)).mkString))
    assertEquals(Seq(3L, 1L), Seq(sessionIn.count(), sessionOut.count()))
  }

  @Test def spamDetectKeepsSourcesMostlySendingMail(): Unit = {
    // mail builds ten flows to port 25, one each second from second 0, all with the given TCP
    // flags.
    def mail(sIP: String, flags: Byte) = Seq.tabulate(10)(s => flow(sIP = sIP, dPort = 25, secs = s, flags = flags))
    // m mixes flags 0x13 and 0x16 over its ten mail flows and has one flow elsewhere. n has ten
    // mail flows and two elsewhere, and o sends only mail. The expected sources are m and o, both
    // in the hour starting at at(0).
    val flows = df(mail("m", 0x13).take(5) ++ mail("m", 0x16).take(5) ++ mail("n", 0x13) ++
      mail("o", 0x13) ++ Seq(flow(sIP = "m"), flow(sIP = "n"), flow(sIP = "n")): _*)
    assertEquals(Seq(spamDetect.SipByHour(at(0), "m"), spamDetect.SipByHour(at(0), "o")),
      spamDetect(flows).collect().sortBy(_.sIP).toSeq)
  }

  /** Two short tunnel flows, a long one in two records (timed out, then continued), and one to port 22. */
  @Test def sshTunnelKeepsShortFlowsAndJoinsLongOnes(): Unit = {
    // The short flow goes to port 2222 with application 22, initial flags SYN, later flags 0x18, 9
    // packets and the default elapsed time of 1000.
    val short = flow(dPort = 2222, application = 22, initFlags = 0x02, restFlags = 0x18, packets = 9)
    val long = short.copy(sPort = 5000, tcpState = 0x04)
    // The two long records differ only in start time and tcpState, and they are expected as one
    // flow of elapsed 2000 and 18 packets. The flow to port 22 is not kept.
    val tunnels = sshTunnel(df(short, short.copy(startTime = at(60)), long,
      long.copy(startTime = at(60), tcpState = 0x08), short.copy(dPort = 22)))
    // Sorting the tuples makes the comparison independent of row order.
    assertEquals(Seq((1234, 1000L, 9L), (1234, 1000L, 9L), (5000, 2000L, 18L)),
      tunnels.as[Flow].collect().map(f => (f.sPort, f.elapsed, f.packets)).sorted.toSeq)
  }
}
