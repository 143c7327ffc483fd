/*
 * Decodes a 40-byte flow record at offset into an RWRec with a body identical, field for field and
 * offset for offset, to FT_RWGENERIC_v0, so both yield the same RWRec from the same bytes. swap
 * selects byte order for each multi-byte read. Fields absent from the layout are zero, and the
 * result goes through maybeClearTCPStateExpanded.
 */
package org.evvavel.netsa.io.silk.io.unpackers

import org.evvavel.netsa.data.net._
import org.evvavel.netsa.io.silk._
import org.evvavel.netsa.io.silk.io._
import org.evvavel.netsa.io.silk.io.BufferUtil._

private[silk] object FT_RWGENERIC_v1 extends Unpacker {
  /**
   * Same field layout as v0: only the first 37 bytes are read; the last 3 of the 40-byte record are
   * skipped.
   */
  val recordLength = 40

  def unpack(buffer: Array[Byte], offset: Int, swap: Boolean, header: Header): RWRec = {
    val sIP           = getIPv4Address(buffer, offset     , swap)
    val dIP           = getIPv4Address(buffer, offset +  4, swap)
    val sPort         = getPort(       buffer, offset +  8, swap)
    val dPort         = getPort(       buffer, offset + 10, swap)
    val protocol      = getProtocol(   buffer, offset + 12, swap)
    val flags         = getTCPFlags(   buffer, offset + 13, swap)
    val input         = getSNMPInterface8(buffer, offset + 14, swap)
    val output        = getSNMPInterface8(buffer, offset + 15, swap)
    val nhIP          = getIPv4Address(buffer, offset + 16, swap)
    // Start time and elapsed are whole seconds from 32-bit words at offsets 20 and 32, with
    // packets and bytes between them at 24 and 28.
    val startTime     = getStartTimeSecs(buffer, offset + 20, swap)
    val packets       = getPackets32(buffer, offset + 24, swap)
    val bytes         = getBytes32(buffer, offset + 28, swap)
    val elapsed       = getElapsedSecs32(buffer, offset + 32, swap)
    val sensor        = getSensor8(buffer, offset + 36, swap)

    // These zeroed defaults fill the constructor arguments that have no source bytes in this
    // layout.
    val flowType  = FlowType(0)
    val initFlags = TCPFlags(0)
    val restFlags = TCPFlags(0)
    val tcpState  = TCPState(0)
    val application = Port(0)
    val memo = 0.toShort

    new RWRec(
      startTime, elapsed, sPort, dPort, protocol, flowType, sensor, flags,
      initFlags, restFlags, tcpState, application, memo,
      input, output, packets, bytes, sIP, dIP, nhIP
    ).maybeClearTCPStateExpanded()
  }
}
