/*
 * Decodes one 32-byte, millisecond-precision flow record from a ByteBuffer into an RWRec. Flow
 * type and sensor come from the file Header, not from the record. decodeFlagsTimesVolumes reads
 * the first 12 bytes and yields times, volumes, protocol and every flag field. Ports, 16-bit
 * interfaces and three IPv4 addresses follow at fixed offsets.
 */
package org.evvavel.netsa.io.silk.io.flow_formats

import java.nio.ByteBuffer
import java.time.temporal.ChronoUnit.MILLIS

import org.evvavel.netsa.io.silk.io.FlowDecoder
import org.evvavel.netsa.io.silk.io.BufferUtil._
import org.evvavel.netsa.io.silk.{Header, RWRec}

private[silk] object FT_RWROUTED_v5 extends FlowDecoder {
  /**
   * Layout: bytes 0-11 hold times, volumes and flags; 12-15 hold the ports; 16-19 the interfaces;
   * 20-31 the source, destination and next-hop addresses.
   */
  val recordLength = 32.toShort
  val timePrecision = MILLIS
  def decode(buffer: ByteBuffer, offset: Int, header: Header): RWRec = {
    val (startTime, elapsed, packets, bytes, protocol, flags, initFlags, restFlags, tcpState, application) =
      buffer.decodeFlagsTimesVolumes(offset, 12, false, header)

    val sPort = buffer.getPort(offset + 12)
    val dPort = buffer.getPort(offset + 14)
    val input = buffer.getSNMPInterface16(offset + 16)
    val output = buffer.getSNMPInterface16(offset + 18)
    val sIP = buffer.getIPv4Address(offset + 20)
    val dIP = buffer.getIPv4Address(offset + 24)
    val nhIP = buffer.getIPv4Address(offset + 28)

    val flowType = header.packedFlowTypeId
    val sensor = header.packedSensorId

    val memo = 0.toShort

    RWRec(
      startTime, elapsed, sPort, dPort, protocol, flowType, sensor,
      flags, initFlags, restFlags, tcpState, application, memo,
      input, output, packets, bytes, sIP, dIP, nhIP
    ).maybeClearTCPStateExpanded
  }
}
