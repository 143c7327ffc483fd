/*
 * Writes flow files in memory, then reads them back with FlowFileReader. Each format and record
 * version in layouts is tried in both byte orders and with per-record zlib blocks, and the result
 * is compared with the expected RWRec. It also checks the messages given for an unsupported format
 * or compression.
 */
package org.evvavel.netsa.io.silk

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, DataOutputStream, IOException}
import java.time.{Duration, Instant}
import java.util.zip.Deflater

import org.evvavel.netsa.data.net.{IPv4Address, Port, Protocol, SNMPInterface, TCPFlags}
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows}
import org.junit.jupiter.api.Test

class FlowFileReaderTest {
  import FlowFileReaderTest._

  /**
   * Each file holds the same record twice, so the reader must step by exactly one record length.
   * The failure message names the layout.
   */
  private def readsEveryLayout(bigEndian: Boolean, compression: Int): Unit =
    for ((format, version, hex, expected) <- layouts) {
      val rec = record(hex, bigEndian)
      val read = FlowFileReader(file(format, version, bigEndian, compression, Seq(rec, rec))).toList
      assertEquals(List(expected, expected), read, f"format 0x$format%02x version $version")
    }

  @Test def readsEveryLayout(): Unit = readsEveryLayout(bigEndian = true, compression = 0)

  @Test def readsByteSwappedFiles(): Unit = readsEveryLayout(bigEndian = false, compression = 0)

  @Test def readsZlibBlocks(): Unit = readsEveryLayout(bigEndian = true, compression = 1)

  /**
   * Version 9 is not listed for format 0x16. Format 0x16 with version 2 is listed, so only the
   * compression value 2 can be the cause in the second case.
   */
  @Test def refusesUnknownFormatsAndCompressions(): Unit = {
    val format = assertThrows(classOf[IOException], () => FlowFileReader(file(0x16, 9, true, 0, Nil)))
    assertEquals("unsupported flow file format 0x16, record version 9", format.getMessage)
    val compression = assertThrows(classOf[IOException], () => FlowFileReader(file(0x16, 2, true, 2, Nil)))
    assertEquals("unsupported compression method 2", compression.getMessage)
  }
}

object FlowFileReaderTest {
  /**
   * The file header's start hour; the records' times are offsets from it.
   */
  val hour: Instant = Instant.parse("2024-01-02T03:00:00Z")

  /** A TCP record with expanded flags, from a header of flow type 3 and sensor 7. */
  val full: RWRec = RWRec(hour.plusMillis(1234567), Duration.ofMillis(56789), Port(1234), Port(80),
    Protocol.TCP, FlowType(3), 7, TCPFlags(0x1b), TCPFlags(0x02), TCPFlags(0x19), TCPState(0x84.toByte),
    Port(443), 0, SNMPInterface(5), SNMPInterface(6), 3, 300,
    IPv4Address(0x0a000001), IPv4Address(0xc0a80102), IPv4Address(0x0a0000fe))
  /**
   * Zeroes the fields that shorter layouts do not carry.
   */
  val noTCPExtras: RWRec = full.copy(
    initFlags = TCPFlags(0), restFlags = TCPFlags(0), tcpState = TCPState(0), application = Port(0))
  def noRouting(r: RWRec): RWRec = r.copy(input = 0, output = 0, nhIP = IPv4Address(0))
  /**
   * Starts at hour + 1234 s and ends 56 s later, which is the 56.789 s duration cut to whole
   * seconds.
   */
  def seconds(r: RWRec): RWRec = r.copy(startTime = hour.plusSeconds(1234), endTime = hour.plusSeconds(1290))

