package org.evvavel.netsa.mothra.tools

import java.nio.file.{ Files, Path, Paths }
import java.util.concurrent.{ ConcurrentHashMap, Executors, TimeUnit }

import scala.jdk.CollectionConverters._
import scala.util.Using

import com.typesafe.scalalogging.LazyLogging

import PackerOptions._
import PackingOptions._

/**
 * The packer, started with `[--one-shot] incoming outgoing work packingLogic` and configured by
 * the mothra.packer.* system properties that [[Packer]] sets. It packs the IPFIX files that
 * arrive in incoming into work files by the packing logic, and moves the work files into the
 * repository at outgoing. Without --one-shot it looks in incoming every pollingInterval until it
 * is stopped; with it, it packs what is there, moves every work file and returns.
 */
object PackerMain extends LazyLogging {
  def main(args: Array[String]): Unit = {
    val oneShot = args.headOption.contains("--one-shot")
    val paths = args.drop(if (oneShot) 1 else 0).map(Paths.get(_))
    require(paths.length == 4, "Arguments: [--one-shot] incoming outgoing work packingLogic")
    val Array(incoming, outgoing, work, logicFile) = paths
    def int(key: String, default: Int) = Packer.prop(key).fold(default)(_.toInt)
    def long(key: String, default: Long) = Packer.prop(key).fold(default)(_.toLong)
    val files = new WorkFiles(work, PackingLogic.load(logicFile),
      Packer.prop("compression").getOrElse(Compression), int("hoursPerFile", HoursPerFile),
      int("fileCacheSize", FileCacheSize))
    val archive = Packer.prop("archiveDirectory").map(Paths.get(_))
    val attempts = int("packAttempts", PackAttempts)
    val (minAge, maxAge) =
      (int("workDir.minimumAge", MinimumAge), int("workDir.maximumAge", MaximumAge))
    val (minSize, maxSize) =
      (long("workDir.minimumSize", MinimumSize), long("workDir.maximumSize", MaximumSize))
    val failed = ConcurrentHashMap.newKeySet[Path]()

    // A file's records are all read and placed before any is written, so a broken file writes
    // nothing.
    def packFile(file: Path): Unit = {
      def attempt(n: Int): Unit = try files.write(WorkFiles.records(file)) catch {
        case e: Exception if n < attempts =>
          logger.warn(s"Packing $file failed (attempt $n of $attempts): $e")
          attempt(n + 1)
      }
      try {
        attempt(1)
        archive.fold(Files.delete(file))(WorkFiles.move(file.getFileName, incoming, _))
      } catch { case e: Exception =>
        logger.error(s"Leaving $file after $attempts attempts", e)
        failed.add(file)
      }
    }
    def pack(): Unit = {
      val arrived = Using.resource(Files.list(incoming))(_.iterator.asScala
        .filter(f => Files.isRegularFile(f) && !failed.contains(f)).toVector)
      WorkFiles.inParallel(int("maxPackJobs", MaxPackJobs), arrived)(packFile)
    }
    def move(all: Boolean): Unit = WorkFiles.move(files.take { (size, age) =>
      val seconds = age.getSeconds
      all || seconds >= maxAge || size >= maxSize || (seconds >= minAge && size >= minSize)
    }, work, outgoing, int("numMoveThreads", NumMoveThreads))

    if (oneShot) {
      pack()
      move(all = true)
    } else {
      val interval = int("workDir.checkInterval", CheckInterval)
      Executors.newSingleThreadScheduledExecutor().scheduleWithFixedDelay((() =>
        try move(all = false) catch { case e: Exception => logger.error("Moving failed", e) }
      ): Runnable, interval, interval, TimeUnit.SECONDS)
      sys.addShutdownHook(move(all = true))
      while (true) {
        pack()
        Thread.sleep(int("pollingInterval", PollingInterval) * 1000L)
      }
    }
  }
}
