/*
 * Decodes a 24-byte, millisecond-precision flow record into an RWRec. Addresses and ports fill
 * bytes 0-11. getTimeBytesPacketsFlags combines the three 4-byte words at offsets 12, 16 and 20
 * into times, volumes, protocol and flags. Interfaces, next hop, application, memo, initial and
 * rest flags, and state are zeroed; flow type and sensor come from the Header.
 */
package org.evvavel.netsa.io.silk.io.flow_formats

import java.nio.ByteBuffer
import java.time.temporal.ChronoUnit
import java.time.temporal.ChronoUnit.MILLIS

import org.evvavel.netsa.data.net.{IPv4Address, Port, TCPFlags}
import org.evvavel.netsa.io.silk.io.FlowDecoder
import org.evvavel.netsa.io.silk.io.BufferUtil._
import org.evvavel.netsa.io.silk.{Header, RWRec, TCPState}

private[silk] object FT_RWSPLIT_v3 extends FlowDecoder {
  val recordLength = 24.toShort
  val timePrecision: ChronoUnit = MILLIS
  def decode(buffer: ByteBuffer, offset: Int, header: Header): RWRec = {
    val sIP = buffer.getIPv4Address(offset)
    val dIP = buffer.getIPv4Address(offset + 4)

    val sPort = buffer.getPort(offset + 8)
    val dPort = buffer.getPort(offset + 10)

    // This helper returns packets before bytes and elapsed after them, an order unlike
    // decodeSbbPef's. Each name must match its tuple position.
    val (startTime, packets, bytes, elapsed, protocol, flags) =
      buffer.getTimeBytesPacketsFlags(offset + 12, offset + 16, offset + 20, false, header)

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
