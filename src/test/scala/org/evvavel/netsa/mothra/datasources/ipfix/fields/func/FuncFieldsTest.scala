/*
 * Checks the functional fields of the ipfix source. It covers how each field extracts its value
 * from an IPFIX record and a file name, and how icmpType and icmpCode translate constraints on
 * combined ICMP type-code fields. It also covers how endTime turns filters into a set of dates.
 * Records are built with IPFIXBytes and read back with IPFIXReader and the default information
 * model.
 */
package org.evvavel.netsa.mothra.datasources.ipfix.fields.func

import java.io.ByteArrayInputStream
import java.sql.Timestamp
import java.time.{ Instant, LocalDate }

import org.apache.spark.sql.sources._
import org.evvavel.netsa.data.time.LocalDateSet
import org.evvavel.netsa.io.ipfix.{ IPFIXReader, InfoModel }
import org.evvavel.netsa.io.ipfix.IPFIXBytes._
import org.evvavel.netsa.mothra.datasources.FilterResult._
import org.evvavel.netsa.mothra.datasources.ipfix.Constraint._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class FuncFieldsTest {
  private def at(t: String) = Timestamp.from(Instant.parse(t))

  @Test def eachFieldExtractsItsValue(): Unit = {
    val start = Instant.parse("2020-01-02T10:00:00.250Z")
    // The record starts at 10:00:00.250 and ends 1500 ms later. It carries 1000 bytes and 10
    // packets forward, 2000 and 20 in reverse, protocol 1 and 0x0301 in the port, and its list
    // holds one yaf_tcp entry with flags 2.
    val file = message(0, 1,
      set(2,
        // ICMP type 3 code 1 in destinationTransportPort; reverse counts; a list entry of yaf_tcp.
        template(256, spec(152, 8), spec(153, 8), spec(85, 8), spec(2, 8), spec(1, 8, 29305),
          spec(86, 8, 29305), spec(4, 1), spec(11, 2), spec(293, 65535)),
        template(301, spec(14, 1, 6871))),
      templateNames(400, 301 -> "yaf_tcp"),
      set(256, u64(start.toEpochMilli) ++ u64(start.toEpochMilli + 1500) ++ u64(1000) ++ u64(10) ++
        u64(2000) ++ u64(20) ++ u8(1) ++ u16(0x0301) ++ subTemplateMultiList(set(301, u8(2)))))
    // next() reads the file's first and only record.
    val rec = IPFIXReader(new ByteArrayInputStream(file), InfoModel.default).next()
    // endTime is the end milliseconds, 10:00:00.250 plus 1.5 s. icmpType and icmpCode are the high
    // and low bytes of 0x0301, and filename is the path passed in.
    assertEquals(
      Seq(endTime -> at("2020-01-02T10:00:01.750Z"), durationMilliseconds -> 1500L,
        filename -> "2020/01/02/v2/f", icmpType -> 3, icmpCode -> 1, initialTCPFlags -> 2,
        octetCount -> 1000L, packetCount -> 10L, reverseOctetCount -> 2000L,
        reversePacketCount -> 20L),
      Seq(endTime, durationMilliseconds, filename, icmpType, icmpCode, initialTCPFlags, octetCount,
        packetCount, reverseOctetCount, reversePacketCount)
        .map(f => f -> f.extract(rec, "2020/01/02/v2/f").toSeq.head))
    // A yaf_tcp_rev entry with the reverse direction's initial flags alone gives no forward ones.
    val reverseOnly = message(0, 1, set(2, template(256, spec(293, 65535)), template(302, spec(16398, 1, 6871))),
      templateNames(400, 302 -> "yaf_tcp_rev"), set(256, subTemplateMultiList(set(302, u8(0x12)))))
    // extract gives an empty collection here rather than throwing.
    assertEquals(Seq(), initialTCPFlags.extract(
      IPFIXReader(new ByteArrayInputStream(reverseOnly), InfoModel.default).next(), "2020/01/02/v2/f").toSeq)
  }

  @Test def icmpFieldsTranslateTypeCodeConstraints(): Unit = {
    // 769 is 3 * 256 + 1, type 3 code 1, so type 3 and code 1 pass and type 4 and code 2 fail.
    val typeCode = Seq(EQ("icmpTypeCodeIPv4", "769"))
    // 768 up to 1024 covers every code of type 3 and no other type, yet type 3 gives Maybe while
    // type 4 fails.
    val typeRange = Seq(GE_LT("icmpTypeCodeIPv6", "768", "1024"))
    // destinationTransportPort 2048 is 8 * 256, type 8 code 0, and both checks pass.
    val port = Seq(EQ("destinationTransportPort", "2048"))
    assertEquals(
      Seq(Passes, Fails, Passes, Fails, Maybe, Fails, Passes, Passes, Maybe, Maybe),
      Seq(
        icmpType.filterCheck(EqualTo("t", 3), typeCode), icmpType.filterCheck(EqualTo("t", 4), typeCode),
        icmpCode.filterCheck(EqualTo("c", 1), typeCode), icmpCode.filterCheck(EqualTo("c", 2), typeCode),
        icmpType.filterCheck(EqualTo("t", 3), typeRange), icmpType.filterCheck(EqualTo("t", 4), typeRange),
        icmpType.filterCheck(EqualTo("t", 8), port), icmpCode.filterCheck(EqualTo("c", 0), port),
        // The codes of several types form no range of codes.
        icmpCode.filterCheck(EqualTo("c", 9), Seq(GE_LE("icmpTypeCodeIPv4", "769", "1281"))),
        // Leaving out code 1 of type 3 leaves its other codes.
        icmpType.filterCheck(EqualTo("t", 3), Seq(NOT_IN("icmpTypeCodeIPv4", "769")))))
  }

  @Test def endTimeBoundsTheDates(): Unit = {
    // Builds the set of days in one date range.
    def days(from: LocalDate, to: LocalDate) = LocalDateSet.fromDateRanges(Seq((from, to)))
    val (jan2, jan4) = (LocalDate.of(2020, 1, 2), LocalDate.of(2020, 1, 4))
    // The range ending at 01:00 on January 4 still covers that day. Not of GreaterThan leaves
    // every date up to January 2, the two equalities give just their two days, and Not over the
    // And yields all dates.
    assertEquals(
      Seq(Some(days(jan2, jan4)), Some(days(LocalDate.MIN, jan2)),
        Some(LocalDateSet(jan2, jan4)), Some(LocalDateSet.ALL)),
      Seq(And(GreaterThanOrEqual("e", at("2020-01-02T10:00:00Z")), LessThan("e", at("2020-01-04T01:00:00Z"))),
        Not(GreaterThan("e", at("2020-01-02T10:00:00Z"))),
        Or(EqualTo("e", at("2020-01-02T10:00:00Z")), In("e", Array(at("2020-01-04T00:00:00Z")))),
        Not(And(IsNotNull("e"), EqualTo("e", at("2020-01-02T10:00:00Z"))))
      ).map(endTime.filterDates))
  }
}
