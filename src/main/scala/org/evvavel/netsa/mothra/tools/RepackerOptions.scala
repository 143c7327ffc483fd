package org.evvavel.netsa.mothra.tools

import RepackerOptions._

/** The options of [[Repacker]]; sizes are in bytes. */
class RepackerOptions extends PackingOptions(
    "where source files whose records are all packed move (default: they stay)") {
  val maxScanJobs = opt("max-scan-jobs", "N",
    s"source dirs scanned at once (default $MaxScanJobs)")(_.toInt)
  val readersPerScanner = opt("readers-per-scanner", "N",
    s"files read at once in each source dir (default $ReadersPerScanner)")(_.toInt)
  val maxThreads = opt("max-threads", "N",
    "threads in all (default: max-scan-jobs x readers-per-scanner)")(_.toInt)
  val maximumSize = opt("maximum-size", "BYTES",
    s"a work file this big is closed and a new one begun (default $MaximumSize)")(_.toLong)

  val packingLogicFile = packingLogicArg()
  val outgoingDir = outgoingArg()
  val workDir = workArg()
  val sourceDirs = args("sourceDir", "roots of repositories to pack again")(path)
}

/** The defaults of the repacker's own options, used where a setting is not given. */
object RepackerOptions {
  val MaxScanJobs = 1
  val ReadersPerScanner = 1
  val MaximumSize = 100000000L
}
