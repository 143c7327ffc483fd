package org.evvavel.netsa.data.unsigned

/**
 * The bits of a 64-bit unsigned value, shown unsigned.
 */
final case class ULong(toLong: Long) extends AnyVal {
  override def toString: String = java.lang.Long.toUnsignedString(toLong)
}
