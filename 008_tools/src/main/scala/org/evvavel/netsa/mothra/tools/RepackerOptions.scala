package org.evvavel.netsa.mothra.tools

/** The options of [[Repacker]]; sizes are in bytes. */
class RepackerOptions extends PackingOptions(
    "where source files whose records are all packed move (default: they stay)") {
  val maxScanJobs = opt("max-scan-jobs", "N", "source dirs scanned at once (default 1)")(_.toInt)
  val readersPerScanner = opt("readers-per-scanner", "N",
    "files read at once in each source dir (default 1)")(_.toInt)
  val maxThreads = opt("max-threads", "N",
    "threads in all (default: max-scan-jobs x readers-per-scanner)")(_.toInt)
  val maximumSize = opt("maximum-size", "BYTES",
    "a work file this big is closed and a new one begun (default 100000000)")(_.toLong)

  val packingLogicFile = packingLogicArg()
  val outgoingDir = outgoingArg()
  val workDir = workArg()
  val sourceDirs = args("sourceDir", "roots of repositories to pack again")(path)
}
