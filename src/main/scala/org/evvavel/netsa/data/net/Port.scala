package org.evvavel.netsa.data.net

/**
 * A 16-bit port (or application) number; prints unsigned.
 */
final case class Port(toShort: Short) extends AnyVal {
  def toInt: Int = toShort & 0xffff
  override def toString: String = s"Port($toInt)"
}
