package org.evvavel.netsa.io.silk.io

import java.nio.ByteBuffer
import java.time.temporal.ChronoUnit

import org.evvavel.netsa.io.silk.{Header, RWRec}

/**
 * Decodes one record layout from a ByteBuffer, in the buffer's byte order.
 */
private[silk] trait FlowDecoder {
  val recordLength: Short
  val timePrecision: ChronoUnit
  def decode(buffer: ByteBuffer, offset: Int, header: Header): RWRec
}
