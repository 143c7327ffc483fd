package org.evvavel.netsa.data.net

import scala.language.implicitConversions

/**
 * An IP protocol number.
 */
final case class Protocol(toByte: Byte) extends AnyVal

object Protocol {
  val TCP: Protocol = Protocol(6)

  implicit def fromByte(b: Byte): Protocol = Protocol(b)
}
