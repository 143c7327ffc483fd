/*
 * Exposes a record's computed end time as a Spark TimestampType column by converting the instant
 * from FlowTimes with Timestamp.from. For filter pushdown, it checks only constraints on
 * flowEndNanoseconds and derives candidate dates from the filter.
 */
package org.evvavel.netsa.mothra.datasources.ipfix.fields.func

import org.apache.spark.sql.sources.Filter
import org.apache.spark.sql.types._
import org.evvavel.netsa.data.time.LocalDateSet
import org.evvavel.netsa.mothra.datasources.FilterResult
import org.evvavel.netsa.mothra.datasources.ipfix.Constraint
import org.evvavel.netsa.mothra.datasources.ipfix.fields.{FlowTimes, IPFIXField}
import java.sql.Timestamp
import org.evvavel.netsa.io.ipfix.Record

/** Compute the IPFIX `endTime` element. */
case object endTime extends IPFIXField[Timestamp] {
  override val sqlType: DataType = TimestampType
  override def extract(rec: Record, filename: String):
          Iterator[Timestamp] =
    FlowTimes.computeEndTime(rec).map(Timestamp.from).
          iterator
  override def filterCheck(f: Filter, constraints: Seq[Constraint]):
          FilterResult =
    // Constraints on any other field are dropped, so only flowEndNanoseconds constraints decide
    // the filter result.
    IPFIXField.checkConstraints(f, constraints.filter(_.field ==
          "flowEndNanoseconds"))
  override def filterDates(f: Filter): Option[LocalDateSet] =
    // Always returns Some, so this column always supplies a date set for the filter.
    Some(IPFIXField.datesForFilter(f, true))
}
