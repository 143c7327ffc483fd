package org.evvavel.netsa.data.net

/**
 * An IP protocol number.
 */
final case class Protocol(toByte: Byte) extends AnyVal

object Protocol {
  val TCP: Protocol = Protocol(6)
}
