package org.evvavel.netsa.data.unsigned

/**
 * The bits of a 32-bit unsigned value; toLong reads them unsigned.
 */
final case class UInt(toInt: Int) extends AnyVal {
  def toLong: Long = Integer.toUnsignedLong(toInt)
  override def toString: String = Integer.toUnsignedString(toInt)
}
