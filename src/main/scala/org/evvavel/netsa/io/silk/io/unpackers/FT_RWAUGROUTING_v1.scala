/*
 * Decodes one 36-byte routing-augmented flow record into an RWRec, including the next-hop address
 * and the SNMP input and output interfaces. The addresses and ports come first. A helper then
 * reads the time, byte and packet fields at offsets 12, 16 and 20. A second helper merges the
 * protocol byte, TCP state and rest flags into the final protocol and flag values.
 */
package org.evvavel.netsa.io.silk.io.unpackers

import org.evvavel.netsa.data.net._
import org.evvavel.netsa.io.silk._
import org.evvavel.netsa.io.silk.io.{ BufferUtil, Unpacker }
import BufferUtil._

private[silk] object FT_RWAUGROUTING_v1 extends Unpacker {
  val recordLength = 36

  def unpack(buffer: Array[Byte], offset: Int, swap: Boolean, header: Header) = {
    val sIP = getIPv4Address(buffer, offset + 0, swap)
    val dIP = getIPv4Address(buffer, offset + 4, swap)
    val sPort = getPort(buffer, offset + 8, swap)
    val dPort = getPort(buffer, offset + 10, swap)

    val (startTime, packets, bytes, elapsed, inProtocol, _) =
      // The sixth tuple element is discarded, and the protocol is kept only to test whether the
      // flow is TCP.
      BufferUtil.getTimeBytesPacketsFlags(buffer, offset + 12, offset + 16, offset + 20, false, swap, header)

    val isTCP = inProtocol == Protocol.TCP
    // toByte keeps only the lowest eight bits of the 32-bit word at offset 20, which the helper
    // above also reads.
    val protFlags = getInt32(buffer, offset + 20, swap).toByte
    val tcpState = getTCPState(buffer, offset + 26, swap)
    val inRestFlags = getInt8(buffer, offset + 27, swap)
    val (protocol, flags, initFlags, restFlags) =
      BufferUtil.unpackProtoFlags(isTCP, protFlags, tcpState, inRestFlags)

    val application = getApplication(buffer, offset + 24, swap)
    val input = getSNMPInterface16(buffer, offset + 32, swap)
    val output = getSNMPInterface16(buffer, offset + 34, swap)
    val nhIP = getIPv4Address(buffer, offset + 28, swap)
    val flowType = header.packedFlowTypeId
    val sensor = header.packedSensorId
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
