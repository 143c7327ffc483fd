/*
 * Declares the packer's command-line options on top of those shared through PackingOptions, each
 * as a name, a value label, help text and a parser from the argument string. The companion's
 * constants appear in the help text and are the same defaults PackerMain falls back on when a
 * mothra.packer.* property is absent. The named options tune how often the work files are checked,
 * when they move, and how incoming files are packed. The one-shot switch and four positional paths
 * follow them.
 */
package org.evvavel.netsa.mothra.tools

import PackerOptions._

/** The options of [[Packer]]; durations are in seconds and sizes in bytes. */
class PackerOptions extends PackingOptions(
    "where packed incoming files move (default: they are removed)") {
  /**
   * PackerMain uses this value as both the first delay and the fixed delay of its scheduled mover.
   */
  val workDirCheckInterval = opt("work-dir-check-interval", "SECONDS",
    s"time between checks of the work files (default $CheckInterval)")(_.toInt)
  /**
   * PackerMain moves a file when age ≥ maximum age, size ≥ maximum size, or both minimums are met.
   * With the defaults, a 20 MB file 400 s old moves because 400 ≥ 300 and 20 MB ≥ 10 MB, while a 5
   * MB file waits until 1800 s.
   */
  val workDirMaximumAge = opt("work-dir-maximum-age", "SECONDS",
    s"a work file this old moves to outgoing (default $MaximumAge)")(_.toInt)
  val workDirMinimumAge = opt("work-dir-minimum-age", "SECONDS", "a work file this old and of " +
    s"the minimum size moves to outgoing (default $MinimumAge)")(_.toInt)
  val workDirMaximumSize = opt("work-dir-maximum-size", "BYTES",
    s"a work file this big moves to outgoing (default $MaximumSize)")(_.toLong)
  val workDirMinimumSize = opt("work-dir-minimum-size", "BYTES", "a work file this big and of " +
    s"the minimum age moves to outgoing (default $MinimumSize)")(_.toLong)
  /**
   * Sets the size of the thread pool that packs each poll's incoming files.
   */
  val maxPackJobs = opt("max-pack-jobs", "N",
    s"incoming files packed at once (default $MaxPackJobs)")(_.toInt)
  /**
   * Counts the first try. With 3, attempts 1 to 3 run, and then the file is logged, left in place
   * and skipped by later polls.
   */
  val packAttempts = opt("pack-attempts", "N",
    s"tries at packing an incoming file before it is left (default $PackAttempts)")(_.toInt)
  val pollingInterval = opt("polling-interval", "SECONDS",
    s"time between looks for incoming files (default $PollingInterval)")(_.toInt)
  val numMoveThreads = opt("num-move-threads", "N",
    s"threads that move work files to outgoing (default $NumMoveThreads)")(_.toInt)
  /**
   * Private; callers read it through oneShot.
   */
  private val oneShotFlag = switch("one-shot",
    "pack the incoming files there are, move every work file and exit")

  def oneShot: Boolean = oneShotFlag()

  /**
   * Declared in the same order as PackerMain's paths: incoming, outgoing, work, packing logic.
   */
  val incomingDir = arg("incomingDir", "where the IPFIX files to pack arrive")(path)
  val outgoingDir = outgoingArg()
  val workDir = workArg()
  val packingLogicFile = packingLogicArg()
}

/** The defaults of the packer's own options, used where a setting is not given. */
object PackerOptions {
  /**
   * Sizes are Long so that they match the Long work-file sizes they are compared with.
   */
  val CheckInterval = 60
  val MaximumAge = 1800
  val MinimumAge = 300
  val MaximumSize = 100000000L
  val MinimumSize = 10000000L
  val MaxPackJobs = 1
  val PackAttempts = 3
  val PollingInterval = 30
  val NumMoveThreads = 1
}
