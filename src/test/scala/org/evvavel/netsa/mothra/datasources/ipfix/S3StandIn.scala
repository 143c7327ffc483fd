/*
 * Starts a local S3 server with stubs/s3proxy/start.sh on first access to dataDir, serving a fresh
 * temporary folder. It blocks until the server's port accepts connections. The port is read from
 * the endpoints override resource on the classpath, and the process is destroyed when the JVM
 * exits.
 */
package org.evvavel.netsa.mothra.datasources.ipfix

import java.io.File
import java.net.Socket
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{ Files, Path }

import scala.util.Try

/** The S3 stand-in (stubs/s3proxy/start.sh) for tests: started once, stopped at the JVM's exit. */
object S3StandIn {
  /** The folder it serves, each folder of it a bucket. */
  lazy val dataDir: Path = {
    val dir = Files.createTempDirectory("s3-stand-in")
    val endpoints = getClass.getResourceAsStream("/com/amazonaws/partitions/override/endpoints.json")
    val port = """127\.0\.0\.1:(\d+)""".r
      .findFirstMatchIn(new String(endpoints.readAllBytes, UTF_8)).get.group(1).toInt
    def listening = Try(new Socket("127.0.0.1", port).close()).isSuccess
    // A port already in use would pass the readiness check below even if this server never
    // started.
    if (listening) throw new IllegalStateException(s"Port $port is taken: stop what listens there")
    val log = new File("target/s3proxy/s3proxy.log")
    val process = new ProcessBuilder("bash", "stubs/s3proxy/start.sh", dir.toString)
      .redirectErrorStream(true).redirectOutput(log).start()
    sys.addShutdownHook(process.destroy())
    // Polls every 200 ms for up to 60 seconds, and fails early if the script's process exits.
    val deadline = System.currentTimeMillis + 60000
    while (!listening) {
      if (!process.isAlive || System.currentTimeMillis > deadline)
        throw new IllegalStateException(s"The S3 stand-in did not start: see $log")
      Thread.sleep(200)
    }
    dir
  }
}
