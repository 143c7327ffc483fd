/*
 * Feeds IPFIXReader IPFIX messages built byte by byte with IPFIXBytes. It checks decoded values
 * and their types, templates that are withdrawn and defined again across messages, template names
 * taken from metadata records, and IOExceptions that give the byte offsets where a message breaks.
 */
package org.evvavel.netsa.io.ipfix

import java.io.{ ByteArrayInputStream, IOException }
import java.net.InetAddress
import java.time.Instant

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import IPFIXBytes._

class IPFIXReaderTest {
  /**
   * Returns the reader as an iterator of records, so an error can surface on hasNext rather than
   * at construction.
   */
  private def read(bytes: Array[Byte], model: InfoModel = InfoModel.default) =
    IPFIXReader(new ByteArrayInputStream(bytes), model)

  /** NTP format of an instant: seconds since 1900 and the fraction of a second in 2^-32. */
  private def ntp(t: Instant, unitsPerSecond: Long) = u32(t.getEpochSecond + 2208988800L) ++
    u32(((t.getNano / (1000000000L / unitsPerSecond)) << 32) / unitsPerSecond)

  /**
   * The first message defines templates 300 and 301, names 301 "yaf_tcp" through metadata template
   * 400, and holds one record. The second message withdraws 300 with an empty template, sends a
   * set that must be dropped, defines 300 again and sends record2.
   */
  @Test def readsRecordsAcrossMessages(): Unit = {
    // An 8-byte octet count followed by flowEndNanoseconds in NTP form with nanosecond units.
    val record2 = u64(1L << 40) ++ ntp(Instant.parse("2023-11-14T22:13:20.123456789Z"), 1000000000L)
    val file = message(1700000000L, 7,
      set(2,
        // sourceIPv4Address; octetDeltaCount and reversePacketDeltaCount in reduced size; an
        // element the model lacks, of variable length; a subTemplateMultiList.
        template(300, spec(8, 4), spec(1, 4), spec(2, 2, 29305), spec(999, 65535, 6871),
          spec(293, 65535)),
        template(301, spec(14, 1, 6871), spec(16398, 1, 6871))),
      templateNames(400, 301 -> "yaf_tcp"),
      set(300, u32(0x0a000001L) ++ u32(1000) ++ u16(5) ++ varLength(Array.fill(300)(7.toByte)) ++
        subTemplateMultiList(set(301, u8(2) ++ u8(0x12))))) ++
      message(1700000060L, 7,
        set(2, template(300)), // withdraws 300
        set(300, u64(0) ++ u64(0)), // its template unknown now: skipped
        set(2, template(300, spec(1, 8), spec(157, 8))), // defines 300 again
        set(300, record2))
    // The metadata records and the dropped set produce no records, so exactly two come back.
    val Seq(r1, r2) = read(file).toSeq
    assertEquals(Seq(InetAddress.getByName("10.0.0.1")), r1.values("sourceIPv4Address"))
    assertEquals(Seq(1000L), r1.values("octetDeltaCount"))
    // Sent in only 2 bytes, the value still decodes to the Long 5.
    assertEquals(Seq(5L), r1.values("reversePacketDeltaCount"))
    // An element the model lacks is named by its enterprise and id and yields its raw bytes. Its
    // 300 bytes force varLength's 255-then-two-byte length form.
    assertEquals(Seq(Seq.fill(300)(7.toByte)), r1.values("_6871_999"))
    assertEquals(Seq(), r1.values("packetDeltaCount"))
    val Seq(sub) = r1.subRecords
    assertEquals(Some("yaf_tcp"), sub.templateName)
    assertEquals(Seq(2), sub.values("initialTCPFlags"))
    assertEquals(Seq(0x12), sub.values("reverseInitialTCPFlags"))
    // listTemplates holds the template of the sub-record inside the subTemplateMultiList.
    assertEquals(Seq(sub.template), r1.listTemplates)
    assertEquals(Instant.ofEpochSecond(1700000000L), r1.exportTime)
    assertEquals(Seq(1L << 40), r2.values("octetDeltaCount"))
    assertEquals(Seq(Instant.parse("2023-11-14T22:13:20.123456789Z")), r2.values("flowEndNanoseconds"))
    // bytes returns the record exactly as it appeared in the file.
    assertArrayEquals(record2, r2.bytes)
  }

  /**
   * Builds a model with one element of each type, numbered by its place in the list. The specs
   * give lengths other than the natural ones: signed32 in 2 bytes, where u16(-2) must sign-extend
   * to -2, and float64 in 4 bytes, read as a float. Element 6 appears only inside the basicList.
   */
  @Test def decodesByDataTypeNotLength(): Unit = {
    import DataTypes._
    val model = new InfoModel(Seq(signed32, float64, macAddress, boolean, dateTimeMicroseconds,
      basicList, unsigned16).zipWithIndex.map { case (t, i) => InfoElement(t.toString, 1, i, t) })
    val at = Instant.parse("2023-11-14T22:13:20.123456Z")
    val file = message(0, 0,
      set(2, template(256, spec(0, 2, 1), spec(1, 4, 1), spec(2, 6, 1), spec(3, 1, 1),
        spec(4, 8, 1), spec(5, 65535, 1))),
      set(256, u16(-2) ++ u32(java.lang.Float.floatToIntBits(1.5f)) ++ u16(0x11) ++ u32(0x22334455) ++
        u8(1) ++ ntp(at, 1000000L) ++ varLength(u8(3) ++ spec(6, 2, 1) ++ u16(80) ++ u16(443))))
    val Seq(r) = read(file, model).toSeq
    assertEquals(Seq(-2, 1.5, "00:11:22:33:44:55", true, at, Seq(80, 443)),
      Seq("signed32", "float64", "macAddress", "boolean", "dateTimeMicroseconds", "basicList")
        .map(r.values(_).head))
  }

  @Test def brokenMessagesNameWhereTheyBreak(): Unit = {
    val good = message(0, 0, set(2, template(256, spec(1, 8))), set(256, u64(1)))
    // The good message is 16 header bytes plus two 12-byte sets, 40 bytes in all. The second
    // message would be 28 bytes but is cut to 20.
    val truncated = good ++ message(0, 0, set(256, u64(2))).take(20)
    val records = read(truncated)
    assertEquals(Seq(1L), records.next().values("octetDeltaCount"))
    // The first record is still returned, and the error only comes when the reader looks for the
    // next message.
    val e1 = assertThrows(classOf[IOException], () => records.hasNext)
    assertEquals("IPFIX message at byte 40: truncated at 20 of 28 bytes", e1.getMessage)
    // The varLength field claims 9 bytes where its set holds 2.
    val overrun = message(0, 0, set(2, template(256, spec(999, 65535))), set(256, u8(9) ++ u16(0)))
    val e2 = assertThrows(classOf[IOException], () => read(overrun).hasNext)
    // The data set starts at byte 28: 16 header bytes plus a 12-byte template set. After the
    // length byte, 2 of its 3 content bytes remain.
    assertEquals("IPFIX message at byte 0, set 256 at byte 28: 9 bytes wanted where 2 are left",
      e2.getMessage)
  }
}
