package org.evvavel.netsa.data.unsigned

/**
 * The bits of an 8-bit unsigned value; toInt reads them unsigned.
 */
final case class UByte(toByte: Byte) extends AnyVal {
  def toInt: Int = toByte & 0xff
  override def toString: String = toInt.toString
}