  /** (format, record version, record bytes big-endian in fields, record read). */
  val layouts: Seq[(Int, Int, String, RWRec)] = Seq(
    (0x14, 5, "4b5a1d19 02 84 01bb 04d2 0050 0000ddd5 00000003 0000012c 0a000001 c0a80102", noRouting(full)),
    (0x0e, 1, "0a000001 c0a80102 04d2 0050 019004d2 00003038 8df15402 01bb 84 19 0a0000fe 0005 0006", full),
    (0x0e, 4, "019004d2 00003038 8df15402 01bb 84 19 04d2 0050 0005 0006 0a000001 c0a80102 0a0000fe", full),
    (0x0e, 5, "4b5a1d19 02 84 01bb 04d2 0050 0000ddd5 00000003 0000012c 0a000001 c0a80102 0a0000fe 0005 0006",
      full),
    (0x0e, 6, "4b5a1d19 02 84 00 00 00d38e35f401e240 00000003 0000012c 0a000001 c0a80102 04d2 0050 " +
      "00000005 00000006 0a0000fe 01bb",
      full.copy(startTime = full.startTime.plusNanos(123456), endTime = full.endTime.plusNanos(123456))),
    (0x13, 3, "0a000001 c0a80102 04d2 0050 0a0000fe 0005 0006 65938102 00000038 00001803 01900000 0007 06 1b",
      seconds(noTCPExtras).copy(packets = 64, bytes = 6400)),
    (0x13, 4, "0a000001 c0a80102 04d2 0050 0a0000fe 0005 0006 65938102 00000038 00003637 01900315 0007 03 02 " +
      "01bb 84 19", full),
    (0x16, 0, "0a000001 c0a80102 04d2 0050 06 1b 05 06 0a0000fe 65938102 00000003 0000012c 00000038 07 00 00 00",
      seconds(noTCPExtras).copy(flowType = FlowType(0))),
    (0x16, 1, "0a000001 c0a80102 04d2 0050 06 1b 05 06 0a0000fe 65938102 00000003 0000012c 00000038 07 00 00 00",
      seconds(noTCPExtras).copy(flowType = FlowType(0))),
    (0x16, 2, "0a000001 c0a80102 04d2 0050 0a0000fe 0005 0006 65938102 00000038 00000003 0000012c 11 03 0007 " +
      "1b 02 19 84 00000000",
      seconds(full).copy(protocol = Protocol(17), tcpState = TCPState(0x04), application = Port(0))),
    (0x10, 5, "019004d2 00003038 8df15011 04d2 0050 0005 0006 0a000001 c0a80102 0a0000fe",
      noTCPExtras.copy(protocol = Protocol(17), flags = TCPFlags(0))),
    (0x12, 1, "0a000001 c0a80102 04d2 0050 00003038 019004d2 06 1b", seconds(noRouting(noTCPExtras))),
    (0x12, 3, "0a000001 c0a80102 04d2 0050 019004d2 00003038 8df1541b", noRouting(noTCPExtras)),
    (0x12, 5, "019004d2 00003038 8df1541b 04d2 0050 0a000001 c0a80102", noRouting(noTCPExtras)))

  /** The record's bytes; little-endian reverses each space-separated field. */
  def record(hex: String, bigEndian: Boolean): Array[Byte] = hex.split(' ').flatMap { field =>
    // Each pair of hex digits becomes a byte. In little-endian files each field's bytes are
    // reversed, so "04d2" is written as d2 04.
    val bytes = field.grouped(2).map(Integer.parseInt(_, 16).toByte).toArray
    if (bigEndian) bytes else bytes.reverse
  }

  /** A flow file of start hour `hour`, flow type 3 and sensor 7; with zlib, one block a record. */
  def file(format: Int, version: Int, bigEndian: Boolean, compression: Int, records: Seq[Array[Byte]])
      : ByteArrayInputStream = {
    val bytes = new ByteArrayOutputStream()
    // DataOutputStream always writes big-endian, so the header stays big-endian even when
    // bigEndian is false; only the record bytes are reversed.
    val out = new DataOutputStream(bytes)
    out.writeInt(0xDEADBEEF)
    Seq(if (bigEndian) 1 else 0, format, 16, compression).foreach(out.writeByte)
    out.writeInt(0)
    // Record length is taken from the first record, or 0 when there are none.
    out.writeShort(records.headOption.fold(0)(_.length))
    out.writeShort(version)
    // The header entry carrying the start hour, flow type 3 and sensor 7 that the reader applies
    // to every record.
    out.writeInt(1); out.writeInt(24); out.writeLong(hour.toEpochMilli); out.writeInt(3); out.writeInt(7)
    out.writeInt(0); out.writeInt(12); out.writeInt(0)
    for (rec <- records) {
      // With compression 1, each record is deflated on its own and preceded by its compressed
      // length and then its original length.
      if (compression == 1) {
        val deflater = new Deflater()
        deflater.setInput(rec)
        deflater.finish()
        // One deflate call fills the block, which is sized at the record length plus 64 so that a
        // small record that does not compress still fits.
        val block = new Array[Byte](rec.length + 64)
        val n = deflater.deflate(block)
        out.writeInt(n); out.writeInt(rec.length); out.write(block, 0, n)
      } else out.write(rec)
    }
    new ByteArrayInputStream(bytes.toByteArray)
  }
}
