/*
 * The implicits turn signed primitives into unsigned wrappers whose toString shows the unsigned
 * value. Narrowing conversions keep only the low bits.
 */
package org.evvavel.netsa.data.unsigned

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import implicits._

class UnsignedTest {
  @Test def conversionsShowUnsignedValues(): Unit = {
    assertEquals("18446744073709551615", (-1L).toULong.toString)
    assertEquals("4294967295", (-1).toULong.toString)
    assertEquals("4294967295", (-1).unsigned.toString)
    // 0x100000001 keeps its low 32 bits, giving 1. Likewise, 511 as a UByte keeps its low 8 bits,
    // giving 255.
    assertEquals(1L, 0x100000001L.toUInt.toLong)
    assertEquals("65535", '\uffff'.toUShort.toString)
    assertEquals("65535", (-1: Short).unsigned.toString)
    assertEquals("120", 'x'.toULong.toString)
    assertEquals("255", (-1: Byte).toUShort.toString)
    assertEquals("255", (-1: Byte).unsigned.toString)
    assertEquals("255", 511.toUByte.toString)
    assertEquals(-1.toByte, (-1: Byte).toUByte.toByte)
  }
}
