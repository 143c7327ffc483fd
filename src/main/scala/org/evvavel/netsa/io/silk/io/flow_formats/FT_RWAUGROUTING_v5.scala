/*
 * Decodes one 40-byte augmented-routing flow record at a given offset into an RWRec with
 * millisecond precision. A helper reads the start time, protocol, TCP state and flags from the
 * leading bytes. The other fields are read at fixed offsets, with volumes as 32-bit counts and
 * interfaces as 16-bit values. Sensor and flow type come from the Header, and memo is zero.
 */
package org.evvavel.netsa.io.silk.io.flow_formats

import java.nio.ByteBuffer
import java.time.temporal.ChronoUnit
import org.evvavel.netsa.io.silk.Header
import org.evvavel.netsa.io.silk.RWRec
import org.evvavel.netsa.io.silk.io.BufferUtil.BufferOps
import org.evvavel.netsa.io.silk.io.FlowDecoder

private[silk] object FT_RWAUGROUTING_v5 extends FlowDecoder {
  // sTime
  // protocol
  // tcpState
  // flags (all)
  // initialFlags
  // sessionFlags
  // application
  // sPort
  // dPort
  // elapsed
  // packets
  // bytes
  // sIP
  // dIP
  // nhIP
  // input
  // output

  val recordLength = 40.toShort
  val timePrecision = ChronoUnit.MILLIS

  def decode(buffer: ByteBuffer, offset: Int, header: Header) = {
    val (
      startTime,
      protocol,
      tcpState,
      flags,
      initFlags,
      restFlags
    ) = buffer.decodeTimesFlagsProto(offset, header)

    // The application is stored as a 2-byte value at offset 6 and is read with the same reader
    // used for ports.
    val application = buffer.getPort(offset + 6)

    val sPort = buffer.getPort(offset + 8)
    val dPort = buffer.getPort(offset + 10)

    val elapsed = buffer.getElapsedMillis(offset + 12)
    val packets = buffer.getPacketCount32(offset + 16)
    val bytes = buffer.getByteCount32(offset + 20)

    val sIP = buffer.getIPv4Address(offset + 24)
    val dIP = buffer.getIPv4Address(offset + 28)
    val nhIP = buffer.getIPv4Address(offset + 32)

    // The interfaces occupy the last 4 bytes, 36 to 39, so the record ends exactly at recordLength
    // 40.
    val input = buffer.getSNMPInterface16(offset + 36)
    val output = buffer.getSNMPInterface16(offset + 38)

    val sensor = header.packedSensorId
    val flowType = header.packedFlowTypeId
    val memo = 0.toShort

    RWRec(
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
