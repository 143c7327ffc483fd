/*
 * Decodes one 44-byte flow record at offset into an RWRec, with swap choosing byte order for every
 * multi-byte read. Unlike the 40-byte layouts, it rebuilds start time and duration to millisecond
 * precision. It joins whole seconds from two words with millisecond parts packed into the low bits
 * of two later words, which also carry packets, bpp and two flag bits. unpackProtoFlags then
 * splits protocol and TCP flags according to isTcp.
 */
package org.evvavel.netsa.io.silk.io.unpackers

import org.evvavel.netsa.io.silk._
import org.evvavel.netsa.io.silk.io._
import org.evvavel.netsa.io.silk.io.BufferUtil._

private[silk] object FT_RWFILTER_v4 extends Unpacker {
  val recordLength = 44

  def unpack(buffer: Array[Byte], offset: Int, swap: Boolean, header: Header): RWRec = {
    val sIP           = getIPv4Address(buffer, offset     , swap)
    val dIP           = getIPv4Address(buffer, offset +  4, swap)
    val sPort         = getPort(       buffer, offset +  8, swap)
    val dPort         = getPort(       buffer, offset + 10, swap)
    val nhIP          = getIPv4Address(buffer, offset + 12, swap)
    val input         = getSNMPInterface16(buffer, offset + 16, swap)
    val output        = getSNMPInterface16(buffer, offset + 18, swap)
    val startTimeSecs = getInt32(buffer, offset + 20, swap)
    val elapsedSecs   = getInt32(buffer, offset + 24, swap)

    // packed words: top 20 bits hold packets / bytes-per-packet,
    // low 10 bits hold the millisecond parts of start time / elapsed
    val packetsStartTimeMs = getInt32(buffer, offset + 28, swap)
    val bbElapsedMs        = getInt32(buffer, offset + 32, swap)

    // toUnsignedLong keeps second counts of 2^31 and above positive. For example, 1000 seconds
    // with low bits 250 yields 1000250 ms. The 0x3FF mask admits 0 to 1023.
    val startTime = java.time.Instant.ofEpochMilli(
      java.lang.Integer.toUnsignedLong(startTimeSecs) * 1000 + (packetsStartTimeMs & 0x3FF)
    )
    val elapsed   = java.time.Duration.ofMillis(
      java.lang.Integer.toUnsignedLong(elapsedSecs) * 1000 + (bbElapsedMs & 0x3FF)
    )

    val inPackets = (packetsStartTimeMs >> 12) & 0xFFFFF
    val pFlag     =  (packetsStartTimeMs & 0x00000800) != 0
    // Bits 10 and 11 sit between the millisecond field and the packet count; in bbElapsedMs those
    // two bits are not read.
    val isTcp     =  (packetsStartTimeMs & 0x00000400) != 0
    val bpp       = (bbElapsedMs >> 12) & 0xFFFFF
    val sensor    = getSensor16(buffer, offset + 36, swap)
    val flowType  = getFlowType(buffer, offset + 38, swap)
    val protFlags = getInt8(    buffer, offset + 39, swap)
    val application = getPort(buffer, offset + 40, swap)
    val tcpState  = getTCPState(buffer, offset + 42, swap)
    val inRestFlags = getInt8(buffer, offset + 43, swap)

    val (bytes, packets) = unpackBytesPackets(bpp, inPackets, pFlag)
    val (protocol, flags, initFlags, restFlags) =
      unpackProtoFlags(isTcp, protFlags, tcpState, inRestFlags)

    val memo = 0.toShort

    new RWRec(
      startTime, elapsed, sPort, dPort, protocol, flowType, sensor, flags,
      initFlags, restFlags, tcpState, application, memo,
      input, output, packets, bytes, sIP, dIP, nhIP
    )
  }
}
