/*
 * Decodes a 22-byte, second-precision flow record into an RWRec. Addresses and ports come first,
 * then a timing and volume block read by decodeSbbPef, then protocol and TCP flags in the last two
 * bytes. This layout has no interfaces, next hop, application, memo, initial or rest flags, or
 * state, so these get zero values. Flow type and sensor come from the Header.
 */
package org.evvavel.netsa.io.silk.io.flow_formats

import java.nio.ByteBuffer
import java.time.temporal.ChronoUnit
import java.time.temporal.ChronoUnit.SECONDS

import org.evvavel.netsa.data.net.{IPv4Address, Port, TCPFlags}
import org.evvavel.netsa.io.silk.io.FlowDecoder
import org.evvavel.netsa.io.silk.io.BufferUtil._
import org.evvavel.netsa.io.silk.{Header, RWRec, TCPState}

private[silk] object FT_RWSPLIT_v1 extends FlowDecoder {
  val recordLength: Short = 22.toShort
  val timePrecision: ChronoUnit = SECONDS
  def decode(buffer: ByteBuffer, offset: Int, header: Header): RWRec = {
    val sIP = buffer.getIPv4Address(offset)
    val dIP = buffer.getIPv4Address(offset + 4)

    val sPort = buffer.getPort(offset + 8)
    val dPort = buffer.getPort(offset + 10)

    val (startTime, elapsed, bytes, packets) =
      // Argument order matters: the word at offset + 16 is passed before the one at offset + 12,
      // and the results bind as start, elapsed, bytes, packets.
      buffer.decodeSbbPef(offset + 16, offset + 12, header)

    val protocol = buffer.getProtocol(offset + 20)

    val flags = buffer.getTCPFlags(offset + 21)

    val flowType = header.packedFlowTypeId
    val sensor = header.packedSensorId

    val input = 0
    val output = 0
    val initFlags = TCPFlags(0)
    val restFlags = TCPFlags(0)
    val tcpState = TCPState(0)
    val application = Port(0)
    val memo: Short = 0

    val nhIP = new IPv4Address(0)

    RWRec(
      startTime, elapsed, sPort, dPort, protocol, flowType, sensor,
      flags, initFlags, restFlags, tcpState, application, memo,
      input, output, packets, bytes, sIP, dIP, nhIP
    ).maybeClearTCPStateExpanded
  }
}
