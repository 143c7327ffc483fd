package org.evvavel.netsa.data.net

/**
 * The eight TCP flag bits of a flow: F S R P A U E C, from bit 0 up.
 */
final case class TCPFlags(toByte: Byte) extends AnyVal {
  def &(other: TCPFlags): TCPFlags = TCPFlags((toByte & other.toByte).toByte)
  def fin: Boolean = bit(0)
  def syn: Boolean = bit(1)
  def rst: Boolean = bit(2)
  def psh: Boolean = bit(3)
  def ack: Boolean = bit(4)
  private def bit(i: Int): Boolean = (toByte >> i & 1) != 0
}

object TCPFlags {
  /**
   * Reads flag letters, as in "SFRPA".
   */
  def ofString(s: String): TCPFlags = TCPFlags(letterBits(s, "FSRPAUEC"))
}
