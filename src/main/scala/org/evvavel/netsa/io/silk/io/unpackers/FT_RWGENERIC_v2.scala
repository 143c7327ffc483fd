/*
 * Decodes one 48-byte flow record at offset into an RWRec, with swap choosing byte order. This
 * layout carries 16-bit interfaces and sensor, 32-bit packets and bytes read directly, a flow
 * type, three separate TCP flag bytes and a TCP state byte, so only application and memo are
 * zeroed. The result goes through maybeClearTCPStateExpanded before return.
 */
package org.evvavel.netsa.io.silk.io.unpackers

import org.evvavel.netsa.data.net._
import org.evvavel.netsa.io.silk._
import org.evvavel.netsa.io.silk.io._
import org.evvavel.netsa.io.silk.io.BufferUtil._

private[silk] object FT_RWGENERIC_v2 extends Unpacker {
  val recordLength = 48

  def unpack(buffer: Array[Byte], offset: Int, swap: Boolean, header: Header): RWRec = {
    val sIP           = getIPv4Address(buffer, offset     , swap)
    val dIP           = getIPv4Address(buffer, offset +  4, swap)
    val sPort         = getPort(       buffer, offset +  8, swap)
    val dPort         = getPort(       buffer, offset + 10, swap)
    val nhIP          = getIPv4Address(buffer, offset + 12, swap)
    val input         = getSNMPInterface16(buffer, offset + 16, swap)
    val output        = getSNMPInterface16(buffer, offset + 18, swap)
    val startTime     = getStartTimeSecs(buffer, offset + 20, swap)
    val elapsed       = getElapsedSecs32(buffer, offset + 24, swap)
    val packets       = getPackets32(buffer, offset + 28, swap)
    val bytes         = getBytes32(buffer, offset + 32, swap)
    val protocol      = getProtocol(buffer, offset + 36, swap)
    val flowType      = getFlowType(buffer, offset + 37, swap)
    val sensor        = getSensor16(buffer, offset + 38, swap)
    // flags, initFlags and restFlags are three consecutive single bytes at 40 to 42, followed by
    // tcpState at 43; bytes 44 to 47 are not read.
    val flags         = getTCPFlags(buffer, offset + 40, swap)
    val initFlags     = getTCPFlags(buffer, offset + 41, swap)
    val restFlags     = getTCPFlags(buffer, offset + 42, swap)
    val tcpState      = getTCPState(buffer, offset + 43, swap)

    val application = Port(0)
    val memo = 0.toShort

    new RWRec(
      startTime, elapsed, sPort, dPort, protocol, flowType, sensor, flags,
      initFlags, restFlags, tcpState, application, memo,
      input, output, packets, bytes, sIP, dIP, nhIP
    ).maybeClearTCPStateExpanded()
  }
}
