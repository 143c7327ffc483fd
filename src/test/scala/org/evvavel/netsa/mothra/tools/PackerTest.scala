/*
 * Runs Packer.main in one-shot mode over IPFIX files written into a temporary root, then reads the
 * folders back to check where each record landed and what became of each input. Each test writes
 * its inputs and logic file before the run. Expected keys are a folder under the output root plus
 * the first two letters of each file name, which here is the start hour of the file's span.
 */
package org.evvavel.netsa.mothra.tools

import java.nio.file.{ Files, Path }

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{ BeforeEach, Test }
import org.junit.jupiter.api.io.TempDir

import PackingTestFiles._

class PackerTest {
  @BeforeEach def clearProperties(): Unit =
    sys.props.keys.filter(_.startsWith("mothra.packer.")).foreach(sys.props.remove)

  /**
   * With two hours per file, spans start at even hours. The TCP flows at 00:30, 01:59:59 and 00:10
   * share span 00, the UDP flow at 02:00 opens span 02, and the next day's ICMP flow lands
   * unpartitioned in span 22.
   */
  @Test def packsIncomingFilesByPartitionAndSpan(@TempDir root: Path): Unit = {
    val Seq(incoming, outgoing, work, archive) = dirs(root, "in", "out", "work", "archive")
    Files.write(incoming.resolve("a"), ipfix("2020-01-02T05:00:00Z",
      "2020-01-02T00:30:00Z" -> 6, "2020-01-02T01:59:59Z" -> 6, "2020-01-02T02:00:00Z" -> 17,
      "2020-01-03T23:00:00Z" -> 1, (null, 17)))
    Files.write(incoming.resolve("b"), ipfix("2020-01-02T00:10:00Z", "2020-01-02T00:10:00Z" -> 6))
    // TCP matches both partitions and takes the first; ICMP matches none.
    logic(root, "# by protocol", "", "eq=protocolIdentifier=6  # TCP", "in=protocolIdentifier=6=17")
    Packer.main(Array("--one-shot", "--hours-per-file", "2", "--archive-dir", archive.toString,
      incoming.toString, outgoing.toString, work.toString, root.resolve("logic").toString))
    assertEquals(Map(
      "2020/01/02/v2/eq=protocolIdentifier=6/00" -> 3,
      "2020/01/02/v2/in=protocolIdentifier=6=17/02" -> 1,
      // No end time: dated by the message's export time.
      "2020/01/02/v2/in=protocolIdentifier=6=17/04" -> 1,
      "2020/01/03/v2/22" -> 1), counts(outgoing))
    assertTrue(files(outgoing.resolve("2020/01/03/v2")).exists(_.endsWith(".ipfix")))
    // Both inputs were packed, so both leave incoming for the archive, and no records stay in
    // work.
    assertEquals(Set(), files(incoming))
    assertEquals(Set("a", "b"), files(archive))
    assertEquals(Map(), counts(work))
  }

  @Test def gzipsWorkFilesAndLeavesAFileThatFails(@TempDir root: Path): Unit = {
    val Seq(incoming, outgoing, work) = dirs(root, "in", "out", "work")
    // Two partitions in turn through a cache of one file: each write reopens a file to append.
    Files.write(incoming.resolve("good"), ipfix("2020-01-02T00:00:00Z",
      "2020-01-02T00:01:00Z" -> 6, "2020-01-02T00:02:00Z" -> 17, "2020-01-02T00:03:00Z" -> 6,
      "2020-01-02T00:04:00Z" -> 17))
    // Cut to twenty bytes so it can't be read whole; after two attempts it stays in incoming while
    // the good file is packed.
    Files.write(incoming.resolve("bad"), ipfix("2020-01-02T00:00:00Z").take(20))
    logic(root, "eq=protocolIdentifier=6")
    Packer.main(Array("--one-shot", "--compression", "gzip", "--file-cache-size", "1",
      "--pack-attempts", "2", "--max-pack-jobs", "2", incoming.toString, outgoing.toString,
      work.toString, root.resolve("logic").toString))
    // TCP records go to the one partition and UDP records fall through to the unpartitioned
    // folder, two each in span 00.
    assertEquals(Map("2020/01/02/v2/eq=protocolIdentifier=6/00" -> 2, "2020/01/02/v2/00" -> 2),
      counts(outgoing))
    assertTrue(files(outgoing.resolve("2020/01/02/v2")).exists(_.endsWith(".ipfix.gz")))
    assertEquals(Set("bad"), files(incoming))
  }

  /** The TCP record is placed by the first line; the UDP one reaches "udp", which is no number. */
  @Test def aFileThatFailsPartwayWritesNothing(@TempDir root: Path): Unit = {
    val Seq(incoming, outgoing, work) = dirs(root, "in", "out", "work")
    Files.write(incoming.resolve("a"), ipfix("2020-01-02T00:00:00Z",
      "2020-01-02T00:01:00Z" -> 6, "2020-01-02T00:02:00Z" -> 17))
    logic(root, "eq=protocolIdentifier=6", "eq=protocolIdentifier=udp")
    Packer.main(Array("--one-shot", incoming.toString, outgoing.toString, work.toString,
      root.resolve("logic").toString))
    // The TCP record was placed, yet the failing file writes no output.
    assertEquals(Map(), counts(outgoing))
    assertEquals(Set("a"), files(incoming))
  }

  @Test def refusesABadLineOrCompression(@TempDir root: Path): Unit = {
    val args = (dirs(root, "in", "out", "work") :+ root.resolve("logic")).map(_.toString).toArray
    logic(root, "eq=protocolIdentifier=6", "in=protocolIdentifier=1=58/lt=octetDeltaCount")
    val e = assertThrows(classOf[IllegalArgumentException], () => PackerMain.main(args))
    // The message names the line number and quotes the partition that was rejected.
    assertTrue(e.getMessage.contains("line 2: bad partition 'in=protocolIdentifier=1=58/lt="),
      e.getMessage)
    logic(root, "eq=protocolIdentifier=6")
    // The logic is valid again, so only the compression name set through the property is refused.
    System.setProperty("mothra.packer.compression", "zip")
    assertThrows(classOf[IllegalArgumentException], () => PackerMain.main(args))
  }
}
