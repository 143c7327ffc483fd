/*
 * Exposes a flow's duration as a Spark LongType column by converting the nanosecond duration from
 * FlowTimes to whole milliseconds.
 */
package org.evvavel.netsa.mothra.datasources.ipfix.fields.func

import org.apache.spark.sql.types.{DataType, LongType}
import org.evvavel.netsa.mothra.datasources.ipfix.fields.{FlowTimes, IPFIXField}
import org.evvavel.netsa.io.ipfix.Record

/** Compute the flow duration in milliseconds. */
case object durationMilliseconds extends IPFIXField[Long] {
  override val sqlType: DataType = LongType
  override def extract(rec: Record, filename: String): Iterator[Long] =
    // Integer division truncates, so 1999999 ns gives 1 ms.
    FlowTimes.computeDurationNanos(rec).map(_ / 1000000L).iterator
}
