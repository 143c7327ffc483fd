/*
 * Decodes one 36-byte routing-augmented record into an RWRec. A single helper call yields the
 * time, volume, protocol, flag, TCP state and application values. Ports, SNMP interfaces and the
 * three IPv4 addresses then follow at fixed offsets 16 to 35. Sensor and flow type come from the
 * header, and memo is fixed at zero.
 */
package org.evvavel.netsa.io.silk.io.unpackers

import org.evvavel.netsa.io.silk._
import org.evvavel.netsa.io.silk.io.{ BufferUtil, Unpacker }
import BufferUtil._

private[silk] object FT_RWAUGROUTING_v4 extends Unpacker {
  val recordLength = 36

  def unpack(buffer: Array[Byte], offset: Int, swap: Boolean, header: Header) = {
    val (startTime, elapsed, packets, bytes, protocol, flags, initFlags, restFlags, tcpState, application) =
      unpackFlagsTimesVolumes(buffer, offset, 16, false, swap, header)

    val sPort = getPort(buffer, offset + 16, swap)
    val dPort = getPort(buffer, offset + 18, swap)
    val input = getSNMPInterface16(buffer, offset + 20, swap)
    val output = getSNMPInterface16(buffer, offset + 22, swap)
    val sIP = getIPv4Address(buffer, offset + 24, swap)
    val dIP = getIPv4Address(buffer, offset + 28, swap)
    // nhIP is the last read and ends at byte 35, which matches recordLength.
    val nhIP = getIPv4Address(buffer, offset + 32, swap)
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
