/*
 * Round-trips records through IPFIXWriter: records read from built messages are written to memory,
 * read back, and compared field by field, including templates, sub-records, header values and raw
 * bytes.
 */
package org.evvavel.netsa.io.ipfix

import java.io.{ ByteArrayInputStream, ByteArrayOutputStream }

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import IPFIXBytes._

class IPFIXWriterTest {
  private def read(bytes: Array[Byte]) =
    IPFIXReader(new ByteArrayInputStream(bytes), InfoModel.default).toSeq

  /**
   * Closes the writer before taking the bytes, so that any message it still holds reaches the
   * stream.
   */
  private def rewrite(records: Seq[Record]) = {
    val out = new ByteArrayOutputStream
    val writer = new IPFIXWriter(out)
    records.foreach(writer.write)
    writer.close()
    out.toByteArray
  }

  @Test def writtenRecordsReadBackTheSame(): Unit = {
    val flow = u64(1000) ++ subTemplateMultiList(set(301, u8(2)), set(301, u8(0x12)))
    val file = message(100, 7,
      set(2, template(300, spec(1, 8), spec(293, 65535)), template(301, spec(14, 1, 6871))),
      templateNames(400, 300 -> "flow", 301 -> "tcp"),
      set(300, flow, flow), set(301, u8(3))) ++
      // 300 withdrawn, so unnamed, and defined again.
      message(200, 7, set(2, template(300)), set(2, template(300, spec(1, 8))), set(300, u64(9)))
    // Four records come back: two "flow" records, one "tcp" record and the record under the
    // redefined 300. The metadata records are not among them.
    val records = read(file)
    // One writer, and a second one appending to what a first wrote.
    Seq(rewrite(records), rewrite(records.take(2)) ++ rewrite(records.drop(2))).map(read).foreach {
      again =>
        assertEquals(4, again.size)
        records.zip(again).foreach { case (a, b) =>
          assertEquals(a.template, b.template)
          assertEquals(a.listTemplates, b.listTemplates)
          assertEquals(a.subRecords.map(_.values("initialTCPFlags")),
            b.subRecords.map(_.values("initialTCPFlags")))
          assertEquals(a.values("octetDeltaCount"), b.values("octetDeltaCount"))
          assertEquals((a.exportTime, a.observationDomain), (b.exportTime, b.observationDomain))
          assertArrayEquals(a.bytes, b.bytes)
        }
        // The record under the redefined template 300 has no name, because the old name does not
        // carry over.
        assertEquals(Seq(Some("flow"), Some("tcp"), None), again.drop(1).map(_.templateName))
    }
  }

  /**
   * 10000 records of 8 bytes is over 80000 bytes, more than a message's 16-bit length field can
   * hold, so the writer must split them across several messages.
   */
  @Test def splitsMessagesPast65535Bytes(): Unit = {
    val records = read(message(0, 0, set(2, template(256, spec(1, 8))), set(256, u64(1))))
    val bytes = rewrite(Seq.fill(10000)(records.head))
    assertEquals(10000, read(bytes).size)
    assertTrue(bytes.length > 80000)
  }
}
