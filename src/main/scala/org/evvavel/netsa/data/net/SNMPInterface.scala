package org.evvavel.netsa.data.net

import scala.language.implicitConversions

/**
 * Encapsulates a 32-bit SNMP interface value
 * @constructor Creates a SNMPInterface from a 32-bit Int value
 * @param toInt SNMP index to use
 */
final case class SNMPInterface(val toInt: Int) extends AnyVal {
  /**
   * Keeps only the low 16 bits, so 65535 becomes -1.
   */
  def toShort = toInt.toShort
  /**
   * Prints unsigned, so toInt -1 shows as 4294967295.
   */
  override def toString = s"SNMPInterface(${Integer.toUnsignedLong(toInt)})"
}

object SNMPInterface {
  /**
   * Lets a raw Int stand for an interface, as in `input = 0`.
   */
  implicit def fromInt(i: Int): SNMPInterface = SNMPInterface(i)
}
