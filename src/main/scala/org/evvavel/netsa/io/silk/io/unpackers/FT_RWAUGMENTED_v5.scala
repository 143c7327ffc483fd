/*
 * Decodes one 32-byte augmented flow record from a byte buffer into an RWRec. A shared helper
 * returns the start time, protocol, TCP state and the three flag sets. Every other field is read
 * at a fixed offset from 6 to 31, and each read honours swap for byte order. Sensor and flow type
 * come from the file header, not from the record.
 */
package org.evvavel.netsa.io.silk.io.unpackers

import org.evvavel.netsa.data.net._
import org.evvavel.netsa.io.silk._
import org.evvavel.netsa.io.silk.io.{ BufferUtil, Unpacker }
import BufferUtil._

private[silk] object FT_RWAUGMENTED_v5 extends Unpacker {
  /**
   * This matches the highest read: dIP takes four bytes at offset 28 and ends at byte 31.
   */
  val recordLength = 32

  def unpack(buffer: Array[Byte], offset: Int, swap: Boolean, header: Header) = {
    val (startTime, protocol, tcpState, flags, initFlags, restFlags) =
      BufferUtil.unpackTimesFlagsProto(buffer, offset, swap, header)

    val application = getPort(buffer, offset + 6, swap)
    val sPort = getPort(buffer, offset + 8, swap)
    val dPort = getPort(buffer, offset + 10, swap)
    val elapsed = getElapsed(buffer, offset + 12, swap)
    val packets = getPackets32(buffer, offset + 16, swap)
    val bytes = getBytes32(buffer, offset + 20, swap)
    val sIP = getIPv4Address(buffer, offset + 24, swap)
    val dIP = getIPv4Address(buffer, offset + 28, swap)
    val sensor = header.packedSensorId
    val flowType = header.packedFlowTypeId
    val memo: Short = 0
    // This format carries no routing information
    val input = 0
    val output = 0
    val nhIP = new IPv4Address(0)

    new RWRec(
      startTime,
      elapsed,
      sPort,
      dPort,
      protocol,
      flowType,
      sensor,
      flags,
      initFlags,
      restFlags,
      tcpState,
      application,
      memo,
      input,
      output,
      packets,
      bytes,
      sIP,
      dIP,
      nhIP)
  }
}
