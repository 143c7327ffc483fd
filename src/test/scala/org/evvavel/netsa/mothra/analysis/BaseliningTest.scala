/*
 * Checks the baselining jobs on small flow frames from TestFlows. Each test builds inbound or
 * outbound flows, runs one job and compares the collected rows with results traced by hand. Frames
 * whose row order is unsettled are compared as sets, and single-row or ordered results as
 * sequences.
 */
package org.evvavel.netsa.mothra.analysis

import org.evvavel.netsa.mothra.analysis.TestFlows._
import org.evvavel.netsa.mothra.analysis.baselining._
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BaseliningTest {
  @Test def attackSurfaceRanksServicesAndKeepsBusyOutboundDestinations(): Unit = {
    // Of the four flows to port 80 or 53, three go to TCP port 80 and one to UDP port 53. That
    // gives shares of 75 and 25 and running totals of 75 and 100. The flow to port 40000 appears
    // in no expected result, and z is in no bag.
    val in = df(flow(dIP = "x"), flow(dIP = "x"), flow(dIP = "y"), flow(dIP = "x", dPort = 53, protocol = 17),
      flow(dIP = "z", dPort = 40000))
    // w gets 100 flows to port 443 and v gets one, so all 101 count in the port 443 statistics,
    // while only w stays in the outbound bag and set.
    val out = df(Seq.fill(100)(flow(dIP = "w", dPort = 443)) :+ flow(dIP = "v", dPort = 443): _*)
    val (inStats, outStats, inBag, outBag, inSet, outSet) = attackSurface(in, out)
    assertEquals(Seq(attackSurface.StatsResult(80, 6, 3, 75, 75), attackSurface.StatsResult(53, 17, 1, 25, 100)),
      inStats.collect().toSeq)
    assertEquals(Seq(attackSurface.StatsResult(443, 6, 101, 100, 100)), outStats.collect().toSeq)
    // x's count of 3 includes its UDP flow to port 53, so bags count flows per destination across
    // services.
    assertEquals(Set(attackSurface.BagResult("x", 3), attackSurface.BagResult("y", 1)), inBag.collect().toSet)
    assertEquals(Seq(attackSurface.BagResult("w", 100)), outBag.collect().toSeq)
    assertEquals(Set("x", "y"), inSet.collect().map(_.dIP).toSet)
    assertEquals(Seq("w"), outSet.collect().map(_.dIP).toSeq)
  }

  /** DNS over UDP: three client flows of 50 bytes a packet, one of 100, and one server answer. */
  private val dns = df(flow(dPort = 53, protocol = 17, packets = 2), flow(dPort = 53, protocol = 17, packets = 2),
    flow(dPort = 53, protocol = 17, packets = 2), flow(dPort = 53, protocol = 17),
    flow(sPort = 53, dPort = 1234, protocol = 17, bytes = 300), flow(dPort = 53))

  @Test def bppStatsOfClientsAndServersAccumulateByCount(): Unit = {
    assertEquals(Set(bppStats.Result(50, 3, 75, 75), bppStats.Result(100, 1, 25, 100)),
      bppStats(dns, forClients = true).collect().toSet)
    assertEquals(Seq(bppStats.Result(300, 1, 100, 100)), bppStats(dns).collect().toSeq)
  }

  /**
   * By descending bytes a packet, 100 comes first with 25 percent, and 50 then brings the running
   * total to 100; this is the reverse of the running totals bppStats gives.
   */
  @Test def bppStatsSqlAccumulatesByDescendingBpp(): Unit =
    assertEquals(Set(bppStats_sql.Result(50, 3, 75, 100), bppStats_sql.Result(100, 1, 25, 25)),
      bppStats_sql(dns, forClients = true).collect().toSet)

  @Test def contactSetsKeepHostsBusyBothWaysByDay(): Unit = {
    // h gets flows from x twice, an hour apart, and one from y, and k gets one from x. Only h
    // appears as a source of the outbound flows, and only h's contacts are expected.
    val in = df(flow(sIP = "x", dIP = "h"), flow(sIP = "x", dIP = "h", secs = 3600), flow(sIP = "y", dIP = "h"),
      flow(sIP = "x", dIP = "k"))
    val (inContacts, outContacts) = contactSets(in, df(flow(sIP = "h", dIP = "z")))
    // at(-3 * 3600) is midnight of the day that at() counts from, so both of x's flows to h fall
    // in that day and count 2.
    val day = at(-3 * 3600)
    assertEquals(Set(contactSets.Contact(day, "x", "h", 2), contactSets.Contact(day, "y", "h", 1)),
      inContacts.collect().toSet)
    assertEquals(Seq(contactSets.Contact(day, "h", "z", 1)), outContacts.collect().toSeq)
  }

  @Test def webNarrowFocusRatioDividesServerBytesOutByBytesIn(): Unit = {
    // Only w's 5000-byte flow fits the expected ratio: 5000 bytes out over 600 + 400 bytes in
    // gives 5.0. The 999-byte flow and u's flows add nothing.
    val out = df(flow(sIP = "w", sPort = 80, dPort = 1234, packets = 4, bytes = 5000, flags = 0x10),
      flow(sIP = "w", sPort = 80, dPort = 1234, packets = 3, bytes = 999, flags = 0x10),
      flow(sIP = "u", sPort = 443, dPort = 1234, packets = 4, bytes = 5000))
    val in = df(flow(dIP = "w", bytes = 600), flow(dIP = "w", bytes = 400), flow(dIP = "u"))
    assertEquals(Seq(webNarrowFocusRatio.Result("w", 5.0)), webNarrowFocusRatio(out, in).collect().toSeq)
  }
}
