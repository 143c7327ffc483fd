/*
 * Decodes one 36-byte augmented-routing flow record at a given buffer offset into an RWRec with
 * millisecond time precision. A shared helper unpacks the first 16 bytes into times, volumes,
 * protocol, flags, TCP state and application. The remaining fields sit at fixed offsets after that
 * block. Sensor and flow type come from the file Header rather than the record, and memo is always
 * zero.
 */
package org.evvavel.netsa.io.silk.io.flow_formats

import java.nio.ByteBuffer
import java.time.temporal.ChronoUnit
import org.evvavel.netsa.io.silk.Header
import org.evvavel.netsa.io.silk.RWRec
import org.evvavel.netsa.io.silk.io.BufferUtil.BufferOps
import org.evvavel.netsa.io.silk.io.FlowDecoder

private[silk] object FT_RWAUGROUTING_v4 extends FlowDecoder {
  // sTime
  // elapsed
  // sPort
  // dPort
  // protocol
  // flags (all)
  // initialFlags
  // sessionFlags
  // attributes
  // application
  // memo (unused)
  // input
  // output
  // packets
  // bytes
  // sIP
  // dIP
  // nhIP

  val recordLength = 36.toShort
  val timePrecision = ChronoUnit.MILLIS

  def decode(buffer: ByteBuffer, offset: Int, header: Header) = {
    val (
      startTime,
      elapsed,
      packets,
      bytes,
      protocol,
      flags,
      initFlags,
      restFlags,
      tcpState,
      application
    ) = buffer.decodeFlagsTimesVolumes(offset, 16, false, header)

    // Fixed fields start right after the 16-byte helper block, and the last IP ends at offset 36,
    // which matches recordLength.
    val sPort = buffer.getPort(offset + 16)
    val dPort = buffer.getPort(offset + 18)

    val input = buffer.getSNMPInterface16(offset + 20)
    val output = buffer.getSNMPInterface16(offset + 22)

    val sIP = buffer.getIPv4Address(offset + 24)
    val dIP = buffer.getIPv4Address(offset + 28)
    val nhIP = buffer.getIPv4Address(offset + 32)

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
