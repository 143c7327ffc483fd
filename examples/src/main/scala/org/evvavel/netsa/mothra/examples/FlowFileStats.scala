package org.evvavel.netsa.mothra.examples

import java.io.{BufferedInputStream, FileInputStream}
import java.sql.Timestamp

import org.apache.spark.sql.SparkSession
import org.evvavel.netsa.io.silk.{FlowFileReader, RWRec}
import org.evvavel.netsa.mothra.analysis.baselining.kynkBeaconing.Flow
import org.evvavel.netsa.mothra.analysis.statistics.flowStats

/**
 * Reads the flow file named by the first argument and prints flowStats of its packets and of its
 * bytes per packet.
 */
object FlowFileStats {
  /** A record in the Flow layout the analyses read: elapsed in whole seconds, numbers unsigned. */
  def toFlow(r: RWRec): Flow = Flow(Timestamp.from(r.startTime), r.elapsed.getSeconds, r.sPort.toInt,
    r.dPort.toInt, (r.protocol.toByte & 0xff).toShort, (r.flowType.toByte & 0xff).toShort,
    r.sensorId & 0xffff, r.flags.toByte, r.initFlags.toByte, r.restFlags.toByte, r.tcpState.toByte,
    r.application.toInt, r.memo, r.input.toInt, r.output.toInt, r.packets, r.bytes, r.sIP.toString,
    r.dIP.toString, r.nhIP.toString)

  def main(args: Array[String]): Unit = {
    val spark = SparkSession.builder().master("local[1]").appName("FlowFileStats")
      .config("spark.ui.enabled", "false").getOrCreate()
    spark.sparkContext.setLogLevel("WARN")
    import spark.implicits._
    val in = new BufferedInputStream(new FileInputStream(args(0)))
    val flows = try FlowFileReader(in).map(toFlow).toList finally in.close()
    println(s"${flows.size} flows")
    val df = flows.toDF()
    flowStats(df).show()
    flowStats(df, bpp = true).show()
    spark.stop()
  }
}
