/*
 * Decodes a 24-byte, millisecond-precision flow record into an RWRec. Its first 12 bytes go
 * through decodeFlagsTimesVolumes with the same arguments FT_RWROUTED_v5 uses. Ports then sit at
 * bytes 12-15 and IPv4 addresses at 16-23. Flow type and sensor come from the Header.
 */
package org.evvavel.netsa.io.silk.io.flow_formats

import java.nio.ByteBuffer
import java.time.temporal.ChronoUnit
import java.time.temporal.ChronoUnit.MILLIS

import org.evvavel.netsa.data.net.IPv4Address
import org.evvavel.netsa.io.silk.io.FlowDecoder
import org.evvavel.netsa.io.silk.io.BufferUtil._
import org.evvavel.netsa.io.silk.{Header, RWRec}

private[silk] object FT_RWSPLIT_v5 extends FlowDecoder {
  val recordLength: Short = 24.toShort
  val timePrecision: ChronoUnit = MILLIS
  def decode(buffer: ByteBuffer, offset: Int, header: Header): RWRec = {
    val (startTime, elapsed, packets, bytes, protocol, flags, initFlags, restFlags, tcpState, application) =
      buffer.decodeFlagsTimesVolumes(offset, 12, false, header)

    val sPort = buffer.getPort(offset + 12)
    val dPort = buffer.getPort(offset + 14)

    val sIP = buffer.getIPv4Address(offset + 16)
    val dIP = buffer.getIPv4Address(offset + 20)

    val flowType = header.packedFlowTypeId
    val sensor = header.packedSensorId

    // This layout stores no interface or next-hop data, so these fields, like memo, are zero.
    val input = 0
    val output = 0

    val memo: Short = 0
    val nhIP = new IPv4Address(0)

    RWRec(
      startTime, elapsed, sPort, dPort, protocol, flowType, sensor,
      flags, initFlags, restFlags, tcpState, application, memo,
      input, output, packets, bytes, sIP, dIP, nhIP
    ).maybeClearTCPStateExpanded
  }
}
