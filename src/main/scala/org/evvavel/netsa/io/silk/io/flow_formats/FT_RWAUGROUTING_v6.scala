/*
 * Decodes one 50-byte augmented-routing flow record into an RWRec with nanosecond precision. A
 * helper reads the start and end times, protocol, TCP state and flags from the first 16 bytes. The
 * remaining fields are at fixed offsets, with 32-bit interface numbers, and the application comes
 * last at offset 48, ending at byte 50.
 */
package org.evvavel.netsa.io.silk.io.flow_formats

import java.nio.ByteBuffer
import java.time.temporal.ChronoUnit
import org.evvavel.netsa.io.silk.Header
import org.evvavel.netsa.io.silk.RWRec
import org.evvavel.netsa.io.silk.io.FlowDecoder
import org.evvavel.netsa.io.silk.io.BufferUtil.BufferOps

private[silk] object FT_RWAUGROUTING_v6 extends FlowDecoder {
  val recordLength = 50.toShort
  val timePrecision = ChronoUnit.NANOS

  def decode(buffer: ByteBuffer, offset: Int, header: Header) = {
    val (
      startTime,
      endTime,
      protocol,
      tcpState,
      flags,
      initFlags,
      restFlags
    ) = buffer.decodeNanoTimesFlagsProto(offset, header)

    val packets = buffer.getPacketCount32(offset + 16)
    val bytes = buffer.getByteCount32(offset + 20)

    val sIP = buffer.getIPv4Address(offset + 24)
    val dIP = buffer.getIPv4Address(offset + 28)

    val sPort = buffer.getPort(offset + 32)
    val dPort = buffer.getPort(offset + 34)

    val input = buffer.getSNMPInterface32(offset + 36)
    val output = buffer.getSNMPInterface32(offset + 40)

    val nhIP = buffer.getIPv4Address(offset + 44)

    val application = buffer.getPort(offset + 48)

    val sensor = header.packedSensorId
    val flowType = header.packedFlowTypeId
    val memo = 0.toShort

    // Unlike the millisecond decoders, the second argument here is the decoded end time rather
    // than an elapsed duration, and the record is built with new.
    new RWRec(
      startTime,
      endTime,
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
