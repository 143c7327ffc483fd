/*
 * Command-line entry for the packer: run copies each parsed option into a named setting through
 * setProp, turning non-string values into strings, and only after all of them are set does it pass
 * the positional paths to PackerMain.main.
 */
package org.evvavel.netsa.mothra.tools

object Packer extends Tool(
    "mothra-packer", "mothra.packer") {
  def run() {
    // Compression is passed as it comes, while every later setting is mapped to its string form
    // first.
    setProp("compression", options.compression())
    setProp("hoursPerFile", options.hoursPerFile() map {_.toString})
    setProp("workDir.checkInterval",
            options.workDirCheckInterval() map {_.toString})
    setProp("workDir.maximumAge",
            options.workDirMaximumAge() map {_.toString})
    setProp("workDir.minimumAge",
            options.workDirMinimumAge() map {_.toString})
    setProp("workDir.maximumSize",
            options.workDirMaximumSize() map {_.toString})
    setProp("workDir.minimumSize",
            options.workDirMinimumSize() map {_.toString})
    setProp("archiveDirectory", options.archiveDir() map {_.toString})
    setProp("maxPackJobs", options.maxPackJobs() map {_.toString})
    setProp("packAttempts", options.packAttempts() map {_.toString})
    setProp("pollingInterval", options.pollingInterval() map {_.toString})
    setProp("fileCacheSize", options.fileCacheSize() map {_.toString})
    setProp("numMoveThreads", options.numMoveThreads() map {_.toString})
    // The filter keeps "--one-shot" only when oneShot is true. The array then holds five or four
    // items: the optional flag, then the incoming, outgoing and work directories and the packing
    // logic file, in that order.
    PackerMain.main(
        (((List("--one-shot") filter { _ => options.oneShot})
          ++ List(options.incomingDir().toString,
                  options.outgoingDir().toString,
                  options.workDir().toString,
                  options.packingLogicFile().toString)).toArray))
  }

  val options = new PackerOptions
}
