/*
 * Builds two packed repositories by running Packer.main twice, then runs Repacker.main over both
 * with other partition logic. It checks the records written, the source files archived and what is
 * left behind. The second test checks that work files are split by size and that an unreadable
 * source file stays in place.
 */
package org.evvavel.netsa.mothra.tools

import java.nio.file.{ Files, Path }

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{ BeforeEach, Test }
import org.junit.jupiter.api.io.TempDir

import PackingTestFiles._

class RepackerTest {
  /**
   * Both prefixes are cleared because the first test runs both tools.
   */
  @BeforeEach def clearProperties(): Unit = sys.props.keys
    .filter(k => k.startsWith("mothra.repacker.") || k.startsWith("mothra.packer."))
    .foreach(sys.props.remove)

  @Test def repacksAPackedRepositoryByOtherLogic(@TempDir root: Path): Unit = {
    val Seq(in, work, out, archive, src1, src2) =
      dirs(root, "in", "work", "out", "archive", "src1", "src2")
    logic(root, "eq=protocolIdentifier=6")
    // The one-shot packer takes "a" out of incoming, so it is written again for each repository.
    // Each repository gets one TCP record in span 00 and UDP and ICMP records in span 01.
    for (src <- Seq(src1, src2)) {
      Files.write(in.resolve("a"), ipfix("2020-01-02T05:00:00Z",
        "2020-01-02T00:30:00Z" -> 6, "2020-01-02T01:10:00Z" -> 17, "2020-01-02T01:20:00Z" -> 1))
      Packer.main(Array("--one-shot", "--compression", "gzip", in.toString, src.toString,
        work.toString, root.resolve("logic").toString))
    }
    // Outside the layout: neither read nor archived.
    Files.write(Files.createDirectories(src1.resolve("2020/01/02/v1")).resolve("x"),
      ipfix("2020-01-02T05:00:00Z", "2020-01-02T00:30:00Z" -> 6))
    logic(root, "in=protocolIdentifier=6=17")
    Repacker.main(Array("--hours-per-file", "24", "--archive-dir", archive.toString,
      "--max-scan-jobs", "2", "--readers-per-scanner", "2", "--max-threads", "3",
      root.resolve("logic").toString, out.toString, work.toString, src1.toString, src2.toString))
    // With 24 hours per file every span starts at 00. The four TCP and UDP records fill the new
    // partition, and the two ICMP records stay unpartitioned.
    assertEquals(Map("2020/01/02/v2/in=protocolIdentifier=6=17/00" -> 4, "2020/01/02/v2/00" -> 2),
      counts(out))
    // Archived files keep their layout paths, so the files of both sources add up under the same
    // keys.
    assertEquals(Map("2020/01/02/v2/eq=protocolIdentifier=6/00" -> 2, "2020/01/02/v2/01" -> 4),
      counts(archive))
    assertEquals(Map("2020/01/02/v1/x" -> 1), counts(src1))
    assertEquals(Map(), counts(src2))
    assertEquals(Map(), counts(work))
  }

  @Test def beginsANewWorkFileAtTheMaximumSize(@TempDir root: Path): Unit = {
    val Seq(work, out, src) = dirs(root, "work", "out", "src/2020/01/02/v2")
    for (i <- 1 to 4) Files.write(src.resolve(s"$i"), ipfix(s"2020-01-02T0$i:00:00Z",
      "2020-01-02T00:10:00Z" -> 6, "2020-01-02T00:20:00Z" -> 6))
    // Unreadable: left where it is while the others go on.
    Files.write(src.resolve("bad"), ipfix("2020-01-02T00:00:00Z").take(20))
    logic(root, "eq=protocolIdentifier=6")
    // The parent of the layout folder is passed as the source root.
    Repacker.main(Array("--maximum-size", "1", root.resolve("logic").toString, out.toString,
      work.toString, root.resolve("src").toString))
    // A source file's last message reaches the disk with the next file's records, when the
    // work file is over the size: two work files of two source files each.
    assertEquals(2, files(out.resolve("2020/01/02/v2/eq=protocolIdentifier=6")).size)
    assertEquals(Map("2020/01/02/v2/eq=protocolIdentifier=6/00" -> 8), counts(out))
  }
}
