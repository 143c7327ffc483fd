package org.evvavel.netsa.io.silk

import org.evvavel.netsa.data.net.letterBits

/**
 * Attribute bits of a flow, from bit 0 up: F (FIN followed by more packets), S (packets all of one
 * size), T (ended by the active timeout), C (continues a timed-out flow); bit 7 (Expanded) marks
 * that initFlags and restFlags were stored.
 */
final case class TCPState(toByte: Byte) extends AnyVal {
  def &(other: TCPState): TCPState = TCPState((toByte & other.toByte).toByte)
}

object TCPState {
  private[silk] val Expanded: Byte = 0x80.toByte

  /**
   * Reads attribute letters, as in "SCTF".
   */
  def ofString(s: String): TCPState = TCPState(letterBits(s, "FSTC"))
}
