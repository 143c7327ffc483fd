package org.evvavel.netsa.data.unsigned

/**
 * The bits of a 16-bit unsigned value; toInt reads them unsigned.
 */
final case class UShort(toShort: Short) extends AnyVal {
  def toInt: Int = toShort & 0xffff
  override def toString: String = toInt.toString
}

object UShort {
  def apply(c: Char): UShort = new UShort(c.toShort)
  /** Keeps the low 16 bits. */
  def apply(i: Int): UShort = new UShort(i.toShort)
}
