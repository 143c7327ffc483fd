package org.evvavel.netsa.mothra.tools

import java.io.{ FileInputStream, FileOutputStream }
import java.nio.file.{ Files, Path, Paths }
import java.time.{ Duration, Instant, ZoneOffset }
import java.util.UUID
import java.util.concurrent.Executors
import java.util.zip.GZIPOutputStream

import scala.collection.mutable

import org.evvavel.netsa.io.ipfix.{ IPFIXWriter, InfoModel, Record }
import org.evvavel.netsa.mothra.datasources.ipfix.SlicingRelation
import org.evvavel.netsa.mothra.datasources.ipfix.fields.FlowTimes

/**
 * The work files under `dir`, one for each partition of `logic` and span of `hoursPerFile` UTC
 * hours of the records' end times (their message's export time when they have none), each at the
 * path relative to `dir` that it will have in the repository: YYYY/MM/DD/v2/segments/name. At most
 * `cacheSize` are open at once; writing to one that was closed reopens it to append. Compression
 * is "none" or "gzip". Safe for several threads.
 */
final class WorkFiles(dir: Path, logic: PackingLogic, compression: String, hoursPerFile: Int,
                      cacheSize: Int) {
  require(Seq("none", "gzip").contains(compression), s"Unknown compression $compression")
  private val gzip = compression == "gzip"

  private case class WorkFile(path: Path, created: Instant)
  private val files = mutable.Map[(String, Int), WorkFile]()
  /** The open files, the least recently written first. */
  private val open = mutable.LinkedHashMap[WorkFile, IPFIXWriter]()

  /** The folder and first hour of the work file of each record. */
  private def place(rec: Record): (String, Int) = {
    val end = FlowTimes.computeEndTime(rec).getOrElse(rec.exportTime).atZone(ZoneOffset.UTC)
    (Paths.get(SlicingRelation.ymd(end.toLocalDate), "v2", logic.partitionOf(rec)).toString,
      end.getHour / hoursPerFile * hoursPerFile)
  }

  /** Writes a file's records; all are placed first, so one that cannot be placed writes none. */
  def write(recs: Seq[Record]): Unit =
    recs.map(rec => (rec, place(rec))).foreach { case (rec, (folder, hour)) =>
      write(rec, folder, hour)
    }

  private def write(rec: Record, folder: String, hour: Int): Unit = synchronized {
    val file = files.getOrElseUpdate((folder, hour), WorkFile(Paths.get(folder,
      f"$hour%02d.${UUID.randomUUID}.ipfix" + (if (gzip) ".gz" else "")), Instant.now))
    val writer = open.remove(file).getOrElse {
      if (open.size >= cacheSize) open.remove(open.head._1).foreach(_.close())
      val path = dir.resolve(file.path)
      Files.createDirectories(path.getParent)
      val out = new FileOutputStream(path.toFile, true)
      new IPFIXWriter(if (gzip) new GZIPOutputStream(out) else out)
    }
    open(file) = writer
    writer.write(rec)
  }

  /**
   * Closes and forgets the work files that `ready(bytes, age)` picks, so that later records begin
   * new ones, and returns their paths relative to `dir`.
   */
  def take(ready: (Long, Duration) => Boolean): Seq[Path] = synchronized {
    val now = Instant.now
    val taken = files.filter { case (_, f) =>
      ready(Files.size(dir.resolve(f.path)), Duration.between(f.created, now))
    }
    taken.foreach { case (key, f) => files.remove(key); open.remove(f).foreach(_.close()) }
    taken.values.map(_.path).toSeq
  }
}

object WorkFiles {
  /** The records of an IPFIX file, read through gzip when its name ends in ".gz". */
  def records(file: Path): Vector[Record] = {
    val in = new FileInputStream(file.toFile)
    try SlicingRelation.records(in, file.toString, InfoModel.default).toVector
    finally in.close()
  }

  /** Moves files at these relative paths from `from` to the same paths under `to`. */
  def move(paths: Seq[Path], from: Path, to: Path, threads: Int): Unit =
    inParallel(threads, paths)(move(_, from, to))

  /** Moves the file at relative path `p` from `from` to the same path under `to`. */
  def move(p: Path, from: Path, to: Path): Unit = {
    Files.createDirectories(to.resolve(p).getParent)
    Files.move(from.resolve(p), to.resolve(p))
  }

  /** Runs `f` on each item, `threads` at once, and returns once all are done. */
  def inParallel[T](threads: Int, items: Seq[T])(f: T => Unit): Unit = {
    val pool = Executors.newFixedThreadPool(threads)
    try items.map(i => pool.submit((() => f(i)): Runnable)).foreach(_.get)
    finally pool.shutdown()
  }
}
