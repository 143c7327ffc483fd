package org.evvavel.netsa.data.net

/**
 * An IPv4 address in the 32 bits of an Int; prints as a dotted quad.
 */
final case class IPv4Address(toInt: Int) extends AnyVal {
  override def toString: String = Seq(24, 16, 8, 0).map(s => toInt >>> s & 0xff).mkString(".")
}
