package org.evvavel.netsa.io.silk.io

import java.nio.{ByteBuffer, ByteOrder}
import java.time.{Duration, Instant}

import org.evvavel.netsa.data.net.{IPv4Address, Port, Protocol, SNMPInterface, TCPFlags}
import org.evvavel.netsa.io.silk.{FlowType, Header, TCPState}

/**
 * Field readers of packed records. BufferOps reads a ByteBuffer at absolute offsets in its byte
 * order; the byte-array functions read through it, on the array wrapped little-endian when `swap`
 * is set and big-endian otherwise. Start times in packed words count from the header's hour.
 */
private[silk] object BufferUtil {

  implicit class BufferOps(val buffer: ByteBuffer) extends AnyVal {
    def getPort(offset: Int): Port = Port(buffer.getShort(offset))
    def getProtocol(offset: Int): Protocol = Protocol(buffer.get(offset))
    def getTCPFlags(offset: Int): TCPFlags = TCPFlags(buffer.get(offset))
    def getSNMPInterface16(offset: Int): SNMPInterface = SNMPInterface(buffer.getShort(offset) & 0xffff)
    def getSNMPInterface32(offset: Int): SNMPInterface = SNMPInterface(buffer.getInt(offset))
    def getIPv4Address(offset: Int): IPv4Address = IPv4Address(buffer.getInt(offset))
    def getElapsedMillis(offset: Int): Duration = Duration.ofMillis(getUInt32(offset))
    def getPacketCount32(offset: Int): Long = getUInt32(offset)
    def getByteCount32(offset: Int): Long = getUInt32(offset)
    private[io] def getUInt32(offset: Int): Long = Integer.toUnsignedLong(buffer.getInt(offset))

    /**
     * The sbb word: 31-12 bytes per packet (as in unpackBytesPackets), 11-0 start seconds. The pef
     * word: 31-12 packets, 11 packets flag, 10-0 elapsed seconds. Gives (start, elapsed, bytes,
     * packets).
     */
    def decodeSbbPef(sbbOffset: Int, pefOffset: Int, header: Header): (Instant, Duration, Long, Long) = {
      val sbb = buffer.getInt(sbbOffset)
      val pef = buffer.getInt(pefOffset)
      val (bytes, packets) = unpackBytesPackets(sbb >>> 12, pef >>> 12, (pef & 0x800) != 0)
      (header.startTime.plusSeconds(sbb & 0xfff), Duration.ofSeconds(pef & 0x7ff), bytes, packets)
    }

    /**
     * The sbb word at o1 and the pef word at o2 (see decodeSbbPef), then at o3: 31-22 start
     * milliseconds, 21-12 elapsed milliseconds, 10 TCP bit, 7-0 protocol or flags (as in
     * unpackProtoFlags, without expanded flags). With wholeSeconds the milliseconds are not read.
     */
    def getTimeBytesPacketsFlags(o1: Int, o2: Int, o3: Int, wholeSeconds: Boolean, header: Header)
        : (Instant, Long, Long, Duration, Protocol, TCPFlags) = {
      val (start, elapsed, bytes, packets) = decodeSbbPef(o1, o2, header)
      val word = buffer.getInt(o3)
      val millis = if (wholeSeconds) 0 else word
      val (protocol, flags, _, _) = unpackProtoFlags((word & 0x400) != 0, word.toByte, TCPState(0), 0)
      (start.plusMillis(millis >>> 22), packets, bytes, elapsed.plusMillis(millis >>> 12 & 0x3ff),
        protocol, flags)
    }

    /**
     * The three words of getTimeBytesPacketsFlags; a 16-byte block adds the application (12-13),
     * TCP state (14) and rest flags (15), read with the low byte of the third word as in
     * unpackProtoFlags. A 12-byte block has none of the three: they are zero.
     */
    def decodeFlagsTimesVolumes(offset: Int, blockLength: Int, wholeSeconds: Boolean, header: Header)
        : (Instant, Duration, Long, Long, Protocol, TCPFlags, TCPFlags, TCPFlags, TCPState, Port) = {
      val (start, packets, bytes, elapsed, _, _) =
        getTimeBytesPacketsFlags(offset, offset + 4, offset + 8, wholeSeconds, header)
      val full = blockLength == 16
      val tcpState = TCPState(if (full) buffer.get(offset + 14) else 0)
      val word = buffer.getInt(offset + 8)
      val (protocol, flags, initFlags, restFlags) = unpackProtoFlags((word & 0x400) != 0,
        word.toByte, tcpState, if (full) buffer.get(offset + 15) else 0)
      (start, elapsed, packets, bytes, protocol, flags, initFlags, restFlags, tcpState,
        if (full) getPort(offset + 12) else Port(0))
    }

    /**
     * Bytes 0-3: 31-10 start milliseconds, 8 TCP bit, 7-0 rest flags; byte 4 the protocol or
     * flags and byte 5 the TCP state, read together as in unpackProtoFlags.
     */
    def decodeTimesFlagsProto(offset: Int, header: Header)
        : (Instant, Protocol, TCPState, TCPFlags, TCPFlags, TCPFlags) = {
      val word = buffer.getInt(offset)
      val tcpState = TCPState(buffer.get(offset + 5))
      val (protocol, flags, initFlags, restFlags) =
        unpackProtoFlags((word & 0x100) != 0, buffer.get(offset + 4), tcpState, word.toByte)
      (header.startTime.plusMillis(word >>> 10), protocol, tcpState, flags, initFlags, restFlags)
    }

    /**
     * The 6 bytes of decodeTimesFlagsProto, 2 unused, then a 64-bit word at 8: 63-20 elapsed
     * nanoseconds, 19-0 nanoseconds past the start millisecond. Gives the end time, not elapsed.
     */
    def decodeNanoTimesFlagsProto(offset: Int, header: Header)
        : (Instant, Instant, Protocol, TCPState, TCPFlags, TCPFlags, TCPFlags) = {
      val (startMillis, protocol, tcpState, flags, initFlags, restFlags) =
        decodeTimesFlagsProto(offset, header)
      val word = buffer.getLong(offset + 8)
      val start = startMillis.plusNanos(word & 0xfffff)
      (start, start.plusNanos(word >>> 20), protocol, tcpState, flags, initFlags, restFlags)
    }
  }

  /**
   * Without the TCP bit protFlags is the protocol, and there are no flags. With it the protocol is
   * TCP and protFlags the flags; or, when tcpState is Expanded, protFlags the first packet's flags
   * and restFlags the other packets', the flags being both together.
   */
  def unpackProtoFlags(isTCP: Boolean, protFlags: Byte, tcpState: TCPState, restFlags: Byte)
      : (Protocol, TCPFlags, TCPFlags, TCPFlags) =
    if (!isTCP) (Protocol(protFlags), TCPFlags(0), TCPFlags(0), TCPFlags(0))
    else if ((tcpState.toByte & TCPState.Expanded) == 0)
      (Protocol.TCP, TCPFlags(protFlags), TCPFlags(0), TCPFlags(0))
    else
      (Protocol.TCP, TCPFlags((protFlags | restFlags).toByte), TCPFlags(protFlags), TCPFlags(restFlags))

  /**
   * bpp is bytes per packet with 6 fraction bits; pFlag counts packets in units of 64. Gives
   * (bytes, packets).
   */
  def unpackBytesPackets(bpp: Int, packets: Int, pFlag: Boolean): (Long, Long) = {
    val count = if (pFlag) packets * 64L else packets.toLong
    (bpp * count >> 6, count)
  }

  private def wrap(buffer: Array[Byte], swap: Boolean): BufferOps =
    ByteBuffer.wrap(buffer).order(if (swap) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN)

  def unpackFlagsTimesVolumes(buffer: Array[Byte], offset: Int, blockLength: Int,
      wholeSeconds: Boolean, swap: Boolean, header: Header) =
    wrap(buffer, swap).decodeFlagsTimesVolumes(offset, blockLength, wholeSeconds, header)
  def unpackTimesFlagsProto(buffer: Array[Byte], offset: Int, swap: Boolean, header: Header) =
    wrap(buffer, swap).decodeTimesFlagsProto(offset, header)
  def getTimeBytesPacketsFlags(buffer: Array[Byte], o1: Int, o2: Int, o3: Int,
      wholeSeconds: Boolean, swap: Boolean, header: Header) =
    wrap(buffer, swap).getTimeBytesPacketsFlags(o1, o2, o3, wholeSeconds, header)

  def getInt8(buffer: Array[Byte], offset: Int, swap: Boolean): Byte =
    wrap(buffer, swap).buffer.get(offset)
  def getInt32(buffer: Array[Byte], offset: Int, swap: Boolean): Int =
    wrap(buffer, swap).buffer.getInt(offset)
  def getPort(buffer: Array[Byte], offset: Int, swap: Boolean): Port =
    wrap(buffer, swap).getPort(offset)
  def getApplication(buffer: Array[Byte], offset: Int, swap: Boolean): Port =
    getPort(buffer, offset, swap)
  def getProtocol(buffer: Array[Byte], offset: Int, swap: Boolean): Protocol =
    wrap(buffer, swap).getProtocol(offset)
  def getTCPFlags(buffer: Array[Byte], offset: Int, swap: Boolean): TCPFlags =
    wrap(buffer, swap).getTCPFlags(offset)
  def getTCPState(buffer: Array[Byte], offset: Int, swap: Boolean): TCPState =
    TCPState(getInt8(buffer, offset, swap))
  def getFlowType(buffer: Array[Byte], offset: Int, swap: Boolean): FlowType =
    FlowType(getInt8(buffer, offset, swap))
  def getSensor8(buffer: Array[Byte], offset: Int, swap: Boolean): Short =
    (getInt8(buffer, offset, swap) & 0xff).toShort
  def getSensor16(buffer: Array[Byte], offset: Int, swap: Boolean): Short =
    wrap(buffer, swap).buffer.getShort(offset)
  def getSNMPInterface8(buffer: Array[Byte], offset: Int, swap: Boolean): SNMPInterface =
    SNMPInterface(getInt8(buffer, offset, swap) & 0xff)
  def getSNMPInterface16(buffer: Array[Byte], offset: Int, swap: Boolean): SNMPInterface =
    wrap(buffer, swap).getSNMPInterface16(offset)
  def getIPv4Address(buffer: Array[Byte], offset: Int, swap: Boolean): IPv4Address =
    wrap(buffer, swap).getIPv4Address(offset)
  def getStartTimeSecs(buffer: Array[Byte], offset: Int, swap: Boolean): Instant =
    Instant.ofEpochSecond(wrap(buffer, swap).getUInt32(offset))
  def getElapsedSecs32(buffer: Array[Byte], offset: Int, swap: Boolean): Duration =
    Duration.ofSeconds(wrap(buffer, swap).getUInt32(offset))
  def getElapsed(buffer: Array[Byte], offset: Int, swap: Boolean): Duration =
    wrap(buffer, swap).getElapsedMillis(offset)
  def getPackets32(buffer: Array[Byte], offset: Int, swap: Boolean): Long =
    wrap(buffer, swap).getPacketCount32(offset)
  def getBytes32(buffer: Array[Byte], offset: Int, swap: Boolean): Long =
    wrap(buffer, swap).getByteCount32(offset)
}
