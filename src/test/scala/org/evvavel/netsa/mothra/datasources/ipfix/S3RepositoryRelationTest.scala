/*
 * Reads IPFIX files from an S3 bucket through the ipfix data source. It checks which files a scan
 * opens and how parse failures count against their limits. The companion object writes the files
 * into the served folder on first use of repository. Each test loads the same four fields in two
 * slices, with different failure options.
 */
package org.evvavel.netsa.mothra.datasources.ipfix

import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.sql.Timestamp
import java.time.Instant
import java.util.zip.GZIPOutputStream

import org.apache.spark.SparkException
import org.apache.spark.sql.{ Row, SparkSession }
import org.evvavel.netsa.io.ipfix.IPFIXBytes._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * Files that fail to parse lie where the filters exclude them (x) and outside the layout (y); with
 * failure limits at 0, opening either would fail the scan.
 */
class S3RepositoryRelationTest {
  import S3RepositoryRelationTest._

  private def load(options: (String, String)*) = loadFrom(repository, options: _*)

  /**
   * Options passed in are added after the defaults, and Map ++ keeps the right side, so they
   * override fields or numSlices.
   */
  private def loadFrom(path: String, options: (String, String)*) = spark.read.format("org.evvavel.netsa.mothra.datasources.ipfix")
    .options(Map("fields" -> "endTime,protocolIdentifier,packetCount,filename", "numSlices" -> "2") ++ options)
    .load(path)

  /**
   * Builds expected rows in the order of the fields option, with the file's key as filename.
   */
  private def rows(proto: Int, location: String, ends: (String, Long)*) =
    ends.map { case (end, packets) => Row(Timestamp.from(Instant.parse(end)), proto, packets, location) }

  @Test def scanOpensOnlyTheFilesThatCanMatch(): Unit = {
    // With no failure allowed, the scan succeeds only if x and y are never opened.
    val rel = load("maxTotalFailures" -> "0")
    assertEquals(rows(6, a, "2020-01-02T10:00:00Z" -> 1L, "2020-01-02T23:00:00Z" -> 2L),
      rel.where("endTime < '2020-01-03' and protocolIdentifier = 6").orderBy("endTime").collect().toSeq)
    // b is gzip-compressed, so getting its record back also shows that it is decompressed.
    assertEquals(rows(17, b, "2020-01-03T12:00:00Z" -> 3L), rel.where(s"filename = '$b'").collect().toSeq)
    // With the trailing slash removed, the same three TCP records come back: a's two and c's one.
    val Seq(slash, noSlash) = Seq(rel, loadFrom(repository.stripSuffix("/"), "maxTotalFailures" -> "0"))
      .map(_.where("protocolIdentifier = 6").orderBy("endTime").collect().toSeq)
    // Pairing the size with the rows checks the count as well as the equality of the two reads.
    assertEquals((3, slash), (noSlash.size, noSlash))
  }

  @Test def failuresWithinTheLimitAreSkipped(): Unit = {
    // An unfiltered count opens x, whose failure fits the limit of 1, and returns the four records
    // of a, b and c.
    assertEquals(4, load("maxTotalFailures" -> "1").count())
    // With no parse failure allowed, the failure of x ends the job with a SparkException.
    assertThrows(classOf[SparkException], () => load("maxParseFailures" -> "0").count())
  }
}

object S3RepositoryRelationTest {
  private val spark = SparkSession.builder().master("local[2]").config("spark.ui.enabled", "false")
    .config("spark.sql.session.timeZone", "UTC").getOrCreate()

  /**
   * Keys follow date, version and eq=field=value folders, and the last folder names the protocol
   * that the file's records carry.
   */
  private val (a, b) = ("2020/01/02/v2/eq=protocolIdentifier=6/a", "2020/01/03/v2/eq=protocolIdentifier=17/b.gz")

  /** A file of records of the protocol with these end times and packet counts. */
  private def file(proto: Int, ends: (String, Long)*) = message(0, 1,
    set(2, template(256, spec(4, 1), spec(153, 8), spec(2, 8))),
    set(256, ends.map { case (end, n) => u8(proto) ++ u64(Instant.parse(end).toEpochMilli) ++ u64(n) }: _*))

  /**
   * Lazy, so the files are written, and the S3 server is started, when a test first loads. The
   * value is the bucket's base URL.
   */
  private lazy val repository = {
    val gz = new ByteArrayOutputStream
    val out = new GZIPOutputStream(gz)
    out.write(file(17, "2020-01-03T12:00:00Z" -> 3L))
    // Closing the gzip stream writes its trailer before the bytes are taken.
    out.close()
    for ((key, bytes) <- Seq(
      a -> file(6, "2020-01-02T10:00:00Z" -> 1L, "2020-01-02T23:00:00Z" -> 2L),
      "2020/01/02/v2/eq=protocolIdentifier=17/x" -> "not IPFIX".getBytes,
      "2020/01/02/v1/y" -> "not IPFIX".getBytes,
      b -> gz.toByteArray,
      "2020/01/03/v2/eq=protocolIdentifier=6/c" -> file(6, "2020-01-03T01:00:00Z" -> 4L))) {
      // Each key becomes a file under bucket/prefix in the folder that the server serves.
      val path = S3StandIn.dataDir.resolve("bucket/prefix/" + key)
      Files.createDirectories(path.getParent)
      Files.write(path, bytes)
    }
    "s3://bucket/prefix/"
  }
}
