package org.evvavel.netsa.mothra.tools

import java.nio.file.{ Files, Path }
import java.time.Instant

import scala.jdk.CollectionConverters._

import org.evvavel.netsa.io.ipfix.IPFIXBytes._

/** Input files and read-back of the packer's and repacker's tests. */
object PackingTestFiles {
  /** Template 256 has flowEndSeconds and protocolIdentifier, 257 protocolIdentifier alone. */
  def ipfix(exportTime: String, flows: (String, Int)*): Array[Byte] =
    message(Instant.parse(exportTime).getEpochSecond, 1,
      set(2, template(256, spec(151, 4), spec(4, 1)), template(257, spec(4, 1))),
      set(256, flows.filter(_._1 != null).map { case (end, proto) =>
        u32(Instant.parse(end).getEpochSecond) ++ u8(proto) }: _*),
      set(257, flows.filter(_._1 == null).map(f => u8(f._2)): _*))

  def dirs(root: Path, names: String*) = {
    names.foreach(n => Files.createDirectories(root.resolve(n)))
    names.map(root.resolve)
  }

  def logic(root: Path, lines: String*) =
    Files.write(root.resolve("logic"), lines.asJava)

  /**
   * The records of the files under root, each read back, summed by folder and the first two
   * letters of the file name.
   */
  def counts(root: Path): Map[String, Int] =
    Files.walk(root).iterator.asScala.filter(Files.isRegularFile(_)).toSeq.groupMapReduce(f =>
      s"${root.relativize(f.getParent)}/${f.getFileName.toString.take(2)}")(
      WorkFiles.records(_).size)(_ + _)

  def files(dir: Path) = Files.list(dir).iterator.asScala.map(_.getFileName.toString).toSet
}
