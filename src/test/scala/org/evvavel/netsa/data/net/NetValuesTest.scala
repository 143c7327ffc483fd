/*
 * Checks name and number lookup of ICMP types and YAF SSL object types, their descriptive flags
 * and string forms, and the unsigned reading of SNMP interface numbers. Unknown names throw
 * NoSuchElementException from apply, while get returns None.
 */
package org.evvavel.netsa.data.net

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class NetValuesTest {
  @Test def icmpTypesByNumberAndName(): Unit = {
    val echo = ICMPType(8)
    assertEquals(Some("Echo"), echo.description)
    assertFalse(echo.isDeprecated || echo.isReserved || echo.isUnassigned)
    assertTrue(ICMPType(4).isDeprecated)
    assertTrue(ICMPType(19).isReserved)
    assertTrue(ICMPType(7).isUnassigned)
    assertEquals(ICMPType(0), ICMPType("Echo Reply"))
    assertEquals(Some(ICMPType(14)), ICMPType.get("Timestamp Reply"))
    // Name lookup matches case exactly: "Echo" exists, but "echo" gives None.
    assertEquals(None, ICMPType.get("echo"))
    assertThrows(classOf[NoSuchElementException], () => ICMPType("No Such Type"))
  }

  /**
   * 255 reads back as 255 through both toInt and toString, not as a negative byte.
   */
  @Test def icmpTypesAbove127KeepTheirNumber(): Unit = {
    assertEquals(255, ICMPType(255).toInt)
    assertEquals("ICMPType(255)", ICMPType(255).toString)
    assertTrue(ICMPType(255).isReserved)
    assertFalse(ICMPType(254).isReserved)
    assertEquals(Some("RFC3692-style Experiment 2"), ICMPType(254).description)
    assertEquals(ICMPType(253), ICMPType("RFC3692-style Experiment 1"))
    assertTrue(ICMPType(128).isUnassigned)
  }

  @Test def sslObjectTypes(): Unit = {
    val cn = YAFSSLObjectType("commonName")
    assertEquals(3, cn.value)
    assertEquals(Some("organizationName"), YAFSSLObjectType(10).objectType)
    assertEquals("YAFSSLObjectType(6/countryName)", YAFSSLObjectType.get("countryName").get.toString)
    // An unknown number still builds a value, shown with "-" in place of a name.
    assertEquals("YAFSSLObjectType(999/-)", YAFSSLObjectType(999).toString)
    assertThrows(classOf[NoSuchElementException], () => YAFSSLObjectType("nope"))
  }

  @Test def snmpInterface(): Unit = {
    // 65535 narrowed to a short is -1, and -1 given is shown as 4294967295, so the value is read
    // as unsigned 32 bits.
    assertEquals(-1.toShort, SNMPInterface(65535).toShort)
    assertEquals("SNMPInterface(4294967295)", SNMPInterface(-1).toString)
  }
}
