package org.evvavel.netsa.io.silk

import org.evvavel.netsa.data.net.TCPFlags
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows}
import org.junit.jupiter.api.Test

class FlagLettersTest {
  @Test def readsLettersAndMasks(): Unit = {
    assertEquals(TCPFlags(0x1f), TCPFlags.ofString("SFRPA"))
    assertEquals(TCPFlags.ofString("S"), TCPFlags(0x12) & TCPFlags.ofString("SFRPA") & TCPFlags.ofString("SF"))
    assertEquals(TCPState(0x0f), TCPState.ofString("SCTF"))
    assertEquals(TCPState.ofString("T"), TCPState(0x84.toByte) & TCPState.ofString("CT"))
    assertThrows(classOf[NoSuchElementException], () => TCPFlags.ofString("SX"))
  }
}
