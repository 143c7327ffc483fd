package org.evvavel.netsa.mothra.tools

import java.nio.file.{ Files, Path }

import scala.jdk.CollectionConverters._

import org.evvavel.netsa.io.ipfix.Record
import org.evvavel.netsa.mothra.datasources.ipfix.Constraint
import org.evvavel.netsa.mothra.datasources.ipfix.fields.IPFIXField

/**
 * The partitions of a repository, each the path segments of its constraints ("eq=field=value"
 * joined by '/'), in the order a record tries them.
 */
final class PackingLogic(partitions: Seq[(String, Seq[Constraint])]) {
  /**
   * The segments of the first partition whose constraints the record's values satisfy as the data
   * source reads them (the first value of the field, or none), or "" when none fits.
   */
  def partitionOf(rec: Record): String = partitions.collectFirst {
    case (segments, constraints) if constraints.forall { c =>
      rec.values(c.field).headOption.map(IPFIXField.sparkValue)
        .fold(c.checkIsNull)(c.checkEQ).canMatch
    } => segments
  }.getOrElse("")
}

object PackingLogic {
  /**
   * Reads a packing-logic file: one partition a line, '#' starting a comment, blank lines
   * skipped. A line that does not parse throws an IllegalArgumentException that names it.
   */
  def load(file: Path): PackingLogic =
    new PackingLogic(Files.readAllLines(file).asScala.zipWithIndex.flatMap { case (text, i) =>
      val line = text.takeWhile(_ != '#').trim
      def bad(why: String) = throw new IllegalArgumentException(
        s"$file line ${i + 1}: bad partition '$text': $why")
      if (line.isEmpty) None else Some(line -> line.split('/').toSeq.map { segment =>
        val (op, field, args) = Constraint.segmentParts(segment).getOrElse(bad(segment))
        try Constraint(op, field, args: _*)
        catch { case e @ (_: IllegalArgumentException | _: UnsupportedOperationException) =>
          bad(e.getMessage) }
      })
    }.toSeq)
}
