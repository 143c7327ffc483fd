package org.evvavel.netsa.mothra.analysis

import org.evvavel.netsa.mothra.analysis.TestFlows._
import org.evvavel.netsa.mothra.analysis.baselining.kynkBeaconing._
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class KynkBeaconingTest {
  /**
   * To port 80 every 60 s from 0 to 240, then to port 443 every 100 s from 1000 to 1300, all from
   * port 1000. Grouped together, the late flow at 1000 ends the first series' regular window.
   */
  @Test def findsFamiliesByEachGroupingAndStrategy(): Unit = {
    val flows = df((0 to 240 by 60).map(s => flow(sPort = 1000, secs = s)) ++
      (1000 to 1300 by 100).map(s => flow(sPort = 1000, dPort = 443, secs = s)): _*)
    for ((by, web, tls) <- Seq((byProtocol _, None, None), (bySPort _, Some(1000), Some(1000)),
        (byDPort _, Some(80), Some(443)))) {
      val series = Set((web, 5L, 60.0), (tls, 4L, 100.0))
      for ((strategy, expected) <- Seq(Strategy.Optimized -> series,
          Strategy.Exhaustive -> (series + ((web, 4L, 60.0))),
          Strategy.StandardDeviation -> series.filter(f => f._3 == 60 || web != tls))) {
        val found = by(flows, Config(strategy = strategy, threshold = 3)).collect()
        assertEquals(expected, found.map(f => (f.key.port, f.flowCount, f.period)).toSet, s"$strategy $web")
      }
    }
  }
}
