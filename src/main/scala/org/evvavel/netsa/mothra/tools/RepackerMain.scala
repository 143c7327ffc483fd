package org.evvavel.netsa.mothra.tools

import java.nio.file.{ Files, Path, Paths }
import java.util.concurrent.{ Executors, Semaphore }

import scala.jdk.CollectionConverters._
import scala.util.Using

import com.typesafe.scalalogging.LazyLogging

import org.evvavel.netsa.mothra.datasources.ipfix.SlicingRelation.validKeyPattern

import PackingOptions._
import RepackerOptions._

/**
 * The repacker, started with `packingLogic outgoing work sourceDir...` and configured by the
 * mothra.repacker.* system properties that [[Repacker]] sets. It packs the records of every file
 * of the repository layout under each source dir again, by the packing logic, into work files, and
 * moves those into the repository at outgoing.
 */
object RepackerMain extends LazyLogging {
  def main(args: Array[String]): Unit = {
    val paths = args.map(Paths.get(_))
    require(paths.length >= 4, "Arguments: packingLogic outgoing work sourceDir...")
    val Array(logicFile, outgoing, work) = paths.take(3)
    def int(key: String, default: Int) = Repacker.prop(key).fold(default)(_.toInt)
    val files = new WorkFiles(work, PackingLogic.load(logicFile),
      Repacker.prop("compression").getOrElse(Compression), int("hoursPerFile", HoursPerFile),
      int("fileCacheSize", FileCacheSize))
    val archive = Repacker.prop("archiveDirectory").map(Paths.get(_))
    val maxSize = Repacker.prop("maximumSize").fold(MaximumSize)(_.toLong)
    val (scanJobs, readers) =
      (int("maxScanJobs", MaxScanJobs), int("readersPerScanner", ReadersPerScanner))
    val threads = int("maxThreads", scanJobs * readers)
    val reading = Executors.newFixedThreadPool(threads)

    // Sizes are looked at after each source file, and a writer holds its last message (up to
    // 64 KB) before it reaches the disk: a work file may pass maximumSize by that and one file.
    def repack(source: Path, file: Path): Unit = try {
      files.write(WorkFiles.records(file))
      files.take((size, _) => size >= maxSize).foreach(WorkFiles.move(_, work, outgoing))
      archive.foreach(WorkFiles.move(source.relativize(file), source, _))
    } catch { case e: Exception => logger.error(s"Leaving $file", e) }

    // Each scan job reads at most readersPerScanner of its files at once in the shared pool.
    def scan(source: Path): Unit = {
      val found = Using.resource(Files.walk(source))(_.iterator.asScala.filter(f =>
        Files.isRegularFile(f) && validKeyPattern.matches(source.relativize(f).toString)).toVector)
      val turns = new Semaphore(readers)
      found.map { file =>
        turns.acquire()
        reading.submit((() => try repack(source, file) finally turns.release()): Runnable)
      }.foreach(_.get)
    }

    try WorkFiles.inParallel(scanJobs, paths.drop(3).toSeq)(scan) finally reading.shutdown()
    WorkFiles.move(files.take((_, _) => true), work, outgoing, threads)
  }
}
