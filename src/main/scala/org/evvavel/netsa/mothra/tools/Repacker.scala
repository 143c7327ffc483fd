/*
 * Command-line entry for the repacker, built like the packer: settings are stored with setProp,
 * then RepackerMain.main receives the positional arguments.
 */
package org.evvavel.netsa.mothra.tools

object Repacker extends Tool("mothra-repacker", "mothra.repacker") {
  def run() {
    setProp("compression", options.compression())
    setProp("hoursPerFile", options.hoursPerFile() map { _.toString })
    setProp("maxScanJobs", options.maxScanJobs() map { _.toString })
    setProp("readersPerScanner",
            options.readersPerScanner() map { _.toString })
    setProp("maxThreads", options.maxThreads() map { _.toString })
    setProp("maximumSize", options.maximumSize() map { _.toString })
    setProp("archiveDirectory", options.archiveDir() map { _.toString })
    setProp("fileCacheSize", options.fileCacheSize() map { _.toString })
    // The packing logic file, outgoing directory and work directory come first, then each source
    // directory in the order sourceDirs yields them. With no source directories, the array has
    // three items.
    RepackerMain.main(
        (List(options.packingLogicFile().toString,
              options.outgoingDir().toString,
              options.workDir().toString) ++
              (options.sourceDirs() map { _.toString })).toArray)
  }

  val options = new RepackerOptions
}
