package org.evvavel.netsa.io.silk.io

import org.evvavel.netsa.io.silk.{Header, RWRec}

/**
 * Unpacks one record layout from a byte array; `swap` marks little-endian records.
 */
private[silk] trait Unpacker {
  val recordLength: Int
  def unpack(buffer: Array[Byte], offset: Int, swap: Boolean, header: Header): RWRec
}
