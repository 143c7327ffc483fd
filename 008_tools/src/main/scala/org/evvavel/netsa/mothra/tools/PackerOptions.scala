package org.evvavel.netsa.mothra.tools

/** The options of [[Packer]]; durations are in seconds and sizes in bytes. */
class PackerOptions extends PackingOptions(
    "where packed incoming files move (default: they are removed)") {
  val workDirCheckInterval = opt("work-dir-check-interval", "SECONDS",
    "time between checks of the work files (default 60)")(_.toInt)
  val workDirMaximumAge = opt("work-dir-maximum-age", "SECONDS",
    "a work file this old moves to outgoing (default 1800)")(_.toInt)
  val workDirMinimumAge = opt("work-dir-minimum-age", "SECONDS",
    "a work file this old and of the minimum size moves to outgoing (default 300)")(_.toInt)
  val workDirMaximumSize = opt("work-dir-maximum-size", "BYTES",
    "a work file this big moves to outgoing (default 100000000)")(_.toLong)
  val workDirMinimumSize = opt("work-dir-minimum-size", "BYTES",
    "a work file this big and of the minimum age moves to outgoing (default 10000000)")(_.toLong)
  val maxPackJobs = opt("max-pack-jobs", "N", "incoming files packed at once (default 1)")(_.toInt)
  val packAttempts = opt("pack-attempts", "N",
    "tries at packing an incoming file before it is left (default 3)")(_.toInt)
  val pollingInterval = opt("polling-interval", "SECONDS",
    "time between looks for incoming files (default 30)")(_.toInt)
  val numMoveThreads = opt("num-move-threads", "N",
    "threads that move work files to outgoing (default 1)")(_.toInt)
  private val oneShotFlag = switch("one-shot",
    "pack the incoming files there are, move every work file and exit")

  def oneShot: Boolean = oneShotFlag()

  val incomingDir = arg("incomingDir", "where the IPFIX files to pack arrive")(path)
  val outgoingDir = outgoingArg()
  val workDir = workArg()
  val packingLogicFile = packingLogicArg()
}
