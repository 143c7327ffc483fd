/*
 * Decodes one 40-byte routing-augmented record into an RWRec. Through dIP at offset 28 its layout
 * matches the 32-byte augmented v5 record. It then appends a next-hop address at offset 32 and
 * 16-bit input and output interfaces at 36 and 38. Sensor and flow type are taken from the header,
 * and memo is fixed at zero.
 */
package org.evvavel.netsa.io.silk.io.unpackers

import org.evvavel.netsa.io.silk._
import org.evvavel.netsa.io.silk.io.{ BufferUtil, Unpacker }
import BufferUtil._

private[silk] object FT_RWAUGROUTING_v5 extends Unpacker {
  val recordLength = 40

  def unpack(buffer: Array[Byte], offset: Int, swap: Boolean, header: Header) = {
    val (startTime, protocol, tcpState, flags, initFlags, restFlags) =
      BufferUtil.unpackTimesFlagsProto(buffer, offset, swap, header)

    // The application value is a 16-bit field, read with the same reader used for the ports.
    val application = getPort(buffer, offset + 6, swap)
    val sPort = getPort(buffer, offset + 8, swap)
    val dPort = getPort(buffer, offset + 10, swap)
    val elapsed = getElapsed(buffer, offset + 12, swap)
    val packets = getPackets32(buffer, offset + 16, swap)
    val bytes = getBytes32(buffer, offset + 20, swap)
    val sIP = getIPv4Address(buffer, offset + 24, swap)
    val dIP = getIPv4Address(buffer, offset + 28, swap)
    val nhIP = getIPv4Address(buffer, offset + 32, swap)
    val input = getSNMPInterface16(buffer, offset + 36, swap)
    val output = getSNMPInterface16(buffer, offset + 38, swap)
    val sensor = header.packedSensorId
    val flowType = header.packedFlowTypeId
    val memo: Short = 0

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
