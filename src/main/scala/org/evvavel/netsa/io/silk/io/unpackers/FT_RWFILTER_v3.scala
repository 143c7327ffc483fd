/*
 * Decodes one fixed 40-byte flow record starting at offset into an RWRec, reading each field at a
 * fixed byte offset with the BufferUtil getters, which take swap to choose byte order. Packet
 * count, a flag and the flow type come from one packed 32-bit word, and bpp comes from another;
 * unpackBytesPackets turns these into the byte and packet totals. Fields this layout does not hold
 * are filled with zero.
 */
package org.evvavel.netsa.io.silk.io.unpackers

import org.evvavel.netsa.data.net._
import org.evvavel.netsa.io.silk._
import org.evvavel.netsa.io.silk.io._
import org.evvavel.netsa.io.silk.io.BufferUtil._

private[silk] object FT_RWFILTER_v3 extends Unpacker {
  val recordLength = 40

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
    // packed word: packets in the top 20 bits, packets flag at 0x800,
    // flow type in the low byte
    val pktsFtype     = getInt32(buffer, offset + 28, swap)
    // The arithmetic shift is followed by a mask, which drops the sign bits. For example, word
    // 0x00005803 gives inPackets 5, pFlag true and flowType 3.
    val inPackets     = (pktsFtype >> 12) & 0xFFFFF
    val pFlag         =  (pktsFtype & 0x00000800) != 0
    // toByte keeps only bits 0 to 7, so bits 8 to 10 of the word are not read.
    val flowType      =  pktsFtype.toByte
    // bytes-per-packet value lives in the top 20 bits
    val bpp           = (getInt32(buffer, offset + 32, swap) >> 12) & 0xFFFFF
    val sensor        = getSensor16(buffer, offset + 36, swap)
    val protocol      = getProtocol(buffer, offset + 38, swap)
    val flags         = getTCPFlags(buffer, offset + 39, swap)

    val (bytes, packets) = unpackBytesPackets(bpp, inPackets, pFlag)

    val initFlags = TCPFlags(0)
    val restFlags = TCPFlags(0)
    val tcpState  = TCPState(0)
    val application = Port(0)
    val memo = 0.toShort

    new RWRec(
      startTime, elapsed, sPort, dPort, protocol, flowType, sensor, flags,
      initFlags, restFlags, tcpState, application, memo,
      input, output, packets, bytes, sIP, dIP, nhIP
    )
  }
}
